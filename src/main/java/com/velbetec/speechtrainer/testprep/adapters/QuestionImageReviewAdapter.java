/*
 * Lists quiz questions whose answers are images, one row per question. Each row shows the question
 * number, the question text and the related answer images, loaded with Picasso. For a correct
 * answer only the user's image is shown, with a right mark. For a wrong answer both the user's
 * image and the correct image are loaded. For an unanswered question only the correct image is
 * loaded. Each loaded image view is tagged with its file, and the question text view with the hash
 * of its text.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for the review of questions
 * That will be shown in a ListView
 */

public class QuestionImageReviewAdapter extends BaseAdapter {


	private Context context;
	private ArrayList<QuestionAnswerHolder> holders;
	private LayoutInflater inflater;


	public QuestionImageReviewAdapter(Context context, ArrayList<QuestionAnswerHolder> holders) {
		this.context = context;
		this.holders = holders;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return holders.size();
	}

	@Override
	public Object getItem(int position) {
		return holders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuestionAnswerHolder holder = holders.get(position);

		// Inflates a new row on every call and ignores convertView, so no visibility or image set
		// for one question carries over to another; the GONE settings below need no reset.
		convertView = inflater.inflate(R.layout.listen_quiz_review_item_image_layout, parent, false);


		TextView questionNumber = (TextView) convertView.findViewById(R.id.question_number);
		TextView questionText = (CustomTextView) convertView.findViewById(R.id.question_text);

		RelativeLayout userAnswerContainer = (RelativeLayout) convertView.findViewById(R.id.user_answer);
		FrameLayout userAnswerFrame = (FrameLayout)convertView.findViewById(R.id.user_answer_frame);
		ImageView userAnswerImage = (ImageView) convertView.findViewById(R.id.user_answer_image);
		ImageView correctAnswerImage = (ImageView) convertView.findViewById(R.id.correct_answer_image);
		ImageView userAnswerMark = (ImageView) convertView.findViewById(R.id.user_answer_mark);
		ImageView correctAnswerMark = (ImageView) convertView.findViewById(R.id.correct_answer_mark);

		// A null holder leaves the freshly inflated row empty, without even a number.
		if (holder != null) {
			questionNumber.setText(String.valueOf(position+1) );
			boolean isAnswered = holder.isQuestionAnswered();
			boolean userCorrect = holder.isUserCorrect();

			/* question number/text indicator */
			questionText.setText(holder.getQuestionText());
			// The tag is the question text's hashCode, not the text itself.
			questionText.setTag(holder.getQuestionText().hashCode());

			if (isAnswered) {
				Picasso picasso = Picasso.get();

				// For a correct answer the correct-answer image and mark are hidden, so the row
				// shows only the user's image with the right mark.
				if (userCorrect == true) {
					picasso.load(holder.getUserAnswerImageFile()).into(userAnswerImage);
					userAnswerMark.setImageResource(R.drawable.quiz_review_right_answer);
					userAnswerImage.setTag(holder.getUserAnswerImageFile());
					correctAnswerImage.setVisibility(View.GONE);
					correctAnswerMark.setVisibility(View.GONE);
				} else {
					// For a wrong answer both images are loaded; the marks keep whatever the
					// layout defines.
					picasso.load(holder.getCorrectAnswerImageFile()).into(correctAnswerImage);
					correctAnswerImage.setTag(holder.getCorrectAnswerImageFile());
					Picasso.get().load(holder.getUserAnswerImageFile()).into(userAnswerImage);
					userAnswerImage.setTag(holder.getUserAnswerImageFile());
				}

			} else {
				float dimenHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.no_answer_size),
						context.getResources().getDisplayMetrics());
				float dimenWidth = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, context.getResources().getInteger(R.integer.no_answer_size),
						context.getResources().getDisplayMetrics());

				// Unanswered: only the correct image is loaded, and the user's image view stays
				// empty.
				Picasso picasso = Picasso.get();
				picasso.load(holder.getCorrectAnswerImageFile()).into(correctAnswerImage);
				correctAnswerImage.setTag(holder.getCorrectAnswerImageFile());
			}
		}
		return convertView;
	}
}

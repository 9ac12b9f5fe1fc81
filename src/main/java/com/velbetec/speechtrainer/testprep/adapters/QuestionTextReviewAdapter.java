/*
 * Lists quiz questions with text answers, one row per question. Each row shows the question
 * number, question text and correct answer. For a correct answer the user-answer section is
 * hidden. For a wrong answer the user's text is shown next to the correct answer. For an
 * unanswered question the user-answer section is visible but empty. Each case is written to the
 * log with its position.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

import sdk.common.util.Logger;

import java.util.ArrayList;

public class QuestionTextReviewAdapter extends BaseAdapter {

	/**
	 * The logger tag.
	 */
	private static final String LOG_TAG = QuestionTextReviewAdapter.class.getSimpleName();
	private Context context;

	private ArrayList<QuestionAnswerHolder> holders;
	private LayoutInflater inflater;

	public QuestionTextReviewAdapter(Context context,ArrayList<QuestionAnswerHolder> holders){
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

		// A new row is inflated on every call, so the visibility set for one question cannot carry
		// over to another.
		convertView = inflater.inflate(R.layout.listen_quiz_review_item_text_layout, parent, false);

		TextView questionText = (CustomTextView) convertView.findViewById(R.id.question_text);
		LinearLayout userAnswerLayout = (LinearLayout) convertView.findViewById(R.id.user_answer);
		TextView userAnswerText = (TextView) convertView.findViewById(R.id.user_answer_text);
		TextView correctAnswerText = (TextView) convertView.findViewById(R.id.correct_answer_text);
		TextView questionNumber = (TextView) convertView.findViewById(R.id.question_number);

		// A null holder leaves the row as inflated, without a number or any text.
		if (holder != null) {
			questionNumber.setText(String.valueOf(position+1));
			QuizElement.Answer userAnswer = holder.getUserAnswer();
			QuizElement.Answer correctAnswer = holder.getCorrectAnswer();
			String correctAns = holder.getCorrectAnswerText();
			String userAns = holder.getUserAnswerText();
			boolean isAnswered = holder.isQuestionAnswered();
			boolean userCorrect = holder.isUserCorrect();

			/* question number/text indicator */
			questionText.setText(holder.getQuestionText());
			correctAnswerText.setText(correctAns);

			if (isAnswered) {
				// A correct answer hides the whole user-answer layout, so only the correct answer
				// text remains visible.
				if (userCorrect == true) {
					userAnswerLayout.setVisibility(View.GONE);
					Logger.log(LOG_TAG, "question in position %d CORRECT", position);
				} else {
					// In the wrong-answer case both Answer objects must be non-null, because the
					// log call below reads their hashCode.
					userAnswerText.setText(userAns);
					Logger.log(LOG_TAG,
							"question in position %d answered the WRONG \n" +
							"correct - %s\n user anserwered - %s\n" +
							"User answer %d\nCorrect answer %d",
							position, correctAns, userAns,
							userAnswer.hashCode(), correctAnswer.hashCode());
				}

			} else {
				// Unanswered: the user-answer layout is forced visible with empty text, showing
				// that no answer was given.
				userAnswerText.setText("");
				userAnswerLayout.setVisibility(View.VISIBLE);
				Logger.log(LOG_TAG, "question in position %d wasn't answered the correct answer is %s", position, correctAns);
			}
		}

		return convertView;
	}
}

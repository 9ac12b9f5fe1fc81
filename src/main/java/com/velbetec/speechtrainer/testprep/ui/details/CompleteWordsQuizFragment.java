/*
 * Renders a fill-in-the-words quiz as a flow of text views, marking each blank as unanswered,
 * right or wrong, and can show an image beside it. The word list comes from the arguments, while
 * the CompleteWords element, its media and the base path come from the host activity's unit and
 * intent extras. onCreateView loads colors, sizes and paddings first, because layoutWords and
 * showMedia read those fields.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteWords;
import com.velbetec.speechtrainer.unit.v4.pojos.Media;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;

import java.util.ArrayList;
import java.util.List;

public class CompleteWordsQuizFragment extends Fragment {
	
	private ArrayList<TemplateWord> quizWords;
	private CompleteWords completeWords;
	private ArrayList<Media> mediaItems;
	private String mediaBasePath;
	private FlowLayout questionText;
	private FrameLayout mediaSection;
	private ImageView quizImage;
	/**
	 * Applied to all four sides of the question text after the words are added.
	 */
	private int wordsPadding;
	/**
	 * Left and right margin given to each word's views.
	 */
	private int quizPadding;
	/**
	 * Text size in sp for every word view.
	 */
	private int textSize;
	private int correctColor;
	private int wrongColor;
	private SpUiActivityBase activity;

 
	public static final CompleteWordsQuizFragment newInstance(ArrayList<TemplateWord> quizWords) {

		CompleteWordsQuizFragment f = new CompleteWordsQuizFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("quiz_words", quizWords);
        f.setArguments(bundle);
        return f;
    }
	
	/**
	 * Returns one view per word, or two for a wrong answer. For a blank answered "cat" whose
	 * correct answer is "dog", the views are an underlined "cat" in wrongColor and "(dog)" in
	 * correctColor. Plain words keep the default white.
	 */
	private List<TextView> buildWordViews(TemplateWord word, FlowLayout layout) {
		List<TextView> views = new ArrayList<TextView>();		
		TextView answerView;
		answerView = new TextView(this.activity);	
		answerView.setTextColor(Color.WHITE);
		answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		if(word.isPlaceHolder()) {

			if(word.hasAnswer()) {
				if(word.isCorrect()) {
					SpannableString underlinedText = new SpannableString(word.getUserAnswer());
					underlinedText.setSpan(new UnderlineSpan(), 0, underlinedText.length(), 0);
					answerView.setText(underlinedText);	
				} else {
					// wrong answer in the wrong color, followed by the correct answer in parentheses
					SpannableString underlinedText = new SpannableString(word.getUserAnswer());
					underlinedText.setSpan(new UnderlineSpan(), 0, underlinedText.length(), 0);
					answerView.setText(underlinedText);
					answerView.setTextColor(wrongColor);
					views.add(answerView);
					answerView = new TextView(this.activity);		
					answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					answerView.setText(String.format("(%s)", word.getCorrectAnswer()));
				}
				
				// Runs for both answered branches, so a right answer and the parenthesized correct
				// answer both end in correctColor.
				answerView.setTextColor(correctColor);	
			} else {
				// An unanswered blank shows as an underlined run of spaces in wrongColor, keeping
				// a visible gap in the sentence.
				String placeHolder = "     ";
				SpannableString underlinedText = new SpannableString(placeHolder);
				underlinedText.setSpan(new UnderlineSpan(), 0, underlinedText.length(), 0);
				answerView.setText(underlinedText);
				answerView.setTextColor(wrongColor);
			}
		} else {
			answerView.setText(word.getText());
		}
		
		views.add(answerView);
		
		return views;
	}
	
	/**
	 * Each word's views share one LayoutParams, so a wrong answer and its correction sit side by
	 * side with the same margins.
	 */
	private void layoutWords(FlowLayout layout){
		FlowLayout.LayoutParams lp;
		List<TextView> views = null;
		for(TemplateWord item : quizWords) {
			views = buildWordViews(item, layout);
			lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);			
			lp.setMargins(quizPadding, 0, quizPadding, 0);
			for(TextView view : views) {
				layout.addView(view, lp);
			}   				
		}
		questionText.setPadding(wordsPadding, wordsPadding, wordsPadding, wordsPadding);
		questionText.invalidate();
	}
	
	/**
	 * Only the first media item is considered, and only if it is an image, so a non-null list must
	 * hold at least one item. The file path is the plain concatenation of the unit's base path and
	 * the item's source.
	 */
	private void showMedia() {
		Media conversationMediaItem;		
		
		if(mediaItems != null) {		
			
			conversationMediaItem = mediaItems.get(0);
			
				if(conversationMediaItem.isImage()) {
					if(mediaSection != null) {
						mediaSection.setVisibility(View.VISIBLE);
					}
					quizImage.setVisibility(View.VISIBLE);
					Bitmap bmp = BitmapFactory.decodeFile((mediaBasePath + conversationMediaItem.getSource()));
					quizImage.setImageBitmap(bmp);
					quizImage.setScaleType(ImageView.ScaleType.FIT_XY);
					quizImage.invalidate();
				}			
		}
	}

	@Override
	public View onCreateView(LayoutInflater 			inflater, 
			 				 ViewGroup 					container, 
			 				 Bundle 					savedInstanceState) {
		
		// The host activity must be an SpUiActivityBase, since the unit and the intent extras are
		// read from it.
		this.activity = (SpUiActivityBase)getActivity();
		
		
		View v = inflater.inflate(R.layout.complete_words_quiz_fragment_layout, container, false);
		quizWords = (ArrayList<TemplateWord>) getArguments().getSerializable("quiz_words");
		mediaSection = (FrameLayout)v.findViewById(R.id.quiz_media_section);
		quizImage = (ImageView)v.findViewById(R.id.quiz_image_view);
		questionText = (FlowLayout)v.findViewById(R.id.question_text);
		wordsPadding = activity.getResources().getInteger(R.integer.words_view_padding);
		quizPadding = activity.getResources().getInteger(R.integer.quiz_view_padding);
		int answerPadding = activity.getResources().getInteger(R.integer.answer_padding);
		textSize = activity.getResources().getInteger(R.integer.quiz_answer_size);
		correctColor = activity.getResources().getColor(R.color.correct_answer_word_color);
		wrongColor = activity.getResources().getColor(R.color.wrong_answer_word_color);

		// Missing extras default to -1, which is then passed straight to getActivityTask and
		// getElement.
		int activityId = activity.getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
		int elementId = activity.getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
			
		TaskUnit containingUnit = (TaskUnit)activity.getUnit();
		// Throws ClassCastException unless the unit is a TaskUnit and the element is a
		// CompleteWords.
		completeWords = (CompleteWords)containingUnit.getActivityTask(activityId).getElement(elementId);		
		mediaItems = (ArrayList<Media>) completeWords.getMedia();
		mediaBasePath = containingUnit.unit.getBasePath();	
		
		layoutWords(questionText);
		showMedia();
		
		return v;
	}
	
}

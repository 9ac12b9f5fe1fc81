/*
 * Shows one multiple-choice reading question: its text, an optional image and answer buttons that
 * are found by tag. onCreateView reads the question, the submit flag and the unit id from the
 * arguments and resolves the question text through UnitStrings. bindQuestion fills the views and
 * wires each answer button. A click restyles all buttons, highlights the chosen one and reports
 * the answer to the hosting K12ReadingQuizUiActivity. When submitOnClick is set, the click also
 * disables every button and calls onAnswerSelected, so the host must be that activity class.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.ui.K12ReadingQuizUiActivity;
import com.velbetec.speechtrainer.unit.media.MediaType;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

import java.util.ArrayList;
import java.util.List;

public class ReadingQuizTextFragment extends Fragment {

	protected TextView questionText;
	/**
	 * Filled by bindQuestion in answer order. resetAnswerStyles reads each button's tag to choose
	 * its letter icon.
	 */
	protected List<Button> answerButtons;

    private LinearLayout textLayout;
    private RelativeLayout imageLayout;
	private ImageView questionImage;

	/**
	 * Static but also stored in the bundle. Each onCreateView call sets it from its own arguments.
	 */
	private static long unitId;
    private QuizElement.Question question;
    /**
     * True only when the question has an image without a reference property. In that case
     * bindQuestion shows the image inside the grid frame; otherwise the image area is hidden.
     */
    private boolean gridMode = false;
	private boolean submitOnClick;

	public static final ReadingQuizTextFragment newInstance(long unitId,QuizElement.Question question, boolean submitOnClick) {
		ReadingQuizTextFragment fragment = new ReadingQuizTextFragment();
		Bundle args = new Bundle();
		args.putLong("unit_id", unitId);
		args.putSerializable("quiz", question);
		args.putSerializable("submit_on_click", submitOnClick);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Maps a zero-based answer index to its lettered icon, 0 to a through 3 to d, in the selected
     * or plain variant. Any other index returns null, which leaves the button without a left icon.
     */
    private Drawable getAnswerDrawable(int index, boolean selected){
		switch (index) {
			case 0:
				return selected ? getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_selected_a) : getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_a);
			case 1:
				return selected ? getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_selected_b) : getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_b);
			case 2:
				return selected ? getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_selected_c) : getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_c);
			case 3:
				return selected ? getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_selected_d) : getActivity().getResources().getDrawable(R.drawable.quiz_answer_number_ic_d);
		}
		return null;
	}
	
	private String formatText(String text) {
		// The regex matches a literal backslash followed by n, and the replacement produces a real
		// newline. Typed characters such as one\ntwo therefore display on two lines.
		text = text.replaceAll("\\\\n", "\\\n");
		return text;
	}	

	private void resetAnswerStyles() {
		for (Button btn : answerButtons){
			// Tags are the strings 1 upward, so tag 2 gives index 1 and the b icon.
			btn.setCompoundDrawablesWithIntrinsicBounds(getAnswerDrawable(Integer.valueOf(btn.getTag().toString()) - 1, false), null, null, null);
			btn.setBackgroundResource(R.drawable.quiz_answer_text_bg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity();
		View view = inflater.inflate(R.layout.reading_quiz_text_fragment_layout, container, false);
		question = (QuizElement.Question)getArguments().getSerializable("quiz");
		submitOnClick = getArguments().getBoolean("submit_on_click");
		// Sets the shared static field from this instance's own arguments before bindQuestion uses
		// it for string lookups and the image path.
		unitId = getArguments().getLong("unit_id");
        if (question.hasMedia() && question.hasMediaType(MediaType.IMAGE)) {
            gridMode = !question.getMediaByType(MediaType.IMAGE).hasReferenceProperty();
        }
        imageLayout = (RelativeLayout) view.findViewById(R.id.question_image_media_layout);
		String questionText = UnitStrings.getCurrent().getString(unitId, question.getTextId());
		List<QuizElement.Answer> answers = question.getAnswers();
		// A fresh list is made on each view creation, so buttons from an earlier view are not
		// carried over.
		answerButtons = new ArrayList<Button>();
		bindQuestion(view, questionText, answers, gridMode);
		return view;
	}
	
	public void bindQuestion(View view, String questionStr, List<QuizElement.Answer> answers, boolean gridLayout){
        textLayout = (LinearLayout)view.findViewById(R.id.text_layout);
		questionText = (TextView)view.findViewById(R.id.question_text);
        questionImage = (ImageView)view.findViewById(R.id.question_image_media);
		questionText.setText(formatText(questionStr));

		if(gridLayout) {

			// Built as the app's base URL followed by units, the unit id and the media source. For
			// unit 7 and source q.png, the string ends in units/7/q.png and is loaded with
			// Drawable.createFromPath.
			String imageUrl = TrainerApplication.getAppState().getBaseUrl() + "units/" + unitId + "/"
					+ question.getMediaByType(MediaType.IMAGE).getSource();
			textLayout.setBackgroundResource(R.drawable.quiz_question_frame_grid);
			questionText.setTextColor(getResources().getColor(R.color.Purple));
			Drawable d = Drawable.createFromPath(imageUrl);
			questionImage.setImageDrawable(d);

		} else {
			questionImage.setVisibility(View.GONE);
			imageLayout.setVisibility(View.GONE);
		}
		ViewGroup group = (ViewGroup)view.findViewById(R.id.answers_layout);
		// Answer i is bound to the button tagged i+1, so the layout needs a tagged button for each
		// answer.
		for (int index = 0; index < answers.size(); index++) {
			final QuizElement.Answer answer = answers.get(index);
			String answerText = UnitStrings.getCurrent().getString(unitId, answer.getTextId());
			// Final copies let the click listener capture this answer's index and object.
			final int answerIndex = index;
			Button answerBtn = (Button) view.findViewWithTag(String.valueOf(index + 1));
			
			answerButtons.add(answerBtn);

			answerBtn.setText(answerText);
			answerBtn.setVisibility(View.VISIBLE);

			
			answerBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Resetting every button first leaves only the clicked one with the selected
					// background and icon.
					resetAnswerStyles();
					v.setBackgroundResource(R.drawable.quiz_selected_answer_rectangle);
					Drawable answerDrawable = getAnswerDrawable(answerIndex, true);
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(answerDrawable, null, null, null);
					v.invalidate();
					((K12ReadingQuizUiActivity) getActivity()).recordAnswer(answer);
					if (submitOnClick) {
						for (Button btn : answerButtons){
							btn.setEnabled(false);
						}
						((K12ReadingQuizUiActivity) getActivity()).onAnswerSelected(answer);
					}
				}
			});
		}
	}
}

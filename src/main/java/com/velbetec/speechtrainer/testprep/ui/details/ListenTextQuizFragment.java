/*
 * Text-answer variant of the listen quiz. Answers are buttons already in the layout, found by the
 * tags "1", "2", and so on. populateView sets the localized question and answer texts, shows the
 * used buttons and attaches click handlers. A tap resets every used button, then marks the tapped
 * one with the selected background and letter badge. It records the answer on the host and, when
 * submitOnClick is set, disables all buttons before submitting.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for creating quiz view
 *
 */
public class ListenTextQuizFragment extends Fragment {

	/**
	 * Static but also stored in the bundle. Each onCreateView call sets it from its own arguments.
	 */
	private static long quizSessionId;
  protected TextView questionText;

    /**
     * Holds the used buttons in answer order. The list is created in onCreateView before
     * populateView adds to it.
     */
    protected List<Button> answerButtons;
	private QuizElement.Question question;
    private boolean submitOnClick;

	/**
	 * Get the resource by the answer position
	 */
	private Drawable getOptionDrawable(int position, boolean selected) {
        Resources resources;
        int drawableId;
        switch (position) {
            case 0:
                resources = getActivity().getResources();
                drawableId = selected ?R.drawable.quiz_answer_number_ic_selected_a:
                        R.drawable.quiz_answer_number_ic_a;
                break;
            case 1:
                resources = getActivity().getResources();
                drawableId = selected ? R.drawable.quiz_answer_number_ic_selected_b:
                         R.drawable.quiz_answer_number_ic_b;
                break;
            case 2:
                resources = getActivity().getResources();
                drawableId = selected ?R.drawable.quiz_answer_number_ic_selected_c:
                        R.drawable.quiz_answer_number_ic_c;
                break;
            case 3:
                resources = getActivity().getResources();
                drawableId = selected ? R.drawable.quiz_answer_number_ic_selected_d:
                        R.drawable.quiz_answer_number_ic_d;
                break;
            default:
                return null;
        }

        return resources.getDrawable(drawableId);
	}

	/**
	 * Global static method for class instantiating and its data initialization
	 */
	public static ListenTextQuizFragment newInstance(long quizSessionId, QuizElement.Question quiz,
													 boolean submitOnClick) {
        // The key names here must match the getters in onCreateView.
        ListenTextQuizFragment qf = new ListenTextQuizFragment();
		Bundle bdl = new Bundle();
        bdl.putLong("quiz_session_id", quizSessionId);
		bdl.putSerializable("quiz", quiz);
        bdl.putSerializable("submit_on_click", submitOnClick);
		qf.setArguments(bdl);

		return qf;
	}

	/**
	 * Replaces escaped \n sequences with line breaks
	 */
	private String formatText(String text) {
		return text.replaceAll("\\\\n", "\\\n");
	}

	/**
	 * Removes the selected borders, indicator
	 */
	private void resetButtons() {
        for (Button b: answerButtons) {
            // Each button's tag is its 1-based number, so subtracting one gives the badge
            // position: tag "3" gives position 2, badge c.
            b.setCompoundDrawablesWithIntrinsicBounds(getOptionDrawable(Integer.valueOf(b.getTag().toString()) - 1, false), null, null, null);
            b.setBackgroundResource(R.drawable.quiz_answer_text_bg);
        }
	}

	/**
	 * Creates view and initializes all the views
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity();
		View view = inflater.inflate(R.layout.listen_quiz_text_fragment_layout,
				container, false);
		question = (QuizElement.Question) getArguments().getSerializable("quiz");
		submitOnClick = getArguments().getBoolean("submit_on_click");
		// Overwrites the shared static value before the question and answer strings are looked up.
		quizSessionId = getArguments().getLong("quiz_session_id");
		String questionTextStr = UnitStrings.getCurrent().getString(quizSessionId, question.getTextId());
		List<QuizElement.Answer> answers = question.getAnswers();
        // A fresh list per view creation, so the buttons from an earlier view are not kept.
        answerButtons = new ArrayList<Button>();
		populateView(view, questionTextStr, answers);
		return view;
	}


    public void populateView(View view, String questionTextStr, List<QuizElement.Answer> answers) {
        questionText = (TextView) view.findViewById(R.id.question_text);
        questionText.setText(formatText(questionTextStr));

        ViewGroup answersLayout = (ViewGroup) view.findViewById(R.id.answers_layout);
        int answerIndex = 0;
        for (int i = 0; i < answers.size(); i++) {
            final QuizElement.Answer answer = answers.get(i);
            String answerText = UnitStrings.getCurrent().getString(quizSessionId, answer.getTextId());
            // Pre-incrementing makes the first lookup use tag "1". The layout needs a button for
            // each tag from "1" up to the number of answers.
            final Button b = (Button) view.findViewWithTag(String.valueOf(++answerIndex));
            answerButtons.add(b);
            b.setText(answerText);
            // Only buttons that receive an answer are made visible, so extra buttons keep their
            // layout visibility.
            b.setVisibility(View.VISIBLE);


            final int optionIndex = i;
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every button first, so only the tapped answer appears selected.
                    resetButtons();

                    v.setBackgroundResource(R.drawable.quiz_selected_answer_rectangle);
                    Drawable d = getOptionDrawable(optionIndex, true);

                    Button view = (Button) v;
                    view.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    v.invalidate();
                    ((QuizAnswerHost) getActivity()).recordAnswer(answer);
                    if (submitOnClick) {
                        // Disabling every button blocks further taps once an answer has been
                        // submitted.
                        for (Button b: answerButtons ) {
                            b.setEnabled(false);
                        }
                        ((QuizAnswerHost) getActivity()).onAnswerSelected(answer);

                    }
                }
            });
        }
    }
}

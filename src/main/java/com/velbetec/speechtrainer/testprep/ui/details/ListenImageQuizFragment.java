/*
 * Shows a localized question above four fixed option slots. Each slot has a clickable frame, an
 * answer image and a letter badge. onCreateView reads its arguments, looks up the question text by
 * session and text id, binds the slot views, builds the slot arrays, and then loads one image and
 * click handler per answer. A tap resets every used badge to its plain letter and marks the tapped
 * one as selected. It then records the answer on the hosting activity and, when submitOnClick is
 * set, also submits it.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

import java.util.List;

/**
 * Used for creating quiz view
 */
public class ListenImageQuizFragment extends Fragment {
    /**
     * Static but also stored in the bundle. Each onCreateView call sets it from its own arguments.
     */
    private static long quizSessionId;
    /**
     * Slot n's answer image, and below, slot n's letter badge. These are gathered into arrays by
     * setQuestionText.
     */
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private ImageView image4;
    private ImageView character1;
    private ImageView character2;
    private ImageView character3;
    private ImageView character4;
    protected TextView questionText;
    private String storagePath;

    private FrameLayout option1Clickable;
    private FrameLayout option2Clickable;
    private FrameLayout option3Clickable;
    private FrameLayout option4Clickable;

    /**
     * Indexed by answer position 0 to 3, so index i always refers to the same slot across all
     * three arrays.
     */
    private FrameLayout[] optionLayouts;
    private ImageView[] optionImages;
    private ImageView[] characterImages;
    private QuizElement.Question question;

    /**
     * When true, each tap submits the answer at once as well as recording it.
     */
    private boolean submitOnClick;

    /**
     * Get the resource by the view id
     */
    private Drawable getOptionDrawable(View v, boolean selected) {
        // Maps the tapped frame's id to its letter badge, a to d, in the plain or selected style.
        // An unknown id returns null, which clears the badge.
        Drawable d = null;
        switch (v.getId()) {
            case R.id.image_1_clickable:
                d = selected ? getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_selected_a) :
                        getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_a);
                break;

            case R.id.image_2_clickable:
                d = selected ? getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_selected_b) :
                        getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_b);
                break;

            case R.id.image_3_clickable:
                d = selected ? getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_selected_c) :
                        getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_c);
                break;

            case R.id.image_4_clickable:
                d = selected ? getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_selected_d) :
                        getActivity().getResources().getDrawable(R.drawable.quiz_grid_answer_number_ic_d);
                break;
        }

        return d;
    }

    /**
     * Global static method for class instantiating and its data initialization
     */
    public static final ListenImageQuizFragment newInstance(
            long quizSessionId,
            QuizElement.Question quiz, String storagePath,
            boolean submitOnClick) {
        // The key names here must match the getters in onCreateView.
        ListenImageQuizFragment qf = new ListenImageQuizFragment();
        Bundle bdl = new Bundle();
        bdl.putLong("quiz_session_id", quizSessionId);
        bdl.putSerializable("quiz", quiz);
        bdl.putSerializable("storage_path", storagePath);
        bdl.putSerializable("submit_on_click", submitOnClick);

        qf.setArguments(bdl);

        return qf;
    }

    /**
     * Replaces escaped \n sequences with line breaks
     */
    private String formatText(String text) {
        // The pattern matches a literal backslash followed by n. In the replacement, the backslash
        // escapes the newline that follows it, so a newline is inserted: the text "Hi\nthere"
        // becomes two lines.
        return text.replaceAll("\\\\n", "\\\n");
    }

    private void resetOptions() {
        // Loops only over the answer count, so unused slots are never touched. Each badge gets its
        // plain drawable, looked up from its frame's id.
        for (int i = 0; i < question.getAnswers().size(); i++) {
            characterImages[i].setImageDrawable(getOptionDrawable(optionLayouts[i], false));
        }
    }

    /**
     * Creates view and initializes all the views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.listen_quiz_image_fragment_layout,
                container, false);
        question = (QuizElement.Question) getArguments().getSerializable("quiz");
        storagePath = getArguments().getString("storage_path");
        submitOnClick = getArguments().getBoolean("submit_on_click");
        // Overwrites the shared static value with this fragment's own session id before any string
        // lookup uses it.
        quizSessionId = getArguments().getLong("quiz_session_id");
        String questionTextStr = UnitStrings.getCurrent().getString(quizSessionId, question.getTextId());
        List<QuizElement.Answer> answers = question.getAnswers();
        // Order matters: bindViews fills the slot fields, setQuestionText builds the arrays from
        // them, and setupAnswers indexes those arrays.
        bindViews(view);
        setQuestionText(questionTextStr);
        setupAnswers(answers);
        return view;
    }

    /**
     * Expects at most four answers, one per slot. If an image file cannot be decoded, decodeFile
     * yields null and that slot shows no image.
     */
    public void setupAnswers(List<QuizElement.Answer> answersList) {
        for (int i = 0; i < answersList.size(); i++) {
            final QuizElement.Answer answer = answersList.get(i);
            Bitmap bitmap = BitmapFactory.decodeFile(storagePath
                    + answer.getImageFileName());
            optionImages[i].setImageBitmap(bitmap);

            // Copies the loop index into a final local so the click handler can choose which badge
            // to mark.
            final int index = i;
            optionLayouts[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View optionLayout) {

                    resetOptions();

                    // Picks the selected badge from the tapped frame's id, so frame 2 gets the
                    // selected "b" badge.
                    Drawable d = getOptionDrawable(optionLayout, true);
                    characterImages[index].setImageDrawable(d);
                    ((QuizAnswerHost) getActivity()).recordAnswer(answer);
                    // Every tap records the answer, so a later tap replaces the earlier choice.
                    // The host activity must implement QuizAnswerHost for these casts to work.
                    if (submitOnClick) {
                        ((QuizAnswerHost) getActivity()).onAnswerSelected(answer);
                    }
                }
            });
        }
    }

    /**
     * Only looks up views. Click handlers are set later in setupAnswers.
     */
    public void bindViews(View view) {
        questionText = (TextView) view.findViewById(R.id.question_text);

        option1Clickable = (FrameLayout) view.findViewById(R.id.image_1_clickable);
        image1 = (ImageView) view.findViewById(R.id.image_1);
        character1 = (ImageView) view.findViewById(R.id.image_1_character);

        option2Clickable = (FrameLayout) view.findViewById(R.id.image_2_clickable);
        image2 = (ImageView) view.findViewById(R.id.image_2);
        character2 = (ImageView) view.findViewById(R.id.image_2_character);

        option3Clickable = (FrameLayout) view.findViewById(R.id.image_3_clickable);
        image3 = (ImageView) view.findViewById(R.id.image_3);
        character3 = (ImageView) view.findViewById(R.id.image_3_character);

        option4Clickable = (FrameLayout) view.findViewById(R.id.image_4_clickable);
        image4 = (ImageView) view.findViewById(R.id.image_4);
        character4 = (ImageView) view.findViewById(R.id.image_4_character);
    }

    public void setQuestionText(String questionText) {
        this.questionText.setText(formatText(questionText));

        // Built here rather than in bindViews, so setQuestionText must run after bindViews and
        // before setupAnswers.
        optionLayouts = new FrameLayout[]{option1Clickable, option2Clickable, option3Clickable, option4Clickable};

        optionImages = new ImageView[]{image1, image2, image3, image4};

        characterImages = new ImageView[]{character1, character2, character3, character4};
    }
}

/*
 * Hosts one quiz review screen for a K12 unit, choosing the review fragment from a type number
 * passed in the launching intent. onCreate reads that type, the unit, task and element ids, and
 * the data list that type needs from the intent extras. onResume then calls showReview, which
 * builds the matching fragment from those fields and adds it to the quiz_data_fragment container.
 * onCreate must run first, since showReview only reads fields that onCreate fills.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.testprep.ui.details.CompleteLettersReviewFragment;
import com.velbetec.speechtrainer.testprep.ui.details.CompleteWordsQuizFragment;
import com.velbetec.speechtrainer.testprep.ui.details.DialogConversationFragment;
import com.velbetec.speechtrainer.testprep.ui.details.ListenQuizReviewFragment;
import com.velbetec.speechtrainer.testprep.ui.details.QuizReviewFragment;
import com.velbetec.speechtrainer.testprep.ui.details.QuizReviewFragment2;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;

import app.flow.FlowEngine;

import java.util.ArrayList;

/**
 * Handle the QuizReviews for the K12 Units
 */
public class K12QuizReviewUiActivity extends SpUiActivityBase {
    private static final String TAG = K12QuizReviewUiActivity.class.getSimpleName();
    /**
     * Allocated once when the class loads and returned by getRequestCode, so every instance
     * reports the same code.
     */
    public static final int ACTIVITY_CODE = SpUiActivityBase.allocateRequestCode();

    /**
     * Raw type number from the intent, -1 when the extra is absent; quizReviewType is derived from
     * it.
     */
    private int quizReferer;
    private QuizReviewType quizReviewType;
    /**
     * Only one of quizWords, dialogData and questionAnswers is filled for a given type; the other
     * two stay null.
     */
    private ArrayList<TemplateWord> quizWords;
    private ArrayList<QuestionAnswerHolder> questionAnswers;
    private ArrayList<ConversationItem> dialogData;
    /**
     * The task id, element id and unit id default to -1 when their extras are absent, and only the
     * Letters review uses them.
     */
    private int currentTaskId;
    private int currentElementId;
    private long unitId;

    @Override
    protected int getLayoutId() {
        return R.layout.k12_quiz_review_layout;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getRequestCode() {
        return ACTIVITY_CODE;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        quizReferer = bundle.getInt("quiz_referer", -1);
        quizReviewType = QuizReviewType.getTypeByValue(quizReferer);
        currentTaskId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
        currentElementId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
        unitId = getIntent().getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1L);
        // Write reads quiz_words and WriteDialog reads dialog_data, while every other type,
        // Letters included, reads question_answers_list.
        switch (quizReviewType) {
            case Write:
                quizWords = (ArrayList<TemplateWord>) getIntent().getExtras().getSerializable("quiz_words");
                break;

            case WriteDialog:
                dialogData = (ArrayList<ConversationItem>) getIntent().getExtras().getSerializable("dialog_data");
                break;

            default:
                questionAnswers = (ArrayList<QuestionAnswerHolder>) getIntent().getExtras().getSerializable("question_answers_list");
                break;
        }
        FlowEngine.getInstance().bindStageButtons(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The review fragment is built on resume only when none is shown yet, always from
        // the type read in onCreate.
        if (getSupportFragmentManager().findFragmentById(R.id.quiz_data_fragment) == null) {
            showReview(quizReviewType);
        }
    }

    /**
     * Letters is built from the three ids rather than a list, so its fragment gets its content
     * from those ids.
     */
    public void showReview(QuizReviewType quizReviewType) {
        Fragment toAdd = null;
        switch (quizReviewType) {
            case Write:
                toAdd = CompleteWordsQuizFragment.newInstance(quizWords);
                break;

            case WriteDialog:
                toAdd = DialogConversationFragment.newInstance(dialogData);
                break;

            // ReadText gets its own fragment class, while the four types below share
            // QuizReviewFragment; the type value is passed on so the fragment knows which variant
            // to show.
            case ReadText:
                toAdd = QuizReviewFragment2.newInstance(questionAnswers, quizReviewType.value());
                break;

            case ListenImage:
            case ListenText:
            case WriteImage:
            case WriteText:
                toAdd = QuizReviewFragment.newInstance(questionAnswers, quizReviewType.value());
                break;

            case Speak:
                toAdd = ListenQuizReviewFragment.newInstance(questionAnswers, quizReviewType.value());
                break;
            case Letters:
                toAdd = CompleteLettersReviewFragment.newInstance(unitId,currentTaskId,currentElementId);
                break;
        }
        showFragment(toAdd);
    }

    /**
     * Adds rather than replaces, so the container check in onResume is what keeps repeated resumes
     * from stacking a second fragment.
     */
    private void showFragment(Fragment toAdd) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.quiz_data_fragment, toAdd);
        // Putting the transaction on the back stack makes the first Back press remove the review
        // fragment and leave the activity open with an empty container.
        ft.addToBackStack(null);
        ft.commit();
    }

}

/*
 * Lists the answered questions of a finished quiz for review. newInstance stores the answer list
 * and the review type as an int. onCreateView turns that int back into a QuizReviewType, picks an
 * image-style or text-style list adapter for that type, and attaches it to the list view.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.adapters.QuestionImageReviewAdapter;
import com.velbetec.speechtrainer.testprep.adapters.QuestionTextReviewAdapter;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;

import java.util.ArrayList;

public class QuizReviewFragment extends Fragment {

    private ArrayList<QuestionAnswerHolder> answers;
    private QuizReviewType reviewType;
    private ListView answersList;
    private ListAdapter adapter;

    /**
     * reviewType is passed as the int that QuizReviewType.getTypeByValue turns back into a type.
     */
    public static final QuizReviewFragment newInstance(
            ArrayList<QuestionAnswerHolder> answerList, int reviewType) {
        QuizReviewFragment reviewFragment = new QuizReviewFragment();

        Bundle b = new Bundle();

        b.putSerializable("question_answers_list", answerList);
        b.putInt("quiz_review_type", reviewType);

        reviewFragment.setArguments(b);

        return reviewFragment;

    }

    private void createAdapter(
            ArrayList<QuestionAnswerHolder> answerList,
            QuizReviewType type) {
        // Only the image and text types of the listen and write quizzes get an adapter. Any other
        // type leaves adapter null, so
        // the list shows nothing.
        if (type.equals(QuizReviewType.ListenImage) || type.equals(QuizReviewType.WriteImage)) {
            adapter = new QuestionImageReviewAdapter(getActivity(), answerList);
        } else {
            if (type.equals(QuizReviewType.ListenText) || type.equals(QuizReviewType.WriteText)) {
                adapter = new QuestionTextReviewAdapter(getActivity(), answerList);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.listen_quiz_review_fragment_layout, container, false);

        answers = (ArrayList<QuestionAnswerHolder>) getArguments().getSerializable("question_answers_list");
        // Converts the stored int back into the enum so createAdapter can compare types.
        reviewType = QuizReviewType.getTypeByValue(getArguments().getInt(
                "quiz_review_type"));

        // This must run before setAdapter below, because it is what assigns the adapter field that
        // call reads.
        createAdapter(answers, reviewType);

        answersList = (ListView) rootView
                .findViewById(R.id.quiz_answers_list);

        answersList.setAdapter(adapter);

        return rootView;
    }
}

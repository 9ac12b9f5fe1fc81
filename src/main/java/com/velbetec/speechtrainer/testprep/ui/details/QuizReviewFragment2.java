/*
 * Shows a review list of question answers, with an adapter chosen by review type. newInstance
 * stores the answers and a numeric review type in the arguments. onCreateView converts the number
 * back to a QuizReviewType, lets setupAdapter pick an adapter for that type and sets it on the
 * list view.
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
import com.velbetec.speechtrainer.testprep.adapters.QuestionTextReviewAdapter;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;

import java.util.ArrayList;

public class QuizReviewFragment2 extends Fragment {

	private QuizReviewType reviewType;
	private ArrayList<QuestionAnswerHolder> answers;
	private ListView listView;
	private ListAdapter adapter;
	
	public static final QuizReviewFragment2 newInstance(ArrayList<QuestionAnswerHolder> answers, int quizReviewType) {
		QuizReviewFragment2 fragment = new QuizReviewFragment2();
		Bundle args = new Bundle();
		args.putSerializable("question_answers_list", answers);
		args.putInt("quiz_review_type", quizReviewType);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Only ReadText gets an adapter here, a QuestionTextReviewAdapter. For any other type the
	 * field keeps its earlier value, which is null on first creation, and setAdapter below
	 * receives that value.
	 */
	private void setupAdapter(ArrayList<QuestionAnswerHolder> answers, QuizReviewType reviewType) {
		if (reviewType.equals(QuizReviewType.ReadText)) {
			adapter = new QuestionTextReviewAdapter(getActivity(), answers);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listen_quiz_review_fragment_layout, container, false);
		answers = (ArrayList<QuestionAnswerHolder>)getArguments().getSerializable("question_answers_list");
		// getTypeByValue maps the int saved by newInstance back to the enum. setupAdapter calls
		// equals on the result, so a value that maps to null would throw there.
		reviewType = QuizReviewType.getTypeByValue(getArguments().getInt("quiz_review_type"));
		setupAdapter(answers, reviewType);
		listView = (ListView)view.findViewById(R.id.quiz_answers_list);
		listView.setAdapter(adapter);
		return view;
	}
	
	
}

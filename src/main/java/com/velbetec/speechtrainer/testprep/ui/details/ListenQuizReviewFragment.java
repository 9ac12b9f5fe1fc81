/*
 * Shows a list of reviewed question answers in a ListView. newInstance puts the answer list and a
 * numeric review type into the fragment's arguments. onCreateView reads the list back, wraps it in
 * a QuizReviewAdapter and attaches that adapter to the list view from the inflated layout.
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
import com.velbetec.speechtrainer.testprep.adapters.QuizReviewAdapter;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;

import java.util.ArrayList;

public class ListenQuizReviewFragment extends Fragment {

	private ArrayList<QuestionAnswerHolder> answers;
	private ListView listView;
	private ListAdapter adapter;
	
	/**
	 * The keys written here are the ones onCreateView reads, so the fragment can be rebuilt from
	 * its arguments alone. The list and its elements must be Serializable to go into the Bundle.
	 */
	public static final ListenQuizReviewFragment newInstance(ArrayList<QuestionAnswerHolder> answers, int quizReviewType) {
		ListenQuizReviewFragment fragment = new ListenQuizReviewFragment();
		Bundle args = new Bundle();
		args.putSerializable("question_answers_list", answers);
		args.putInt("quiz_review_type", quizReviewType);
		fragment.setArguments(args);
		return fragment;
	}
	
	private void setupAdapter(ArrayList<QuestionAnswerHolder> answers) {
		// getActivity() supplies the adapter's context, so this needs the fragment to be attached,
		// as it is during onCreateView.
		adapter = new QuizReviewAdapter(getActivity(), answers);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listen_quiz_review_fragment_layout, container, false);
		answers = (ArrayList<QuestionAnswerHolder>)getArguments().getSerializable("question_answers_list");
		QuizReviewType.getTypeByValue(getArguments().getInt("quiz_review_type"));
		// The adapter has to exist before setAdapter below, which is why it is built right after
		// the arguments are read.
		setupAdapter(answers);
		listView = (ListView)view.findViewById(R.id.quiz_answers_list);
		listView.setAdapter(adapter);
		return view;
	}

	
}

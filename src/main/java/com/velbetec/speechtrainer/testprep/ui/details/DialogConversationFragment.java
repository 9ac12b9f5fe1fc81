/*
 * Shows a finished conversation read-only: the ConversationItem list passed to newInstance is read
 * back from the arguments and handed to a ConversationReviewAdapter on the conversation list. It
 * inflates the same layout as the quiz conversation fragment but uses only its list view.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.adapters.ConversationReviewAdapter;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;

import java.util.ArrayList;

public class DialogConversationFragment extends Fragment {
	
	private ListView conversationList;
	private ArrayList<ConversationItem> dialogData;
	private ListAdapter dialogAdapter;

	private Activity activity;

 
	public static final DialogConversationFragment newInstance(ArrayList<ConversationItem> conversation ) {

		DialogConversationFragment f = new DialogConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("dialog_data", conversation);
        f.setArguments(bundle);
        return f;
    }

	private void bindViews(View v) {
		conversationList = (ListView)v.findViewById(R.id.conversation_list);
	}	
	
	
	/**
	 * conversationList must already be bound and activity set, so this runs after bindViews in
	 * onCreateView.
	 */
	private void setupDialog() {	
		dialogData = (ArrayList<ConversationItem>) getArguments().getSerializable("dialog_data");

		dialogAdapter = new ConversationReviewAdapter(activity, dialogData);
        
        conversationList.setAdapter(dialogAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater 			inflater, 
			 				 ViewGroup 					container, 
			 				 Bundle 					savedInstanceState) {
		// Captured before setupDialog, which passes it to the adapter.
		this.activity = getActivity();
		
		View v = inflater.inflate(R.layout.complete_words_quiz_conversation_fragment_layout, container, false);
		bindViews(v);
		setupDialog();
		
		return v;
	}
	
}

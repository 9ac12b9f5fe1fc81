/*
 * Builds an interactive conversation quiz. Templates, options and media from the arguments become
 * ConversationItems, which a ConversationAdapter shows in the list together with a sliding answers
 * drawer and its flow layout. onCreateView binds the views before setupConversation because the
 * adapter is given the drawer, the answer layout and the list. The answer listener is passed to
 * the adapter at that point, so setListener must be called before the view is created.
 * getConversationItems reads from the adapter, so it needs onCreateView to have run.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout;
import com.velbetec.speechtrainer.sp_new_client.ui.views.WrappingSlidingDrawer;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.adapters.ConversationAdapter;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;
import com.velbetec.speechtrainer.testprep.media.AnswerListener;
import com.velbetec.speechtrainer.unit.v4.pojos.Media;
import com.velbetec.speechtrainer.unit.v4.pojos.Option;
import com.velbetec.speechtrainer.unit.v4.pojos.Template;

import java.util.ArrayList;

public class QuizConversationFragment extends Fragment {
	
	/**
	 * Read from the arguments in setupConversation, so each instance builds its items with the
	 * value it was created with.
	 */
	private long quizId;	
	private ListView conversationList;
	private SlidingDrawer answersDrawer;
	private FlowLayout answersLayout;
	private Button closeAnswersButton;
	private ArrayList<ConversationItem> conversationItems;
	private ArrayList<Template> templates;
	private ArrayList<Option> options;
	private ArrayList<Media> mediaList;
	private Activity activity;
	private AnswerListener listener;
	private ListAdapter conversationAdapter;
 
	/**
	 * The role value goes into the bundle as the quiz id, together with the three lists.
	 */
	public static final QuizConversationFragment newInstance(long role, ArrayList<Template> templates, ArrayList<Option> options, ArrayList<Media> mediaItems ) {

		QuizConversationFragment f = new QuizConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("quizId", role);
        bundle.putSerializable("quiz", templates);
        bundle.putSerializable("options", options);
        bundle.putSerializable("media", mediaItems);
        f.setArguments(bundle);
        return f;
    }
	
	/**
	 * Walks the templates and mediaList fields, which setupConversation sets before calling this.
	 * Only question templates consume options, in order: for templates [statement, question,
	 * question] the items get no option, options[0] and options[1]. The options list therefore
	 * needs at least as many entries as there are questions.
	 */
	private ArrayList<ConversationItem> buildConversation(ArrayList<Template> quiz, ArrayList<Option> options, ArrayList<Media> mediaItems) {
		int opPosition = 0;
		ConversationItem item;
		String role;
		Media conversationMediaItem;
		ArrayList<ConversationItem> items = new ArrayList<ConversationItem>();
		
		for(int i = 0; i < templates.size(); i++) {

			// The role is lowercased but media roles are compared as stored, so a template role
			// "Teacher" becomes "teacher" and matches only a media item whose role is exactly
			// "teacher".
			role = templates.get(i).getRole() != null ? templates.get(i).getRole().toLowerCase() : null;
			
			conversationMediaItem = null;
			
			// first media item whose role matches the template's role
			if(role != null && mediaList != null && mediaList.size() > 0) {
				for(Media item2 : mediaList) {
					if(role.equals(item2.getRole())) {
						conversationMediaItem = item2;
						break;
					}
				}
			}

			// each question template takes the next option in order
			if(templates.get(i).isQuestion()) {				
				item = new ConversationItem(templates.get(i), options.get(opPosition), conversationMediaItem, role, quizId);
				opPosition++;
			} else {				
				item = new ConversationItem(templates.get(i), null, conversationMediaItem, role, quizId);
			}
				
				items.add(item);
		}
		
		return items;
	}
	
	/**
	 * The drawer is found as a WrappingSlidingDrawer and kept as a SlidingDrawer, and the close
	 * button only collapses it.
	 */
	private void bindViews(View v) {
		conversationList = (ListView)v.findViewById(R.id.conversation_list);
		answersDrawer = (WrappingSlidingDrawer)v.findViewById(R.id.sliding_drawer);
		answersLayout = (FlowLayout)v.findViewById(R.id.answers_layout);
		closeAnswersButton = (Button)v.findViewById(R.id.close_answers_button);		
		closeAnswersButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				answersDrawer.close();
				
			}
		});

	}
	
	
	private void setupConversation() {	
		templates = (ArrayList<Template>) getArguments().getSerializable("quiz");
		options = (ArrayList<Option>) getArguments().getSerializable("options");
		mediaList = (ArrayList<Media>) getArguments().getSerializable("media");
		quizId = getArguments().getLong("quizId");

		conversationItems = buildConversation(templates, options, mediaList);

		// The listener reference is handed over here, so a later setListener call does not reach
		// this adapter.
		conversationAdapter = new ConversationAdapter(activity, conversationItems, answersDrawer, answersLayout, conversationList, this.listener);
        
        conversationList.setAdapter(conversationAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater 			inflater, 
			 				 ViewGroup 					container, 
			 				 Bundle 					savedInstanceState) {
		this.activity = getActivity();
		
		View v = inflater.inflate(R.layout.complete_words_quiz_conversation_fragment_layout, container, false);
		bindViews(v);
		setupConversation();
		
		return v;
	}
	
	public void setListener(AnswerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns the adapter's list rather than the conversationItems field, and throws
	 * NullPointerException if called before onCreateView.
	 */
	public ArrayList<ConversationItem> getConversationItems() {	
		ArrayList<ConversationItem> items;
		items = ((ConversationAdapter) conversationAdapter).getItems();
		return items;
	}
}

/*
 * Shows a review list for a single complete-letters element of a task unit. newInstance stores the
 * unit id, task id and element id. onCreateView resolves the unit's progress through the
 * UnitManager singleton, walks from the task to the element, and hands the element and its unit to
 * a CompleteLettersReviewAdapter via bindList.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.adapters.CompleteLettersReviewAdapter;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteLetters;

public class CompleteLettersReviewFragment extends Fragment {
	
	private Unit unit;
	private CompleteLetters completeLetters;
	private BaseAdapter reviewAdapter;
	private ListView reviewList;
	
	public static final CompleteLettersReviewFragment newInstance(long unitId, int activityTaskId, int elementId) {

		CompleteLettersReviewFragment f = new CompleteLettersReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("task_id", activityTaskId);
        bundle.putInt("element_id", elementId);
        bundle.putLong("unit_id", unitId);
        f.setArguments(bundle);
        return f;
    }
	
	public CompleteLettersReviewFragment() {
		
	}
	
	
	/**
	 * Needs completeLetters and unit to be set first, since the adapter is built from them.
	 */
	private void bindList(View v) {
        reviewList = (ListView)v.findViewById(R.id.complete_letters_review_list);
        reviewAdapter = new CompleteLettersReviewAdapter(v.getContext(), completeLetters, unit);
        reviewList.setAdapter(reviewAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater 			inflater, 
			 				 ViewGroup 					container, 
			 				 Bundle 					savedInstanceState) {
		
		View v = inflater.inflate(R.layout.complete_letters_review_layout, container, false);
		
		long unitId =  getArguments().getLong("unit_id");
		
		// A negative id skips the lookup and returns the inflated layout with no adapter, while a
		// missing unit_id reads as 0 and still passes.
		if (unitId >= 0) {
			UnitProgress up = UnitManager.getInstance().getUnitProgress(unitId);
			
			int taskId = getArguments().getInt("task_id");
			int elementId = getArguments().getInt("element_id");
			
	
			// The casts require the unit's progress to be a TaskUnit and the element at elementId
			// to be a CompleteLetters, otherwise a ClassCastException is thrown.
			completeLetters = (CompleteLetters)((TaskUnit)up).getActivityTask(taskId).getElement(elementId);
			
			unit =  up.unit;
			
			bindList(v);
		}
		return v;		
	}

}

/*
 * Shows a category's units as a list, with per-unit progress fetched from the application object.
 * newInstance packs a catalog type and a category into the arguments. onCreateView unpacks them
 * and builds the adapter and attaches it to the list only when a category is present. hasProgress
 * and refresh both use state created there, so they need onCreateView to have run with a non-null
 * category.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.adapters.UnitListAdapter;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.HashMap;

public class CatalogFragment extends Fragment {

	protected ListView unitList;

	protected UnitListAdapter catalogAdapter;
	
	protected Category category;
	
	protected String catalogType;

	/**
	 * Both values go in with putSerializable, and because the catalog type is a String,
	 * onCreateView can read it back with getString.
	 */
	public static final CatalogFragment newInstance(String									catalogType, 
													Category                                category) {

		CatalogFragment f = new CatalogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("catalog_type", catalogType);
        bundle.putSerializable("activity_category", category);
        f.setArguments(bundle);
        return f;
    }
	
	/**
	 * The progress map is keyed by unit id and looked up by the category's id, so category must
	 * already be set, which onCreateView does before calling this.
	 */
	protected BaseAdapter createAdapter() {
		K12TrainerApplication app = (K12TrainerApplication)getActivity().getApplication();
		HashMap<Long,Integer> progressMap = app.checkVersionUpgrade().getProgressMap(category.getId());
		
		
		return new UnitListAdapter(getActivity(), category, catalogType, progressMap);
	}	
	
	public boolean hasProgress(long unitId) {
		return catalogAdapter.unitsById.containsKey(unitId);
	}
	
	/**
	 * invalidateViews redraws the visible rows from the adapter's current data without replacing
	 * the adapter.
	 */
	public void refresh() {
		unitList.invalidateViews();
	}
	
	
	@Override
    public View onCreateView(LayoutInflater 			inflater, 
    						 ViewGroup 					container, 
    						 Bundle 					savedInstanceState) {
		
		View v = inflater.inflate(R.layout.k12_catalog_layout, container, false);

        this.catalogType = getArguments().getString("catalog_type");
        this.category = (Category)getArguments().getSerializable("activity_category");

		if (category != null) {
			catalogAdapter = (UnitListAdapter)createAdapter();
	
	        unitList = (ListView)v.findViewById(R.id.unit_list);
	
	        unitList.setAdapter(catalogAdapter);
		}
	        
        return v;
    }



}

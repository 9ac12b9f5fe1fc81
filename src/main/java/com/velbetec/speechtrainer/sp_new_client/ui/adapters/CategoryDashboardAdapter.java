/*
 * Turns the dashboard's filtered category list into grid tiles, each with its category's name and
 * the done mark from the base class; the list is held as given, so the dashboard builds a new
 * adapter whenever it reloads.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

/**
 * SP's dashboard tiles: a category's name and its done mark.
 */
public class CategoryDashboardAdapter extends BaseCategoryAdapter {

	private final List<Category> categories;

	public CategoryDashboardAdapter(Activity activity, List<Category> categories) {
		super(activity);
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		// The dashboard casts this back to Category when a tile is tapped.
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return categories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled tile can be reused as is because both its name and its done mark are set
		// again below.
		View view = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.dashboard_category_tile, parent, false);
		Category category = categories.get(position);
		((TextView) view.findViewById(R.id.category_name)).setText(category.getName());
		bindCategoryStatus(category, view);
		return view;
	}
}

package com.velbetec.speechtrainer.sp_new_client.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

/**
 * Base of the dashboards' category tiles: the screen that shows them, the category of free units,
 * and the mark of a category whose units are done.
 */
public abstract class BaseCategoryAdapter extends BaseAdapter {

	protected Activity activity;

	public BaseCategoryAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The first category that holds free units, or null.
	 */
	public Category getFreeCategory() {
		for (Category category : UnitManager.getInstance().getCategories()) {
			if (category.getFreeUnitCount() > 0) {
				return category;
			}
		}
		return null;
	}

	/**
	 * A category is done when the user finished each of its units.
	 */
	protected boolean isCompleted(Category category) {
		return TrainerApplication.getProgressTracker().getCompletedCategoryIds().contains(category.getId());
	}

	/**
	 * Shows the tile's done mark when the category is done.
	 */
	public void bindCategoryStatus(Category category, View view) {
		view.findViewById(R.id.category_done).setVisibility(isCompleted(category) ? View.VISIBLE : View.GONE);
	}
}

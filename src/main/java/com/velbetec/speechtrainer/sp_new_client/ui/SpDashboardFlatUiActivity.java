package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velbetec.speechtrainer.sp_new_client.ui.adapters.BaseCategoryAdapter;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.CategoryDashboardAdapter;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.unit.builders.UnitBuilderRegistry;

import app.flow.FlowEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard, the Main flow's first stage: a tile for each category. A tile opens the Main flow's
 * catalogue stage, however the dashboard was started, with the category and the type of its units.
 */
public class SpDashboardFlatUiActivity extends SpUiActivityBase {

	private static final int REQUEST_CODE = allocateRequestCode();

	protected List<Category> categories;
	protected BaseCategoryAdapter adapter;
	private GridView tiles;

	@Override
	protected String getLogTag() {
		return "SP_ST SpDashboardFlatUiActivity";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dashboard_flat_layout;
	}

	@Override
	protected int getRequestCode() {
		return REQUEST_CODE;
	}

	/** The categories whose units SP can build: a builder is registered for their type (K12's types have none here). */
	protected void loadCategories() {
		categories = new ArrayList<>();
		for (Category category : UnitManager.getInstance().getCategories()) {
			if (category.getUnits().isEmpty() || UnitBuilderRegistry.has(category.getUnits().get(0).type)) {
				categories.add(category);
			}
		}
	}

	protected BaseCategoryAdapter createAdapter() {
		return new CategoryDashboardAdapter(this, categories);
	}

	/**
	 * Without the dashboard the first category's catalogue opens in its place.
	 */
	protected boolean isDashboardEnabled() {
		return true;
	}

	/**
	 * Coming back to the dashboard, the categories and their progress are read again.
	 */
	protected void onDataReady() {
		loadCategories();
		adapter = createAdapter();
		tiles.setAdapter(adapter);
	}

	protected void openCategory(Category category) {
		FlowEngine.FlowLauncher launcher = FlowEngine.getInstance().newLauncher("catalog", "Main");
		launcher.storeLong(CATEGORY_ID_KEY, category.getId());
		launcher.storeString("type", category.getUnits().isEmpty() ? "" : category.getUnits().get(0).type);
		launcher.start(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadCategories();
		tiles = (GridView) findViewById(R.id.category_tiles);
		adapter = createAdapter();
		tiles.setAdapter(adapter);
		tiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openCategory((Category) adapter.getItem(position));
			}
		});
		if (!isDashboardEnabled() && !categories.isEmpty()) {
			openCategory(categories.get(0));
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		onDataReady();
	}
}

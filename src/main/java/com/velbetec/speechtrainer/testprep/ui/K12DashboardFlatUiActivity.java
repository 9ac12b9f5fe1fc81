/*
 * Shows the dashboard as category tiles. loadCategories takes the categories from UnitManager and
 * sorts them by order index. createAdapter builds a CategoryTileAdapter with each category's score
 * and completion percentage from the progress database. onCreate also asks ProgressReportClient to
 * fetch the client's progress, passing it that same database.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.os.Bundle;

import com.velbetec.speechtrainer.testprep.R;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDashboardFlatUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.BaseCategoryAdapter;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.adapters.CategoryTileAdapter;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.testprep.web.progressreport.ProgressReportClient;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class K12DashboardFlatUiActivity extends SpDashboardFlatUiActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.k12_dashboard_layout;
    }

    @Override
    protected BaseCategoryAdapter createAdapter() {
        // The ProgressDatabase comes from checkVersionUpgrade. The categories must already be
        // loaded, because completion percentages are computed for that list.
        ProgressDatabase db = ((K12TrainerApplication)getApplication()).checkVersionUpgrade();
        HashMap<Long, Integer> categoryScores = db.getCategoryScores();
        // Per-category scores and completion percentages feed the tile adapter.
        Map<Long, Float> completionPercents = db.getCompletionPercents(categories);
        return new CategoryTileAdapter(this, categories, false, categoryScores, completionPercents);
    }

    @Override
	protected void loadCategories() {
		categories = UnitManager.getInstance().getCategories();
        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                // Gives ascending order: comparing index 3 with index 7 yields -4, so 3 comes
                // first.
                return lhs.getOrderIndex() - rhs.getOrderIndex();
            }
        });
	}

    @Override
    protected boolean isDashboardEnabled() {
        return TrainerApplication.getSession().isDashboardEnabled();
    }

	/**
	 * Left with an empty body, so no extra work runs when the data is ready.
	 */
	@Override
	protected void onDataReady() {
	}
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        ProgressReportClient.getInstance().fetchClientProgress(null, ((K12TrainerApplication) getApplication()).checkVersionUpgrade());
	}
	
}

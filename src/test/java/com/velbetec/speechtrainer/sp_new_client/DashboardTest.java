/*
 * Opens SP's dashboard the way the Main flow does and checks its category tiles and its buttons.
 * Builder types whose names end in V4 are first removed from the unit builder registry, so the app
 * starts as in SP's process. The Main flow is then launched from a bare activity, and the intent
 * it starts is given to the dashboard. LessonsSupport.dropFlows runs after each test, even a
 * failed one.
 */
package com.velbetec.speechtrainer.sp_new_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDashboardFlatUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.LessonsSupport;
import com.velbetec.speechtrainer.unit.builders.UnitBuilderRegistry;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.flow.FlowEngine;

/** SP's dashboard as the Main flow opens it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@After
	public void dropFlows() throws Exception {
		LessonsSupport.dropFlows();
	}

	@Test
	public void aTileOpensItsCategorysCatalogueWithTheTypeOfItsUnits() throws Exception {
		Field factories = UnitBuilderRegistry.class.getDeclaredField("FACTORIES"); // SP's process: no K12 start registered its builders
		// The registry's map is private and static, so it is reached by reflection, and its V4
		// keys are removed before the app starts.
		factories.setAccessible(true);
		((Map<?, ?>) factories.get(null)).keySet().removeIf(type -> type.toString().endsWith("V4"));
		// The app starts only after the pruning, so its start sees the registry without those
		// types.
		LessonsSupport.startedApp();
		Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
		// Request code 1 starts the flow's first screen for a result, and the bare activity's
		// shadow hands that intent back.
		FlowEngine.getInstance().initiateFlow("Main").launch(splash, 1);
		Intent flow = shadowOf(splash).getNextStartedActivityForResult().intent;
		SpDashboardFlatUiActivity dashboard = Robolectric.buildActivity(SpDashboardFlatUiActivity.class, flow).setup().get();

		GridView tiles = dashboard.findViewById(R.id.category_tiles);
		assertEquals(2, tiles.getAdapter().getCount()); // not Test prep, whose units only K12 builds
		TextView name = tiles.getAdapter().getView(1, null, tiles).findViewById(R.id.category_name);
		assertEquals("Sounds", name.getText().toString());

		// Position 1, id 2: the second tile, whose category id 2 the catalogue's extra carries on.
		tiles.performItemClick(null, 1, 2);
		Intent catalogue = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryCatalogMaterialUiActivity",
				catalogue.getComponent().getClassName());
		assertEquals(2L, catalogue.getLongExtra(SpUiActivityBase.CATEGORY_ID_KEY, -1));
		assertEquals("Pronounciation", catalogue.getStringExtra("type"));

		// its buttons open the user's profile and the sounds
		dashboard.findViewById(R.id.profile_button).performClick();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.userprofile.SpUserProfileUiActivity",
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		dashboard.findViewById(R.id.sounds_button).performClick();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpSoundsSelectionUiActivity",
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}
}

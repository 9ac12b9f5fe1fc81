package com.velbetec.speechtrainer.lessons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryCatalogMaterialUiActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.flow.FlowEngine;
import stubserver.StubServer;

/** SP's lessons on the bundled units: a category's units, the unit menu, the unit preview, the translation language. */
@RunWith(RobolectricTestRunner.class)
public class LessonScreensTest {

	private static final String UNIT = "com.velbetec.speechtrainer.sp.KEY_UNIT_ID";
	private static final String CATEGORY = "com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID";
	private static final String SP = "com.velbetec.speechtrainer.sp_new_client.ui.";

	private static StubServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = StubServer.start(0, new File("src/main/assets/units/units2.zip"), new File("stubs/stubserver/units.zip"),
				new File("stubs/stubserver/shop"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** What Android does before a screen opens: the start has installed its units, the download service is bound. */
	@Before
	public void started() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000);
			}
		}
		TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.bindDownloaderService();
		Robolectric.setupContentProvider(PicassoProvider.class);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The intent with which the Main flow goes on from the stage (null: its next stage) for the unit of the category. */
	private static Intent flow(String from, String to, long unitId, long categoryId) {
		Intent at = new Intent().putExtra("org.tankus.flowengine.FLOW_ID", "Main")
				.putExtra("org.tankus.flowengine.STAGE_ID", from).putExtra(UNIT, unitId).putExtra(CATEGORY, categoryId);
		Activity screen = Robolectric.buildActivity(Activity.class, at).setup().get();
		(to == null ? FlowEngine.getInstance().newLauncher() : FlowEngine.getInstance().newLauncher(to)).start(screen);
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String started(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void catalogueOpensAFreeUnitSendsOneToBuyToTheShopAndShowsTheCategorysBanner() throws Exception {
		TrainerApplication.setBannerMetadata(BannerListMetadata.fromString(new String(Files.readAllBytes(
				new File("stubs/stubserver/shop/Shop/banners.json").toPath()), "UTF-8")));
		SpCategoryCatalogMaterialUiActivity catalog = Robolectric.buildActivity(SpCategoryCatalogMaterialUiActivity.class,
				flow("dashboard", null, -1, 1)).setup().get();
		idle();
		assertEquals("Everyday English", ((TextView) catalog.findViewById(R.id.category_name)).getText().toString());
		assertEquals(View.VISIBLE, catalog.findViewById(R.id.banner).getVisibility());
		assertEquals("Everyday English: all levels", ((TextView) catalog.findViewById(R.id.banner_category_name)).getText().toString());

		ListView units = catalog.findViewById(R.id.units_list);
		shadowOf(units).populateItems();
		assertEquals(5, units.getChildCount());
		assertEquals("1.At the cafe", ((TextView) units.getChildAt(0).findViewById(R.id.unit_name)).getText().toString());
		assertEquals(View.VISIBLE, units.getChildAt(0).findViewById(R.id.free_badge).getVisibility());
		assertEquals(View.VISIBLE, units.getChildAt(3).findViewById(R.id.unit_lock_icon).getVisibility());

		// a free unit opens its preview, with its unit and category; one beyond the free ones goes to the shop
		units.getChildAt(0).performClick();
		Intent preview = shadowOf(catalog).getNextStartedActivity();
		assertEquals(SP + "SpUnitPreviewMaterialUiActivity", preview.getComponent().getClassName());
		assertEquals(1001, preview.getLongExtra(UNIT, -1));
		assertEquals(1, preview.getLongExtra(CATEGORY, -1));
		units.getChildAt(3).performClick();
		assertEquals(SP + "SpShopMaterialUiActivity", started(catalog));

		// tapped again and again, a unit to buy tells why it is locked
		units.getChildAt(3).performClick();
		units.getChildAt(3).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(catalog.getString(R.string.locked_unit_needs_purchase), shadowOf(dialog).getMessage().toString());
	}
}

/*
 * Robolectric tests drive the shop screens against a StubServer that serves the files under
 * stubs/stubserver/shop and whose base URL is written into the server config property before each
 * test. One test reaches the shop through the "shop" flow, which fetches banners and plans itself.
 * The others seed the application with the same served JSON and open a shop screen directly. Each
 * checks the rendered rows, prices, enabled states or ad slot; where it buys, it taps, accepts the
 * confirmation dialog and checks that the toast reports an uncompleted purchase and that unit 1 is
 * not among the completed units.
 */
package com.velbetec.speechtrainer.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.PicassoProvider;
import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;
import com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryBuyActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpShopMaterialUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpShopMaterialUiActivityBU;
import com.velbetec.speechtrainer.sp_new_client.ui.SpShopUiActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.flow.FlowEngine;
import sdk.core.server.config.ServerConfig;
import stubserver.StubServer;

/** SP's shop: plans and banners from the server, buying through the billing stand-in, which never pays. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * One server backs every test in the class; it is started in serve and stopped in stop.
	 */
	private static StubServer server;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, so tests read the address from getBaseUrl
		// rather than a fixed URL.
		server = StubServer.start(0, new File("stubs/stubserver/shop"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Before
	public void started() throws Exception {
		// The property is JVM-wide and the sign-in tests write their own server's URL into it, so
		// it is set again before every test here.
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		// Each AppInitializer thread still running is given up to 10 seconds; join returns as soon
		// as the thread ends, and a thread still running after that does not fail the test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000); // the start installs the bundled units
			}
		}
		Robolectric.setupContentProvider(PicassoProvider.class); // as Android does from the manifest
	}

	/**
	 * Polls at most 1000 times; each round advances the paused main looper by 50 ms of virtual
	 * time so posted results run, and sleeps 10 ms of real time so background threads can post
	 * them. The final assert makes a condition never met fail with "timed out" instead of passing
	 * silently.
	 */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Returns a served file as UTF-8 text, e.g. served("plans.json"), so a test seeds the app with
	 * exactly what the server would answer.
	 */
	private static String served(String name) throws Exception {
		return new String(Files.readAllBytes(new File("stubs/stubserver/shop/Shop/" + name).toPath()), "UTF-8");
	}

	/**
	 * Checks the latest alert dialog is the purchase confirmation before accepting it, then drains
	 * the main looper so the purchase result (toast, list state) is posted before the caller
	 * asserts.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm purchase", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theShopFlowListsThePlansOfTheServerAndAnUnpaidPurchaseBuysNothing() throws Exception {
		// Robolectric only records the intent the flow starts from this bare activity, so the shop
		// activity is built from that recorded intent by hand.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		FlowEngine.getInstance().initiateFlow("shop").start(from);
		Intent shopIntent = shadowOf(from).getNextStartedActivity();
		SpShopMaterialUiActivity shop = Robolectric.buildActivity(SpShopMaterialUiActivity.class, shopIntent).setup().get();
		// The adapter is set only after the banner and plan requests return on background threads,
		// hence the wait.
		until(() -> shop.findViewById(R.id.products_list) != null
				&& ((ListView) shop.findViewById(R.id.products_list)).getAdapter() != null);

		// banners then plans came from the server and are kept for the next start
		assertTrue(TrainerApplication.getAppSettings().getString(UserDataKey.BANNER_LIST_METADATA).contains("Everyday English: all levels"));
		// The served plan list holds two plans.
		assertEquals(2, PurchasePlan.fromString(TrainerApplication.getAppSettings().getString(UserDataKey.PURCHASE_PLANS)).getPlans().size());
		assertEquals(1, TrainerApplication.getBannerMetadata().getBannerForCategoryId(1L).getPlanId());
		assertNotNull(TrainerApplication.getApplicationHelper().getStoreProducts()); // the store was asked for the plans
		ListView list = shop.findViewById(R.id.products_list);
		// A null convertView makes the adapter build row 0 fresh, as the list would on first
		// layout.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Everyday English", ((TextView) row.findViewById(R.id.plan_title)).getText().toString());
		// The row shows price and currency on two lines.
		assertEquals("4.99\nUSD", ((TextView) row.findViewById(R.id.plan_price)).getText().toString());

		row.performClick();
		confirm();
		assertEquals(shop.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		// The unpaid purchase leaves unit 1 out of the completed units and row 0 still enabled, so
		// it can be tried again.
		assertFalse(TrainerApplication.getSession().getCompletedUnits().contains(1L));
		assertTrue(list.getAdapter().isEnabled(0));
	}

	@Test
	public void buyingACategoryAnsweredUnpaidLeavesItLocked() throws Exception {
		// This screen is opened without the shop flow, so nothing else would load the plans it
		// prices from.
		TrainerApplication.setPurchasePlan(PurchasePlan.fromString(served("plans.json")));
		// The extras name category 1 and ask for the extended info, which fills the description
		// checked below.
		Intent intent = new Intent().putExtra("com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY", 1L)
				.putExtra("com.velbetec.speechtrainer.sp.CATEGORY_EXTENDED_INFO", true);
		SpCategoryBuyActivity buy = Robolectric.buildActivity(SpCategoryBuyActivity.class, intent).setup().get();

		assertEquals("Get: Everyday English", ((TextView) buy.findViewById(R.id.category_title)).getText().toString());
		assertEquals("4.99\nUSD", ((TextView) buy.findViewById(R.id.buy_button)).getText().toString());
		assertTrue(((TextView) buy.findViewById(R.id.category_description)).getText().toString().startsWith("Beginner to Elementary\n"));

		buy.findViewById(R.id.buy_button).performClick();
		confirm();
		assertEquals(buy.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertFalse(TrainerApplication.getSession().getCompletedUnits().contains(1L));
		// After the failed purchase the screen stays open and the buy button stays enabled.
		assertFalse(buy.isFinishing());
		assertTrue(buy.findViewById(R.id.buy_button).isEnabled());
	}

	@Test
	public void theCatalogueShopSellsOnlyWhatIsNotBoughtAndShowsTheBannerAdOnlyWhereAdsAreAllowed() throws Exception {
		TrainerApplication.setPurchasePlan(PurchasePlan.fromString(served("plans.json")));
		// a device with Play Services, and the state a licence holding Everyday English leaves
		java.lang.reflect.Field services = TrainerApplication.class.getDeclaredField("playServicesAvailable");
		services.setAccessible(true);
		services.set(null, true);
		// This call passes false as its fourth argument and the trial call below passes true; that
		// difference alone moves the ad container from empty to holding an AdView. The last array
		// holds 1, the id of the category shown as purchased.
		TrainerApplication.getSession().saveProgress("licence", Long.MAX_VALUE, new long[0], false, new long[]{1}, null);
		SpShopUiActivity shop = Robolectric.buildActivity(SpShopUiActivity.class).setup().get();
		ListView list = shop.findViewById(R.id.products_list);
		until(() -> list.getAdapter() != null);

		assertFalse(list.getAdapter().isEnabled(0));
		View bought = list.getAdapter().getView(0, null, list);
		assertEquals("Purchased", ((TextView) bought.findViewById(R.id.category_additional_info)).getText().toString());
		assertTrue(list.getAdapter().isEnabled(1));
		View sounds = list.getAdapter().getView(1, null, list);
		assertEquals("Sounds", ((TextView) sounds.findViewById(R.id.category_name)).getText().toString());
		assertEquals("2.99\nUSD", ((TextView) sounds.findViewById(R.id.buy_button)).getText().toString());
		assertEquals(0, ((ViewGroup) shop.findViewById(R.id.ad_container)).getChildCount()); // no ads but in a trial

		// a trial: the ad slot holds the ad view, which shows none
		TrainerApplication.getSession().saveProgress("trial", Long.MAX_VALUE, new long[0], true, new long[0], null);
		// A new activity is built so its setup reads the trial session; the slot of the first one
		// is not rechecked.
		shop = Robolectric.buildActivity(SpShopUiActivity.class).setup().get();
		ViewGroup slot = shop.findViewById(R.id.ad_container);
		assertEquals(1, slot.getChildCount());
		assertTrue(slot.getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, slot.getChildAt(0).getVisibility());
		services.set(null, false);
	}

	@Test
	public void theBannerShopOpensABannersCategoryOverItsListAndClosesIt() throws Exception {
		TrainerApplication.setPurchasePlan(PurchasePlan.fromString(served("plans.json")));
		TrainerApplication.setBannerMetadata(BannerListMetadata.fromString(served("banners.json")));
		// The controller is kept so the same activity can be recreated later, as a rotation would.
		ActivityController<SpShopMaterialUiActivityBU> controller = Robolectric.buildActivity(SpShopMaterialUiActivityBU.class).setup();
		SpShopMaterialUiActivityBU shop = controller.get();
		ListView list = shop.findViewById(R.id.products_list);
		assertEquals(2, list.getAdapter().getCount());
		View sounds = list.getAdapter().getView(1, null, list);
		assertEquals("Sounds: every sound", ((TextView) sounds.findViewById(R.id.banner_category_name)).getText().toString());

		// Clicking banner 0 opens its category over the list; idling runs what the click posted
		// before the views are looked up.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Everyday English", ((TextView) shop.findViewById(R.id.category_name)).getText().toString());
		// Unlike the other shop screens, this one puts price and currency on a single line.
		assertEquals("4.99 USD", ((TextView) shop.findViewById(R.id.buy_button)).getText().toString());
		shop.findViewById(R.id.close_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing removes the category views from the hierarchy, so the lookup finds nothing.
		assertNull(shop.findViewById(R.id.category_name));

		// a turn of the device, in a session open a day yet: the screen and the category shown come back
		shadowOf(list).performItemClick(0);
		// 86400000 ms is 24 hours; the expiry is written after the banner click and before
		// recreate, so the recreated screen sees an open session.
		TrainerApplication.getAppSettings().putLong(UserDataKey.SESSION_EXPIRATION_MILLIS, System.currentTimeMillis() + 86400000L);
		// recreate yields a new activity instance, so shop is reassigned before the lookups.
		shop = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Everyday English", ((TextView) shop.findViewById(R.id.category_name)).getText().toString());
	}
}

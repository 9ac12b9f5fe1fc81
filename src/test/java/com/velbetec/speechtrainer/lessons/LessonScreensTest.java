/*
 * Exercises the lesson screens (category catalogue, banner catalogue, unit menu, unit preview and
 * translation language list) against a local server serving the bundled units, further units and
 * the shop's files. Before each test, started waits for the app's initializer threads and binds
 * the download service. Each test then builds a screen from an intent that flow gets from the Main
 * flow, clicks its views and reads the intents it starts. idle runs only the main thread's due
 * work, while until also advances its clock and gives background threads real time. One test stops
 * the server and restarts it in finally, so the tests after it still have one.
 */
package com.velbetec.speechtrainer.lessons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.PicassoProvider;
import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryCatalogMaterialUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryCatalogMaterialUiActivityBU;
import com.velbetec.speechtrainer.sp_new_client.ui.SpLanguageSelectionUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitPreviewMaterialUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.SpUnitMenuUiActivity;
import com.velbetec.speechtrainer.unit.UnitManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.flow.FlowEngine;
import stubserver.StubServer;

/** SP's lessons on the bundled units: a category's units, the unit menu, the unit preview, the translation language. */
@RunWith(RobolectricTestRunner.class)
public class LessonScreensTest {

	/**
	 * Extra keys the screens read; here they are key names, unlike the ids of the same names in
	 * DialogSupport.
	 */
	private static final String UNIT = "com.velbetec.speechtrainer.sp.KEY_UNIT_ID";
	private static final String CATEGORY = "com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID";
	/**
	 * Package prefix for comparing started screens by class name.
	 */
	private static final String SP = "com.velbetec.speechtrainer.sp_new_client.ui.";

	private static StubServer server;

	@BeforeClass
	public static void serve() throws Exception {
		// Serves the bundled units, the further units and the shop's files, with the banners read
		// from the shop folder.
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
		// Each AppInitializer thread is joined for at most 10 seconds, so a slow start does not
		// block the test forever.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000);
			}
		}
		TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		// Robolectric connects bindService only to bindings registered like this, so the service's
		// binder is supplied before the application binds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.bindDownloaderService();
		// Picasso takes its context from this provider, as Android would create it at start.
		Robolectric.setupContentProvider(PicassoProvider.class);
		idle();
	}

	/**
	 * Runs only work already due, without moving the looper's clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * At most 300 rounds of 50 ms looper time and 10 ms real sleep, about 15 seconds of looper
	 * time; the final check lets a condition met on the last round pass.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The intent with which the Main flow goes on from the stage (null: its next stage) for the unit of the category. */
	private static Intent flow(String from, String to, long unitId, long categoryId) {
		// The bare activity poses as the flow's stage, carrying the unit and category, so the
		// launcher can find the stage that follows it; the catalogue tests pass -1 as the unit.
		Intent at = new Intent().putExtra("org.tankus.flowengine.FLOW_ID", "Main")
				.putExtra("org.tankus.flowengine.STAGE_ID", from).putExtra(UNIT, unitId).putExtra(CATEGORY, categoryId);
		Activity screen = Robolectric.buildActivity(Activity.class, at).setup().get();
		(to == null ? FlowEngine.getInstance().newLauncher() : FlowEngine.getInstance().newLauncher(to)).start(screen);
		// Starting from the screen only records the intent, which is returned for the next screen
		// to be built with.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String started(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Null when nothing was started, so a test can assert that a click opened nothing.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void catalogueOpensAFreeUnitSendsOneToBuyToTheShopAndShowsTheCategorysBanner() throws Exception {
		// Set before the catalogue is built, so its first look finds the banner.
		serveBanners();
		SpCategoryCatalogMaterialUiActivity catalog = Robolectric.buildActivity(SpCategoryCatalogMaterialUiActivity.class,
				flow("dashboard", null, -1, 1)).setup().get();
		idle();
		assertEquals("Everyday English", ((TextView) catalog.findViewById(R.id.category_name)).getText().toString());
		assertEquals(View.VISIBLE, catalog.findViewById(R.id.banner).getVisibility());
		assertEquals("Everyday English: all levels", ((TextView) catalog.findViewById(R.id.banner_category_name)).getText().toString());

		ListView units = catalog.findViewById(R.id.units_list);
		shadowOf(units).populateItems();
		// Category 1 lists five units, each name prefixed with its position.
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
		// The fourth unit is locked, so the click opens the shop instead of a preview.
		units.getChildAt(3).performClick();
		assertEquals(SP + "SpShopMaterialUiActivity", started(catalog));

		// tapped again and again, a unit to buy tells why it is locked
		units.getChildAt(3).performClick();
		units.getChildAt(3).performClick();
		// The repeated taps leave an alert explaining the lock.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(catalog.getString(R.string.locked_unit_needs_purchase), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aCatalogueLooksForItsBannerOnlyWhileItIsShown() throws Exception {
		// Null stands for banners not yet fetched, so the first look finds none.
		TrainerApplication.setBannerMetadata(null); // not yet served
		ActivityController<SpCategoryCatalogMaterialUiActivity> controller = Robolectric.buildActivity(
				SpCategoryCatalogMaterialUiActivity.class, flow("dashboard", null, -1, 1)).setup();
		idle();
		// Paused before the banners arrive, so two seconds of looper time leave the banner hidden;
		// after resume one second is enough to show it.
		controller.pause();
		serveBanners();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, controller.get().findViewById(R.id.banner).getVisibility());

		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.banner).getVisibility());
	}

	@Test
	public void theBannerCataloguesCategoryOpensFromItsBannerAndCloses() throws Exception {
		serveBanners();
		SpCategoryCatalogMaterialUiActivityBU catalog = Robolectric.buildActivity(SpCategoryCatalogMaterialUiActivityBU.class,
				flow("dashboard", null, -1, 1)).setup().get();
		idle();
		catalog.findViewById(R.id.banner).performClick();
		idle();
		assertNotNull(catalog.findViewById(R.id.close_button));
		catalog.findViewById(R.id.close_button).performClick();
		idle();
		// Closing removes the close button from the view tree, so the lookup returns null.
		assertNull(catalog.findViewById(R.id.close_button));
	}

	/** The banners the shop's server serves, as the start fetches them. */
	private static void serveBanners() throws Exception {
		// Reads the shop's banners file as UTF-8.
		TrainerApplication.setBannerMetadata(BannerListMetadata.fromString(new String(Files.readAllBytes(
				new File("stubs/stubserver/shop/Shop/banners.json").toPath()), "UTF-8")));
	}

	/** Signed in, the user's languages are known and a built unit's strings come with it. */
	private static void signIn() throws Exception {
		SyncClient lms = TrainerApplication.getLmsConnection();
		// Only the tests that need the user's languages or a download sign in.
		assertTrue(lms.registerNewUser("ann@example.com", "secret").succeeded);
		assertTrue(lms.fetchSession("ann@example.com", "secret", null).completed);
	}

	/**
	 * Deletes depth first, since a directory must be empty before it can be deleted; listFiles
	 * gives null for a plain file, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	@Test
	public void unitMenuOpensItsOpenTilesAndTheQuizAndOpensTheNextDialogOnceTheOneBeforeIsSpoken() throws Exception {
		SpUnitMenuUiActivity menu = Robolectric.buildActivity(SpUnitMenuUiActivity.class,
				flow("unitPreview", null, 1001, 1)).setup().get();
		TableLayout tiles = menu.findViewById(R.id.unit_tiles);
		// Tiles are found by their position as a string tag; tag "0" leads back to the preview.
		Button first = (Button) tiles.findViewWithTag("1");
		Button second = (Button) tiles.findViewWithTag("2");
		assertEquals("At the cafe", ((TextView) menu.findViewById(R.id.unit_name)).getText().toString());
		assertEquals(View.GONE, tiles.findViewWithTag("3").getVisibility()); // the unit has two dialogs
		assertFalse(second.isEnabled());

		// A disabled tile starts nothing, so started returns null.
		second.performClick();
		assertNull(started(menu));
		first.performClick();
		Intent dialog = shadowOf(menu).getNextStartedActivity();
		assertEquals(SP + "SpUnitDialogUiActivity", dialog.getComponent().getClassName());
		// The first tile opens dialog 1 of 2, on branch 1.
		assertEquals(1, dialog.getIntExtra("com.velbetec.speechtrainer.sp.KEY_BRANCH", -1));
		assertEquals("Dialog 1/2", dialog.getStringExtra("com.velbetec.speechtrainer.sp.KEY_TITLE"));
		tiles.findViewWithTag("0").performClick();
		assertEquals(SP + "SpUnitPreviewMaterialUiActivity", started(menu));
		menu.findViewById(R.id.quiz_info).performClick();
		Intent quiz = shadowOf(menu).getNextStartedActivity();
		assertEquals(SP + "SpQuizIntroUiActivity", quiz.getComponent().getClassName());
		assertEquals("Quiz", quiz.getStringExtra("com.velbetec.speechtrainer.sp.KEY_TITLE"));

		// a sync brings back the first dialog, spoken with three stars
		TrainerApplication.getProgressTracker().applySync(new Persister().read(SyncResult.class,
				"<SyncResult timestamp='2'><Report time='1'>speaking,1001,1,1000,1,3,2</Report></SyncResult>"));
		// Called directly because the sync was applied by hand; the menu then enables the next
		// tile and draws the first at level 3.
		menu.onSyncFinished(true);
		assertTrue(second.isEnabled());
		assertEquals(3, first.getBackground().getLevel());
	}

	@Test
	public void previewDownloadsItsUnitRevealingThePictureThenPlaysItWithSubtitlesAndGoesOnToTheUnitMenu() throws Exception {
		signIn();
		// With the unit's folder gone the preview has to download it.
		delete(new File(UnitManager.getUnitsDirectory(), "1001")); // not on the device
		SpUnitPreviewMaterialUiActivity preview = Robolectric.buildActivity(SpUnitPreviewMaterialUiActivity.class,
				flow("catalog", null, 1001, 1)).setup().get();
		TextView percent = preview.findViewById(R.id.unit_download_progress_text);
		VideoView video = preview.findViewById(R.id.video_view);
		// The percentage shows during the download and the video once the unit is on the device.
		until(() -> percent.getText().toString().endsWith("%"));
		until(() -> video.getVisibility() == View.VISIBLE);
		assertEquals("100%", percent.getText().toString());
		assertTrue(UnitManager.getInstance().getUnit(1001).isDownloaded());
		until(() -> UnitStrings.getCurrent().getString(1001, 1) != null);

		DataSource clip = DataSource.toDataSource("clip");
		// A 4000 ms clip lets prepare succeed; the video's listeners are then called by hand with
		// this player.
		ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(4000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("clip");
		player.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		// Once the video is prepared, the first sentence appears as a subtitle.
		assertEquals("Hello! What would you like?", ((TextView) preview.findViewById(R.id.server_sentence)).getText().toString());

		shadowOf(video).getOnCompletionListener().onCompletion(player);
		// The menu is started only after a second of looper time following completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(SP + "unit_menu.SpUnitMenuUiActivity", started(preview));
		assertTrue(preview.isFinishing());
	}

	@Test
	public void previewTellsOfAFailedDownloadAndGoesBack() throws Exception {
		delete(new File(UnitManager.getUnitsDirectory(), "1002"));
		// With the unit missing and the server stopped, the download fails.
		server.stop();
		try {
			SpUnitPreviewMaterialUiActivity preview = Robolectric.buildActivity(SpUnitPreviewMaterialUiActivity.class,
					flow("catalog", null, 1002, 1)).setup().get();
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(preview.getString(R.string.unit_download_error_message), shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(preview.isFinishing());
		} finally {
			// The field is reassigned, so stop in AfterClass stops this new server.
			server = StubServer.start(0, new File("src/main/assets/units/units2.zip"), new File("stubs/stubserver/units.zip"),
					new File("stubs/stubserver/shop"));
		}
	}

	@Test
	public void theTranslationLanguageChosenIsTheLanguageTheDialogScriptTranslatesInto() throws Exception {
		signIn();
		// Built from the translate stage reached from the dialog script.
		SpLanguageSelectionUiActivity languages = Robolectric.buildActivity(SpLanguageSelectionUiActivity.class,
				flow("dialogScript", "translate", 1001, 1)).setup().get();
		ListView list = languages.findViewById(R.id.lang_list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount()); // Spanish and no translation
		assertEquals("español", ((TextView) list.getChildAt(0).findViewById(R.id.lang_name)).getText().toString());

		shadowOf(list).performItemClick(0);
		// Choosing the first row stores its language code and closes the list.
		assertEquals("es", TrainerApplication.getAppState().getLanguage());
		assertTrue(languages.isFinishing());

		SpLanguageSelectionUiActivity again = Robolectric.buildActivity(SpLanguageSelectionUiActivity.class,
				flow("dialogScript", "translate", 1001, 1)).setup().get();
		ListView choices = again.findViewById(R.id.lang_list);
		// A reopened list checks the stored language before its rows are populated.
		assertEquals(0, choices.getCheckedItemPosition());
		shadowOf(choices).populateItems();
		// The second row, no translation, clears the stored language to null.
		shadowOf(choices).performItemClick(1);
		assertNull(TrainerApplication.getAppState().getLanguage());
	}
}

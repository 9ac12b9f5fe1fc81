/*
 * Robolectric tests of the lesson screens on the bundled units. Each test begins with a stub
 * server, the application installed through LessonsSupport, a saved session named "k12-session",
 * one-second media and the Picasso provider registered. Each test then opens a screen with an
 * intent carrying the flow id, the stage id and the category, unit, task and element extras. It
 * checks the views, and the intent that the screen's own action starts next, as the shadow records
 * it. Progress reports reach the stub server asynchronously, so the tests poll with until() before
 * reading them.
 */
package com.velbetec.speechtrainer.testprep;

import static com.velbetec.speechtrainer.testprep.LessonsSupport.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.progress.state.UnitState;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12CategoryCatalogUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12DashboardFlatUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12ListenUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12ResourceUiActivity;
import com.velbetec.speechtrainer.testprep.ui.K12UnitMenuUiActivity;
import com.velbetec.speechtrainer.testprep.web.progressreport.ProgressReportClient;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.media.UnitType2;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import app.flow.FlowEngine;
import stubserver.StubServer;

/**
 * K12's lessons on the bundled V4 units: the dashboard, a category's catalogue, the unit menu, the
 * resource and listen screens, each opened with the intent the Main flow gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = K12TrainerApplication.class)
public class K12LessonsTest {

	/**
	 * The package prefix of the lesson screens. Tests compare a started intent's class name with
	 * this prefix plus a simple class name.
	 */
	private static final String K12 = "com.velbetec.speechtrainer.testprep.ui.";
	/**
	 * The extra keys for task and element carry ints. The unit and category keys that follow carry
	 * longs. A screen reading an extra with the other type would get its default.
	 */
	private static final String TASK = "com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID";
	private static final String ELEMENT = "com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID";
	private static final String UNIT = "com.velbetec.speechtrainer.sp.KEY_UNIT_ID";
	private static final String CATEGORY = "com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID";

	private final K12TrainerApplication app = (K12TrainerApplication) RuntimeEnvironment.getApplication();
	private StubServer server;

	/** The placeholder sounds play for a second; the user's LMS session is "k12-session". */
	@Before
	public void startK12() throws Exception {
		// Each test gets its own server. stop() shuts it down afterwards, so no server state
		// carries over between tests.
		server = LessonsSupport.startServer();
		LessonsSupport.startedApp();
		// The session id saved here is the key under which the stub server files this user's
		// progress reports; getProgressReports("k12-session") reads them back.
		TrainerApplication.getSession().saveCredentials("k12-session", "key", "signature");
		// Every media source reports a 1000 ms duration and a 0 ms preparation delay, so the
		// listen screen can play, pause and replay without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.setupContentProvider(PicassoProvider.class); // as Android does from the manifest
	}

	@After
	public void stop() throws Exception {
		// The server stops before the flows are dropped, which ends the test's network work before
		// its flow state is cleared.
		server.stop();
		LessonsSupport.dropFlows();
	}

	/** The intent of the Main flow's stage for the unit, task and element. */
	private static Intent stage(String stage, long categoryId, long unitId, int taskId, int elementId) {
		// Task and element stay ints and category and unit stay longs; the ids are boxed to match
		// what putExtra receives. A value of -1 means none, as the catalogue and unit menu callers
		// pass it.
		return new Intent().putExtra("org.tankus.flowengine.FLOW_ID", "Main")
				.putExtra("org.tankus.flowengine.STAGE_ID", stage)
				.putExtra(CATEGORY, categoryId).putExtra(UNIT, unitId)
				.putExtra(TASK, taskId).putExtra(ELEMENT, elementId);
	}

	/**
	 * setup() takes the activity through create, start, postCreate and resume, so the returned
	 * screen has built its views and run its resume logic.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void dashboardShowsTheScoresPulledFromTheServerAndOpensACategory() throws Exception {
		// another device reported a quiz of unit 2001
		ProgressReportClient.getInstance().reportTask(3L, 2001L, 1, ActivityType.listen, UnitType2.quiz, 30.0, 80f,
				2, 2, null, null, null, null);
		// The report goes to the server asynchronously. Waiting for exactly one report ensures the
		// dashboard below has something to pull.
		until(() -> server.getProgressReports("k12-session").size() == 1);

		// A bare activity lets the flow engine launch the Main flow. The intent it starts for
		// result is read back from the shadow and reused for every dashboard visit.
		Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
		FlowEngine.getInstance().initiateFlow("Main").launch(splash, 1);
		Intent main = shadowOf(splash).getNextStartedActivityForResult().intent;
		open(K12DashboardFlatUiActivity.class, main);
		// The first visit pulls the scores into the local progress database. Waiting until
		// category 3's map holds unit 2001 means the pull has finished.
		until(() -> app.getProgressDatabase().getProgressMap(3).containsKey(2001L));

		// the next visit shows them: 80% and one unit of four done
		K12DashboardFlatUiActivity dashboard = open(K12DashboardFlatUiActivity.class, main);
		GridView tiles = dashboard.findViewById(R.id.category_tiles);
		// Tile position 2 is category 3: the click below passes id 3, and the catalogue it opens
		// gets category 3.
		View tile = tiles.getAdapter().getView(2, null, tiles);
		assertEquals("Test prep", ((TextView) tile.findViewById(R.id.category_name)).getText().toString());
		assertEquals("80%", ((TextView) tile.findViewById(R.id.category_score)).getText().toString());
		// Weight 25 is one finished unit out of four: 1 / 4 × 100 = 25.
		assertEquals(25f, ((LinearLayout.LayoutParams) tile.findViewById(R.id.bottom_line_done).getLayoutParams()).weight, 0);
		// The done mark stays hidden while any unit of the category is unfinished.
		assertEquals(View.GONE, tile.findViewById(R.id.category_done).getVisibility());

		// Position 2 and id 3 both go into the click; the catalogue intent gets category 3 and
		// type "ListenV4".
		tiles.performItemClick(tile, 2, 3);
		Intent catalogue = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(K12 + "K12CategoryCatalogUiActivity", catalogue.getComponent().getClassName());
		assertEquals(3L, catalogue.getLongExtra(CATEGORY, -1));
		assertEquals("ListenV4", catalogue.getStringExtra("type"));
		dashboard.findViewById(R.id.profile_button).performClick();
		assertEquals(K12 + "K12UserProfileUiActivity", shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		// with the server gone the scores stay
		server.stop();
		// The server is down, yet the reopened dashboard still shows 80%, so the score comes from
		// the local database.
		dashboard = open(K12DashboardFlatUiActivity.class, main);
		tiles = dashboard.findViewById(R.id.category_tiles);
		tile = tiles.getAdapter().getView(2, null, tiles);
		assertEquals("80%", ((TextView) tile.findViewById(R.id.category_score)).getText().toString());
	}

	/**
	 * Opens the catalogue stage for a category with type "ListenV4". The unit key is removed
	 * outright, so the intent carries no unit id at all rather than -1. LessonsSupport.idle() then
	 * runs before the screen is returned.
	 */
	private K12CategoryCatalogUiActivity catalogue(long categoryId) {
		Intent intent = stage("catalog", categoryId, -1, -1, -1).putExtra("type", "ListenV4");
		intent.removeExtra(UNIT);
		K12CategoryCatalogUiActivity catalogue = open(K12CategoryCatalogUiActivity.class, intent);
		LessonsSupport.idle();
		return catalogue;
	}

	/**
	 * Builds a fresh row from the adapter with no convertView. Because clicking the row itself
	 * navigates, the adapter attaches the click handling to each row view rather than relying on
	 * the ListView's item click.
	 */
	private static View row(Activity catalogue, int position) {
		ListView units = catalogue.findViewById(R.id.unit_list);
		return units.getAdapter().getView(position, null, units);
	}

	@Test
	public void catalogueOpensDownloadsAndOffersToBuyItsUnitsAndLeadsToTheShopAndBack() throws Exception {
		K12CategoryCatalogUiActivity catalogue = catalogue(3);
		ListView header = catalogue.findViewById(R.id.unit_header);
		View category = header.getAdapter().getView(0, null, header);
		assertEquals("Test prep", ((TextView) category.findViewById(R.id.category_name)).getText().toString());
		// levels 2 to 4: the gauge points at 3
		assertEquals(3, ((ImageView) category.findViewById(R.id.category_difficulty_gauge_arrow)).getDrawable().getLevel());
		assertEquals("Pronunciation", ((TextView) catalogue.findViewById(R.id.title)).getText().toString());
		assertEquals(4, ((ListView) catalogue.findViewById(R.id.unit_list)).getAdapter().getCount());

		// Row 0 is unit 2001. The unit menu is started for result and receives both the unit and
		// the category.
		row(catalogue, 0).performClick();
		ShadowActivity.IntentForResult menu = shadowOf(catalogue).getNextStartedActivityForResult();
		assertEquals(K12 + "K12UnitMenuUiActivity", menu.intent.getComponent().getClassName());
		assertEquals(2001L, menu.intent.getLongExtra(UNIT, -1));
		assertEquals(3L, menu.intent.getLongExtra(CATEGORY, -1));

		// a unit that is not on the device downloads from the server
		for (File file : new File(UnitManager.getInstance().getUnit(2004).getBasePath()).listFiles()) {
			file.delete();
		}
		row(catalogue, 3).performClick();
		// Both conditions are needed: the unit is downloaded, and no download of it is still
		// running.
		until(() -> UnitManager.getInstance().getUnit(2004).isDownloaded() && !UnitManager.getInstance().isDownloading(2004));

		// The shop handler is called with a null view, so it must not use its argument.
		catalogue.onShopClicked(null);
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpShopMaterialUiActivity",
				shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
		// Back does not just close: it starts the dashboard and finishes the catalogue, as the
		// next two assertions check.
		catalogue.onBackPressed();
		assertEquals(K12 + "K12DashboardFlatUiActivity", shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
		assertTrue(catalogue.isFinishing());

		// a unit that is neither free nor bought goes to the purchase of its category
		catalogue = catalogue(1);
		row(catalogue, 3).performClick();
		Intent buy = shadowOf(catalogue).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryBuyActivity", buy.getComponent().getClassName());
		// The category arrives as a Serializable Long. Comparing it with 1L as objects checks both
		// the type and the value.
		assertEquals(1L, buy.getSerializableExtra("com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY"));
	}

	@Test
	public void theCatalogueOfACategoryWhoseUnitsAreAllDoneListsThem() {
		// Marks every unit of category 3 finished. The catalogue must still list all four units
		// rather than dropping the finished ones.
		for (Unit unit : UnitManager.getInstance().getUnits(UnitManager.getInstance().getCategory(3))) {
			TrainerApplication.getProgressTracker().setState(unit, UnitState.FINISHED.getCode());
		}
		K12CategoryCatalogUiActivity catalogue = catalogue(3);
		assertEquals(4, ((ListView) catalogue.findViewById(R.id.unit_list)).getAdapter().getCount());
	}

	@Test
	public void theDashboardThatTheCataloguesBackOpensOpensACategorysCatalogue() {
		K12CategoryCatalogUiActivity catalogue = catalogue(3);
		catalogue.onBackPressed();
		// Opens the dashboard with exactly the intent the catalogue's back started, so the
		// dashboard must work from that intent alone.
		K12DashboardFlatUiActivity dashboard = open(K12DashboardFlatUiActivity.class, shadowOf(catalogue).getNextStartedActivity());
		GridView tiles = dashboard.findViewById(R.id.category_tiles);
		// Tile 0 with id 1 opens category 1, whose catalogue type is "SpeakV3" rather than
		// "ListenV4".
		tiles.performItemClick(tiles.getAdapter().getView(0, null, tiles), 0, 1);
		Intent opened = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(K12 + "K12CategoryCatalogUiActivity", opened.getComponent().getClassName());
		assertEquals(1L, opened.getLongExtra(CATEGORY, -1));
		assertEquals("SpeakV3", opened.getStringExtra("type"));
	}

	@Test
	public void unitMenuLocksATaskUntilItsLockerIsDoneAndStartsTasksAtTheirFirstElement() {
		Intent intent = stage("unitMenu", 3, 2001, -1, -1).putExtra("type", "ListenV4");
		K12UnitMenuUiActivity menu = open(K12UnitMenuUiActivity.class, intent);
		// Tiles are found by tags that are their indexes as strings: "0" is task 1 and "1" is task
		// 2. Task 2 is visible but not clickable while task 1 is unfinished. Tile "2" is invisible
		// because unit 2001 has only two tasks, which is why task 2 is marked last in unit below.
		Button first = menu.findViewById(R.id.unit_tiles).findViewWithTag("0");
		Button second = menu.findViewById(R.id.unit_tiles).findViewWithTag("1");
		assertEquals(View.VISIBLE, second.getVisibility());
		assertFalse(second.isClickable());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.unit_tiles).findViewWithTag("2").getVisibility());

		first.performClick();
		Intent resource = shadowOf(menu).getNextStartedActivity();
		assertEquals(K12 + "K12ResourceUiActivity", resource.getComponent().getClassName());
		// Task and element are 1-based: tile 0 starts task 1 at element 1.
		assertEquals(1, resource.getIntExtra(TASK, -1));
		assertEquals(1, resource.getIntExtra(ELEMENT, -1));
		// The default is true, so this proves the extra was set to false rather than left out.
		assertFalse(resource.getBooleanExtra("last_in_unit", true));

		// task 1 done, task 2 opens: its first element is the image quiz
		app.getProgressDatabase().saveQuizScore(3L, 2001L, 1, ActivityType.listen, 20.0, 50f, 1, 2);
		menu = open(K12UnitMenuUiActivity.class, intent);
		second = menu.findViewById(R.id.unit_tiles).findViewWithTag("1");
		second.performClick();
		Intent quiz = shadowOf(menu).getNextStartedActivity();
		assertEquals(K12 + "K12ListenQuizUiActivity", quiz.getComponent().getClassName());
		assertEquals(2, quiz.getIntExtra(TASK, -1));
		// The default is false here, so this proves that task 2, the unit's last task, sets the
		// flag.
		assertTrue(quiz.getBooleanExtra("last_in_unit", false));

		// back, the catalogue gets its category and type again
		menu.onBackPressed();
		Intent catalogue = shadowOf(menu).getNextStartedActivity();
		assertEquals(K12 + "K12CategoryCatalogUiActivity", catalogue.getComponent().getClassName());
		assertEquals(3L, catalogue.getLongExtra(CATEGORY, -1));
		assertEquals("ListenV4", catalogue.getStringExtra("type"));
	}

	@Test
	public void aDialogUnitsMenuOpensItsDialogAndPreviewStages() {
		// Unit 1002 in category 1 is a dialog unit. Tile "1" opens the shared dialog screen and
		// tile "0" opens the preview.
		K12UnitMenuUiActivity menu = open(K12UnitMenuUiActivity.class, stage("unitMenu", 1, 1002, -1, -1));
		menu.findViewById(R.id.unit_tiles).findViewWithTag("1").performClick();
		Intent dialog = shadowOf(menu).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpUnitDialogUiActivity", dialog.getComponent().getClassName());
		SpUnitDialogUiActivity screen = open(SpUnitDialogUiActivity.class, dialog);
		// Back from the dialog screen starts the K12 unit menu again, not a screen of the shared
		// client.
		screen.onBackPressed();
		assertEquals(K12 + "K12UnitMenuUiActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.unit_tiles).findViewWithTag("0").performClick();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpUnitPreviewMaterialUiActivity",
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/** The unit menu of unit 2001, and the first element of its first task, as its tile starts it. */
	private K12ResourceUiActivity firstElement() {
		// Always uses unit 2001 in category 3. The resource screen is opened with the very intent
		// that tile 0 started.
		K12UnitMenuUiActivity menu = open(K12UnitMenuUiActivity.class, stage("unitMenu", 3, 2001, -1, -1));
		menu.findViewById(R.id.unit_tiles).findViewWithTag("0").performClick();
		return open(K12ResourceUiActivity.class, shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void resourceShowsItsPageAndPictureAndGoesOnToTheTasksNextElement() throws Exception {
		K12ResourceUiActivity resource = firstElement();
		WebView page = resource.findViewById(R.id.web_view);
		// The page is the unit's intro.html, loaded from a path ending in the unit id's directory.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/2001/intro.html"));
		assertEquals(View.VISIBLE, resource.findViewById(R.id.image_resource_layout).getVisibility());

		// Next from element 1 of task 1 starts element 2 of the same task, which is a listen
		// screen.
		resource.onNextClicked(null);
		Intent listen = shadowOf(resource).getNextStartedActivity();
		assertEquals(K12 + "K12ListenUiActivity", listen.getComponent().getClassName());
		assertEquals(2, listen.getIntExtra(ELEMENT, -1));
		assertEquals(1, listen.getIntExtra(TASK, -1));
		// the time on the page is saved as the unit's skill's, and reported
		until(() -> !server.getProgressReports("k12-session").isEmpty());
		assertEquals("listen", server.getProgressReports("k12-session").get(0).get("type"));
		assertTrue(app.getProgressDatabase().getTaskIdsForUnit(2001).containsKey(1));
	}

	@Test
	public void listenPlaysPausesReplaysShowsTheScriptAndSavesTheTimeSpent() throws Exception {
		K12ResourceUiActivity resource = firstElement();
		resource.onNextClicked(null);
		K12ListenUiActivity listen = open(K12ListenUiActivity.class, shadowOf(resource).getNextStartedActivity());
		assertEquals("Listen to Sam", ((TextView) listen.findViewById(R.id.unit_name)).getText().toString());
		assertEquals(View.VISIBLE, listen.findViewById(R.id.quiz_image_view).getVisibility());
		assertTrue(shadowOf((WebView) listen.findViewById(R.id.quiz_drawer_web_view)).getLastLoadedUrl().endsWith("/2001/script.html"));

		Button play = listen.findViewById(R.id.quiz_drawer_play_pause);
		// Each press toggles the background between the pause and play drawables. Replay always
		// leaves it showing pause, meaning playback runs.
		play.performClick();
		assertEquals(R.drawable.quiz_drawer_pause_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.quiz_drawer_play_btn, shadowOf(play.getBackground()).getCreatedFromResId());
		listen.findViewById(R.id.quiz_drawer_replay).performClick();
		assertEquals(R.drawable.quiz_drawer_pause_btn, shadowOf(play.getBackground()).getCreatedFromResId());

		// The script button hides the script's web view.
		listen.findViewById(R.id.quiz_drawer_script).performClick();
		assertEquals(View.INVISIBLE, listen.findViewById(R.id.quiz_drawer_web_view).getVisibility());

		// Next from element 2 starts element 3, the quiz. Two reports then exist: the resource's
		// and the listen screen's, and the second has activity "listen".
		listen.onNextClicked(null);
		Intent quiz = shadowOf(listen).getNextStartedActivity();
		assertEquals(K12 + "K12ListenQuizUiActivity", quiz.getComponent().getClassName());
		assertEquals(3, quiz.getIntExtra(ELEMENT, -1));
		until(() -> server.getProgressReports("k12-session").size() == 2);
		assertEquals("listen", server.getProgressReports("k12-session").get(1).get("activity"));
	}

	/** The unit's first task with the given element in place of its quiz, so the task ends at a listen or resource screen. */
	private static void replaceTheQuizOfTask1(long unitId, String element) throws Exception {
		// Rewrites the unit's task1.xml on disk. (?s) lets . match line breaks, and the greedy .*
		// spans from the first <Quiz to the last </Quiz>, so everything between them becomes the
		// given element. An empty element simply removes the quiz. Reading and writing both use
		// the platform charset, so they stay consistent.
		File task = new File(UnitManager.getInstance().getUnit(unitId).getBasePath(), "task1.xml");
		Files.write(task.toPath(), new String(Files.readAllBytes(task.toPath())).replaceAll("(?s)<Quiz.*</Quiz>", element).getBytes());
	}

	@Test
	public void theLastElementOfATaskGoesOnToTheFirstElementOfTheNextTask() throws Exception {
		// Without its quiz, unit 2001's task 1 ends at the listen screen. Next there skips to task
		// 2, element 1.
		replaceTheQuizOfTask1(2001, "");
		K12ResourceUiActivity resource = firstElement();
		resource.onNextClicked(null);
		K12ListenUiActivity listen = open(K12ListenUiActivity.class, shadowOf(resource).getNextStartedActivity());
		listen.onNextClicked(null);
		Intent quiz = shadowOf(listen).getNextStartedActivity();
		assertEquals(2, quiz.getIntExtra(TASK, -1));
		assertEquals(1, quiz.getIntExtra(ELEMENT, -1));
		assertEquals(K12 + "K12ListenQuizUiActivity", quiz.getComponent().getClassName());

		// In unit 2002, task 1's quiz becomes a second resource page. Next from the second
		// resource moves on to task 2, element 1, the complete-letters screen.
		replaceTheQuizOfTask1(2002, "<Resource html=\"letter.html\"/>");
		K12UnitMenuUiActivity menu = open(K12UnitMenuUiActivity.class, stage("unitMenu", 3, 2002, -1, -1));
		menu.findViewById(R.id.unit_tiles).findViewWithTag("0").performClick();
		resource = open(K12ResourceUiActivity.class, shadowOf(menu).getNextStartedActivity());
		resource.onNextClicked(null);
		resource = open(K12ResourceUiActivity.class, shadowOf(resource).getNextStartedActivity());
		resource.onNextClicked(null);
		Intent letters = shadowOf(resource).getNextStartedActivity();
		assertEquals(K12 + "K12CompleteLettersUiActivity", letters.getComponent().getClassName());
		assertEquals(2, letters.getIntExtra(TASK, -1));
		assertEquals(1, letters.getIntExtra(ELEMENT, -1));
	}
}

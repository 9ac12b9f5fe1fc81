/*
 * Checks unit content under Robolectric: which bundled units and categories install, how replacing
 * the units metadata drops units, how dialog, quiz and task units build from their files, and how
 * a unit and its strings download from the stub server. One stub server serves the whole class,
 * started on a free port before any test and stopped after all; the download test stops it and
 * starts it again on the same port. Before each test K12's unit registration helper is set up and
 * the test waits for any AppInitializer thread, so the bundled units are installed before
 * assertions run.
 */
package com.velbetec.speechtrainer.unit;

import static org.junit.Assert.*;


import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.download.DownloadEventListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.testprep.app.UnitRegistrationHelper;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.unit.builders.QuizUnitLoader;
import com.velbetec.speechtrainer.unit.v4.pojos.ActivityTask;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteLetters;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteWords;
import com.velbetec.speechtrainer.unit.v4.pojos.ListenElement;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import com.velbetec.speechtrainer.unit.v4.pojos.ResourceElement;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UnitContentTest {

	/**
	 * The archive of units the app ships, which the server is also given.
	 */
	private static final File BUNDLED = new File("src/main/assets/units/units2.zip");
	/**
	 * The archive of units the server offers for download, among them 1006.
	 */
	private static final File SERVED = new File("stubs/stubserver/units.zip");

	/**
	 * Static and shared by all tests; the download test replaces it, so stopServer stops the
	 * latest one.
	 */
	private static StubServer server;

	/** The server is up before each test's start, which stores the bundled units with its address. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getBaseUrl.
		server = StubServer.start(0, BUNDLED, SERVED);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The start installs the bundled units on a thread of its own; K12's start registers the builders of
	 * its units with its helper.
	 */
	@Before
	public void awaitStart() throws Exception {
		// Builders are registered before waiting, so the task units of 2001 to 2003 can be built
		// once installed.
		new UnitRegistrationHelper(RuntimeEnvironment.getApplication()).setup(RuntimeEnvironment.getApplication());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				// Waits up to ten seconds per thread and does not fail if the thread is still
				// running.
				thread.join(10000);
			}
		}
	}

	@Test
	public void bundledUnitsLoadIntoTheRepositoryWithTheirCategories() {
		UnitManager manager = UnitManager.getInstance();
		// Category 1 holds five units, 1001 first; "Pronounciation" is the spelling the categories
		// use.
		assertEquals(3, manager.getCategories().size());
		Category lessons = manager.getCategory(1);
		assertEquals("Everyday English", lessons.getName());
		assertEquals(5, manager.getUnits(lessons).size());
		assertEquals(1001, lessons.getUnits().get(0).id);
		assertEquals("Sounds", manager.getCategories("Pronounciation").get(0).getName());
		// 1001 is bundled and installed; 1006 is only listed, so it is not downloaded and has no
		// progress.
		assertTrue(manager.getUnit(1001).isDownloaded());
		assertFalse(manager.getUnit(1006).isDownloaded());
		assertNull(manager.getUnitProgress(1006));
	}

	@Test
	public void aNewUnitsMetadataDropsTheUnitsItLacksWithTheirLinksAndOneThatFailsKeepsTheOldVersion() {
		UnitRepository repository = TrainerApplication.getUnitRepository();
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
		// removeIf would throw on it.
		List<Unit> units = new ArrayList<>(Arrays.asList(repository.getAllUnits()));
		int lessons = repository.countCategoryUnits("1");
		units.removeIf(unit -> unit.id == 1001);
		repository.replaceUnitsMetadata("next", units.toArray(new Unit[0]));
		// Dropping 1001 leaves category 1 with one unit fewer.
		assertEquals(lessons - 1, (int) repository.countCategoryUnits("1"));

		// a unit of a category that the metadata does not list, as pullMetadata reads it
		units.add(new Unit(1001, "Greetings", "", "Dialog", "1", 1, true, 1, "", Collections.singletonList(null)));
		// The null link makes the replace throw, and the version stays "next", so the old metadata
		// is kept.
		assertThrows(NullPointerException.class, () -> repository.replaceUnitsMetadata("later", units.toArray(new Unit[0])));
		assertEquals("next", repository.getMetadataVersion());
	}

	@Test
	public void dialogQuizAndTaskUnitsBuildFromTheirFiles() throws Exception {
		LessonUnit dialog = (LessonUnit) UnitManager.getInstance().getUnitProgress(1001);
		// The dialog tree has two root turns.
		assertEquals(2, dialog.tree.roots.length);
		assertFalse(dialog.isFullDialog());
		assertEquals(3, dialog.getMedia().subtitles.length);
		assertNotNull(dialog.getMedia().media.video);
		// the first turn's sentences come from its subtitle file
		assertEquals(1, dialog.tree.roots[0].sentences[0].stringId);
		assertEquals(3, dialog.tree.roots[0].getUserOptions().size());
		assertFalse(dialog.tree.roots[0].getUserOptions().iterator().next().media.videoOnly); // the model speaker's audio

		QuizStep quiz = (QuizStep) new QuizUnitLoader(UnitManager.getInstance().getUnit(1001)).build(); // as the quiz stage does
		assertEquals(2, quiz.getQuiz().getQuestions().size());
		assertEquals(2, ((LessonUnit) UnitManager.getInstance().getUnitProgress(1004)).vocabulary.getWords().size());

		TaskUnit listen = (TaskUnit) UnitManager.getInstance().getUnitProgress(2001);
		ActivityTask task = listen.getActivityTask(1);
		assertTrue(task.getElement(1) instanceof ResourceElement);
		assertTrue(task.getElement(2) instanceof ListenElement);
		QuizElement quizElement = (QuizElement) task.getElement(3);
		assertNull(task.getElement(4));
		// Looking a question up by its own id returns it, with text id 4.
		assertEquals(4, quizElement.getQuestion(quizElement.getQuestion(0).getId()).getTextId());
		assertTrue(listen.getTasks().getPreActivityTasks().get(1).hasLocker());
		// a quiz ends its task (quiz done goes back to the unit menu): each has a task of its own
		TaskUnit write = (TaskUnit) UnitManager.getInstance().getUnitProgress(2003);
		assertNull(write.getActivityTask(1).getElement(2));
		assertTrue(write.getActivityTask(2).getElement(1) instanceof CompleteLetters);
		CompleteWords words = (CompleteWords) write.getActivityTask(3).getElement(1);
		// init must run before the counts, which report two questions here.
		words.init();
		assertEquals(2, words.getQuestionsNumberInQuiz());
		assertEquals("coffee", words.getTemplates().get(0).getWords().get(2).getCorrectAnswer());
	}

	@Test
	public void aUnitAndItsStringsDownloadFromTheStubServer() throws Exception {
		// One-element arrays let the anonymous listener write values; the latch sits in an array
		// so it can be replaced for the second download.
		final CountDownLatch[] done = {new CountDownLatch(1)};
		final Exception[] failure = new Exception[1];
		final int[] progress = new int[1];
		DownloadEventListener listener = new DownloadEventListener() {
			public void onDownloadProgress(long unitId, int percent) {
				progress[0] = percent;
			}

			public void onDownloadFinished(long unitId) {
				done[0].countDown();
			}

			public void onDownloadFailed(long unitId, Exception error) {
				failure[0] = error;
				done[0].countDown();
			}
		};
		DownloaderService.addListener(listener);
		int port = URI.create(server.getBaseUrl()).getPort();
		// Stopping the server first makes the first download fail with an IOException; the port is
		// kept for the restart.
		server.stop();
		UnitManager.getInstance().download(1006, 1L, null);
		assertTrue(done[0].await(10, TimeUnit.SECONDS));
		assertTrue(failure[0] instanceof IOException);
		// After the failure the unit is no longer marked as downloading, so a second download can
		// start.
		assertFalse(UnitManager.getInstance().isDownloading(1006));

		// The server comes back on the same port, the address the installed units were stored
		// with.
		server = StubServer.start(port, BUNDLED, SERVED);
		failure[0] = null;
		done[0] = new CountDownLatch(1);
		UnitManager.getInstance().download(1006, 1L, null);
		assertTrue(done[0].await(10, TimeUnit.SECONDS));
		DownloaderService.removeListener(listener);
		assertNull(failure[0]);
		// The last progress event reported 100 percent.
		assertEquals(100, progress[0]);
		assertTrue(UnitManager.getInstance().getUnitProgress(1006) instanceof LessonUnit);

		// signed in, the current language's strings come with the unit
		SyncClient lms = TrainerApplication.getLmsConnection();
		assertTrue(lms.registerNewUser("ann@example.com", "secret").succeeded);
		assertTrue(lms.fetchSession("ann@example.com", "secret", null).completed);
		assertTrue(lms.isLoggedIn());
		UnitManager.getInstance().getUnitProgress(2001);
		// Polls every 50 ms, up to 100 tries, for the strings fetched when unit 2001 is built.
		for (int i = 0; i < 100 && UnitStrings.getCurrent().getString(2001, 1) == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("How does Sam go to school?", UnitStrings.getCurrent().getString(2001, 1));
	}
}

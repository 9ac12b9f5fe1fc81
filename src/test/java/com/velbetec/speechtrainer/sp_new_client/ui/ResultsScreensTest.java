/*
 * Exercises SP's results screens on the bundled units, against a stub server that serves them.
 * Each test first starts the app as SP's launcher would: it joins the initializer threads,
 * installs Picasso's provider and runs the splash until it opens the Main flow, which leaves a
 * guest signed in. Screens are then built straight from intents that at() forms for a stage of the
 * Main flow, and next() follows each screen's started intent into the next one. quizDone and
 * saveDialog save results through the app's own review screen and progress tracker, so later
 * screens read them back.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.sp_new_client.splash_screen.SpSplashScreenActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.userprofile.SpUserProfileUiActivity;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.SpUnitMenuUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.UnitFlowConfig;
import com.velbetec.speechtrainer.unit.Answer;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.ScoredSentence;
import com.velbetec.speechtrainer.unit.UnitManager;

import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.flow.FlowEngine;

import lib.common.lms.client.AuthService;
import sdk.core.server.config.ServerConfig;
import stubserver.StubServer;

/**
 * SP's results on the bundled units: the intros, the quiz of unit 1002 (the second level of Everyday
 * English, two questions) with its review, level complete and share, each screen as its flow stage
 * opens it, and the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsScreensTest {

	/**
	 * The extra under which flow stages pass the unit id; at() sets it and the assertions on
	 * started intents read it.
	 */
	static final String UNIT_ID = "com.velbetec.speechtrainer.sp.KEY_UNIT_ID";

	/**
	 * One server for the class, serving the bundled units archive and the stub units.
	 */
	private static StubServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = StubServer.start(0, new File("src/main/assets/units/units2.zip"), new File("stubs/stubserver/units.zip"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void started() throws Exception {
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		// Each source is given a length of 1000 ms and no preparation delay, so players prepare at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the screens' sounds play
		// Joins each initializer thread for at most ten seconds; the test goes on even if one is
		// still running.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000); // the start installs the bundled units
			}
		}
		Robolectric.setupContentProvider(PicassoProvider.class); // as Android does from Picasso's manifest
		// SP's start signs a guest in, then opens the Main flow
		SpSplashScreenActivity splash = Robolectric.buildActivity(SpSplashScreenActivity.class).setup().get();
		// Pumps the main looper in 50 ms steps for at most 300 rounds, 15 seconds of looper time.
		// The short real sleep lets the sign-in's background threads run between rounds.
		for (int i = 0; i < 300 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// Throws if no screen was started in time; otherwise it consumes the Main flow's intent,
		// so the tests start with an empty queue.
		assertEquals("Main", shadowOf(splash).getNextStartedActivity().getStringExtra("org.tankus.flowengine.FLOW_ID"));
	}

	/** The intent of a stage of the Main flow on a unit of the category Everyday English. */
	static Intent at(String stage, long unitId) {
		// Category 1 is Everyday English, as the level and share texts below show; the stage id
		// tells the screen which stage of the flow it stands for.
		return new Intent().putExtra("org.tankus.flowengine.FLOW_ID", "Main").putExtra("org.tankus.flowengine.STAGE_ID", stage)
				.putExtra(UNIT_ID, unitId).putExtra(SpUiActivityBase.CATEGORY_ID_KEY, 1L);
	}

	/** The screen that the activity started, opened with the intent it was given. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the started intent, so a second call on the same activity reads the one after
		// it, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen gets the intent its predecessor started, so the extras pass through as they
		// do in the app.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the answer with the text id among the quiz's answers to its current question. */
	static void answer(SpQuizUiActivity quiz, int textId) {
		// Each answer view carries its Answer as its tag, and the match is on the text id, so the
		// order of the answers on screen does not matter.
		ViewGroup answers = (ViewGroup) quiz.findViewById(R.id.quiz_answers);
		for (int i = 0; i < answers.getChildCount(); i++) {
			if (((Answer) answers.getChildAt(i).getTag()).getTextId() == textId) {
				answers.getChildAt(i).performClick();
				return;
			}
		}
		// Reached only when no answer to the current question has that text id.
		fail("No answer " + textId);
	}

	/** Unit 1002's quiz as its review gets it from the quiz: the review saves the result. */
	static SpQuizReviewUiActivity quizDone(boolean... rightAnswers) {
		// One boolean per question, in order; for example true, false means one of two right,
		// which the review shows as 50%.
		Intent intent = at("quizReview", 1002).putExtra("KEY_CORRECT_ANSWERS_ARRAY", rightAnswers).putExtra("unit_metadata_id", 1002L);
		return Robolectric.buildActivity(SpQuizReviewUiActivity.class, intent).setup().get();
	}

	/** A dialog of a bundled lesson as its exercise saves it: a sentence a turn, with its stars. */
	static void saveDialog(long unitId, int dialog, int... stars) {
		// The unit's progress is cast to a lesson, so unitId must name a lesson unit.
		LessonUnit lesson = (LessonUnit) UnitManager.getInstance().getUnitProgress(unitId);
		PlaybackHolder spoken = new PlaybackHolder(lesson);
		// Every sentence is put on the first root turn with its first user option; only the number
		// of sentences and their stars count here.
		DialogNodeDeviceSide turn = lesson.tree.roots[0];
		for (int score : stars) {
			// One scored sentence per star value: stars 3, 3, 2, 1 give four sentences.
			spoken.getSentences().add(new ScoredSentence(turn, turn.getUserOptions().iterator().next(), score, null, false));
		}
		// The dialog number picks which of the lesson's dialogs the scores are saved under.
		TrainerApplication.getProgressTracker().saveScores(spoken, dialog);
	}

	@Test
	public void theDoubleAnswerIntroHandsItsTileAndUnitToTheDoubleDialog() {
		// The branch extra's key is taken from the default flow config rather than written out
		// here.
		String branch = UnitFlowConfig.Companion.getDefault().branch_extrasKey();
		SpDoubleAnswerIntroUiActivity intro = Robolectric.buildActivity(SpDoubleAnswerIntroUiActivity.class,
				at("doubleAnswerIntro", 1001).putExtra(branch, 8)).setup().get();

		// Next must pass the branch value 8 and unit 1001 on unchanged and mark the dialog as a
		// double one.
		intro.findViewById(R.id.next).performClick();

		Intent dialog = shadowOf(intro).getNextStartedActivity();
		assertEquals(SpUiActivityBase.class.getPackage().getName() + ".SpUnitDialogUiActivity", dialog.getComponent().getClassName());
		assertTrue(dialog.getBooleanExtra("DOUBLE_DIALOG", false));
		assertEquals(8, dialog.getIntExtra(branch, -1));
		assertEquals(1001, dialog.getLongExtra(UNIT_ID, -1));
	}

	@Test
	public void theQuizIsAnsweredThenItsReviewShowsTheScoreSavesItAndPassesTheUnit() {
		ProgressTracker progress = TrainerApplication.getProgressTracker();
		// Before the quiz, category 1 stands at level index 1.
		assertEquals(1, progress.getLevelIndex(UnitManager.getInstance().getCategory(1)));
		SpUnitMenuUiActivity menu = Robolectric.buildActivity(SpUnitMenuUiActivity.class, at("unitMenu", 1002)).setup().get();
		menu.findViewById(R.id.quiz_info).performClick();
		SpQuizIntroUiActivity intro = next(menu, SpQuizIntroUiActivity.class);
		intro.findViewById(R.id.next).performClick();
		SpQuizUiActivity quiz = next(intro, SpQuizUiActivity.class);

		answer(quiz, 21); // the first question's right answer
		answer(quiz, 25); // a wrong one to the second
		// After the last question the quiz finishes itself and starts its review.
		assertTrue(quiz.isFinishing());
		SpQuizReviewUiActivity review = next(quiz, SpQuizReviewUiActivity.class);

		// One right answer of two gives 50%, and the dots follow the questions' order: selected
		// for right, not for wrong.
		assertEquals("50%", text(review, R.id.quiz_score));
		ViewGroup dots = (ViewGroup) review.findViewById(R.id.questions_container);
		assertEquals(2, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		assertFalse(dots.getChildAt(1).isSelected());
		assertEquals(review.getString(R.string.listen_review_can_do_better), text(review, R.id.secondary_review_text));
		QuizResult saved = progress.getQuizResult(UnitManager.getInstance().getUnit(1002));
		assertEquals(1, saved.correctCount);
		assertEquals(2, saved.totalCount);
		// passed: the category's level moves past the unit, the second
		assertEquals(2, progress.getLevelIndex(UnitManager.getInstance().getCategory(1)));
		// Restart reopens the quiz, and Next goes on to level complete.
		review.findViewById(R.id.restart).performClick();
		assertEquals(SpQuizUiActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
		review.findViewById(R.id.next).performClick();
		assertEquals(SpLevelCompleteUiActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSecondTapOnTheLastAnswerOpensTheReviewOnce() {
		SpUnitMenuUiActivity menu = Robolectric.buildActivity(SpUnitMenuUiActivity.class, at("unitMenu", 1002)).setup().get();
		menu.findViewById(R.id.quiz_info).performClick();
		SpQuizIntroUiActivity intro = next(menu, SpQuizIntroUiActivity.class);
		intro.findViewById(R.id.next).performClick();
		SpQuizUiActivity quiz = next(intro, SpQuizUiActivity.class);

		answer(quiz, 21);
		answer(quiz, 25);
		answer(quiz, 25); // tapped twice before the quiz closes
		SpQuizReviewUiActivity review = next(quiz, SpQuizReviewUiActivity.class);
		assertEquals("50%", text(review, R.id.quiz_score));
		// Only one review was started: once next() has taken it, the quiz's queue is empty.
		assertNull(shadowOf(quiz).getNextStartedActivity());
	}

	@Test
	public void theReviewSavesItsQuizOnceThoughItIsShownAgain() {
		Intent intent = at("quizReview", 1002).putExtra("KEY_CORRECT_ANSWERS_ARRAY", new boolean[]{true, true}).putExtra("unit_metadata_id", 1002L);
		// Tapping Next and then taking the review through stop and back to resume must not save
		// its two right answers a second time.
		ActivityController<SpQuizReviewUiActivity> review = Robolectric.buildActivity(SpQuizReviewUiActivity.class, intent).setup();
		review.get().findViewById(R.id.next).performClick();
		review.pause().stop().restart().start().resume(); // Back from level complete

		quizDone(false, false);
		// Saved once, the two results average (100% + 0%) / 2 = 0.5; a second save of the first
		// one would give about 0.667.
		assertEquals(0.5, TrainerApplication.getProgressTracker().getQuizAverage(), 0.001);
	}

	@Test
	public void aFailedQuizOffersOnlyTheRestartAndLeavesTheLevel() {
		SpQuizReviewUiActivity review = quizDone(false, false);

		// No right answers gives 0% and the oops text, and Next is hidden, so restart is the only
		// way on.
		assertEquals("0%", text(review, R.id.quiz_score));
		assertEquals(review.getString(R.string.oops), text(review, R.id.main_review_text));
		assertEquals(View.GONE, review.findViewById(R.id.next).getVisibility());
		assertEquals(0, TrainerApplication.getProgressTracker().getQuizResult(UnitManager.getInstance().getUnit(1002)).correctCount);
		// The failed quiz does not pass the unit, so the level index stays at 1.
		assertEquals(1, TrainerApplication.getProgressTracker().getLevelIndex(UnitManager.getInstance().getCategory(1)));
	}

	@Test
	public void levelCompleteShowsTheScoresThePreviousHighScoreAndTheNextLevel() {
		// A perfect quiz is saved first, so level complete has a result to show.
		quizDone(true, true);
		ActivityController<SpLevelCompleteUiActivity> shown = Robolectric.buildActivity(SpLevelCompleteUiActivity.class, at("levelComplete", 1002)).setup();
		SpLevelCompleteUiActivity best = shown.get();
		assertEquals("Level 2 complete", text(best, R.id.level_complete_txt));
		assertEquals("100%", text(best, R.id.quiz_percent));
		// getCompoundDrawables lists left, top, right and bottom, so index 1 is the top drawable
		// of the total.
		assertEquals(1, ((TextView) best.findViewById(R.id.total)).getCompoundDrawables()[1].getLevel());
		// With no better earlier result, the high-score notice stays invisible.
		assertEquals(View.INVISIBLE, best.findViewById(R.id.high_score_notification).getVisibility());
		// The flow engine's private listener list is read by reflection, to count its entries
		// before and after a pause and resume.
		List<?> listeners = ReflectionHelpers.getField(FlowEngine.getInstance(), "listeners");
		int watching = listeners.size();
		shown.pause().resume(); // the screen watches for Next once, however often it is shown
		assertEquals(watching, listeners.size());

		// A worse second quiz: level complete now shows 0% and also the earlier result as the high
		// score.
		quizDone(false, false);
		SpLevelCompleteUiActivity worse = Robolectric.buildActivity(SpLevelCompleteUiActivity.class, at("levelComplete", 1002)).setup().get();
		assertEquals("0%", text(worse, R.id.quiz_percent));
		assertEquals(View.VISIBLE, worse.findViewById(R.id.high_score_text).getVisibility());
		assertEquals(1, ((ImageView) worse.findViewById(R.id.high_score_stars_grade)).getDrawable().getLevel());

		// Next level opens the share screen for the same level.
		worse.findViewById(R.id.next_level).performClick();
		SpShareLevelCompleteUiActivity share = next(worse, SpShareLevelCompleteUiActivity.class);
		assertEquals("I completed level 2 of Everyday English", text(share, R.id.completed_level));
	}

	@Test
	public void theMaterialLevelCompleteCountsItsStarsFromTheQuizAndTheDialogs() {
		saveDialog(1002, 1, 3, 3); // the unit's one dialog, spoken with three stars
		quizDone(true, true);

		SpLevelCompleteMaterialUiActivity level = Robolectric.buildActivity(SpLevelCompleteMaterialUiActivity.class,
				at("levelComplete", 1002)).setup().get();

		assertEquals("Everyday English", text(level, R.id.category_name));
		assertEquals("2. At the station", text(level, R.id.level_name_text));
		// the dialogs' three stars and the quiz's, averaged
		assertEquals(3, ((ImageView) level.findViewById(R.id.level_score)).getDrawable().getLevel());
		// An average of 3 stars brings the wow message.
		assertEquals(level.getString(R.string.wow), text(level, R.id.level_score_message));
	}

	@Test
	public void theShareScreenShowsTheUserAndOpensTheNextUnit() throws Exception {
		// The share screen shows the part of this stored name before the at sign.
		TrainerApplication.getAppState().setUserName("ann@example.com");

		SpShareLevelCompleteUiActivity share = Robolectric.buildActivity(SpShareLevelCompleteUiActivity.class,
				at("shareLevelComplete", 1001)).setup().get();

		assertEquals("ann", text(share, R.id.user_name));
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_level_user_profile_pic).getVisibility());
		share.findViewById(R.id.next_level).performClick();
		// Next level opens the category catalogue, which at once starts the preview of the unit
		// after 1001.
		SpCategoryCatalogMaterialUiActivity catalog = next(share, SpCategoryCatalogMaterialUiActivity.class);
		Intent preview = shadowOf(catalog).getNextStartedActivity(); // as a tap on the next unit's row
		assertEquals(SpUnitPreviewMaterialUiActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(1002, preview.getLongExtra(UNIT_ID, -1));
	}

	@Test
	public void theShareScreensShareSendsTheLevelAndTheSiteToTheChooser() {
		quizDone(true, true);
		SpShareLevelCompleteUiActivity share = Robolectric.buildActivity(SpShareLevelCompleteUiActivity.class,
				at("shareLevelComplete", 1002)).setup().get();

		// The click handler is called directly, with a null view.
		share.onShareClicked(null);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is the screen's level sentence followed by the site's address.
		assertEquals("I completed level 2 of Everyday English https://www.example.com/", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theProfileShowsTheSavedResultsSignsInAnotherEmailAndSavesThePhoto() throws Exception {
		// two dialogs of units 1001 and 1002 saved by their exercise, and unit 1002's quiz by its review
		saveDialog(1001, 1, 3, 3, 2, 1);
		saveDialog(1002, 1, 3, 3, 3, 3);
		quizDone(true, false);
		TrainerApplication.getSession().setCredentials("bob@example.com", "password1", false); // an e-mail account's, not a guest's
		ActivityController<SpUserProfileUiActivity> controller = Robolectric.buildActivity(SpUserProfileUiActivity.class).setup();
		SpUserProfileUiActivity profile = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the dials turn to their figures

		// The eight sentences' stars add up to 3+3+2+1+3+3+3+3 = 21, and 21 / 8 = 2.625, which is
		// 0.875 of 3 and is shown rounded as 88%.
		assertEquals("88%", text(profile, R.id.speaking_average_grade_text)); // grade 2.625 of 3
		// quizDone(true, false) saved one right of two, so the quiz average is 50%.
		assertEquals("50%", text(profile, R.id.quiz_average_grade_text));
		assertEquals("7%", text(profile, R.id.coverage_text)); // 2 dialogs and a quiz of 5 units' 45 points
		// Four sentences in each of the two saved dialogs.
		assertEquals("8", text(profile, R.id.sentences_spoken));
		assertEquals("2", text(profile, R.id.stars_earned));
		// For this e-mail account the button opens the shop.
		profile.findViewById(R.id.sign_in_or_shop_button).performClick();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpShopMaterialUiActivity",
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

		// another e-mail account signs in
		profile.findViewById(R.id.user_name).performClick();
		((EditText) profile.findViewById(R.id.user_edit_name)).setText("ann@example.com");
		((EditText) profile.findViewById(R.id.user_edit_password)).setText("secret123");
		// Saving signs the other account in on background work.
		profile.findViewById(R.id.save_changes).performClick();
		// Pumps the looper for at most 300 rounds of 50 ms until the shown name turns into the
		// capitalised part before the at sign.
		for (int i = 0; i < 300 && !"Ann".equals(text(profile, R.id.user_name)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertEquals("Ann", text(profile, R.id.user_name));
		assertEquals(View.GONE, profile.findViewById(R.id.user_edit_details).getVisibility());
		// Status 0 from the server confirms the account that the profile signed in.
		assertEquals(0, AuthService.verifyLogin("ann@example.com", "secret123").status);

		// a photo is chosen, cropped, shown and saved
		profile.findViewById(R.id.user_profile_picture).performClick();
		// The picture tap starts a chooser for a result; answering it with a content URI makes the
		// profile start a crop of that image.
		Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/1")));
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop hands back a 300 by 200 bitmap in its data extra, but the check below expects a
		// width of 200, so the profile does not show the bitmap at the size it got it.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		ImageView picture = (ImageView) profile.findViewById(R.id.user_profile_picture);
		assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		// The photo is also written to the file whose path the app state keeps.
		assertTrue(new File(TrainerApplication.getAppState().getProfilePhotoPath()).exists());
	}
}

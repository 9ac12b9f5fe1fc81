/*
 * Drives each K12 quiz screen under Robolectric. A test opens the screen with an intent built by
 * stage, taps start and the answers, then takes the intent the screen starts for quiz done and
 * checks its score, referer type and answers. The listen and complete-words tests go on to open
 * quiz done with that intent, wait for the progress reports the stub server gets, and open the
 * review. awaitStrings signs in and waits for the unit's texts, which answer matches buttons by.
 * Each test starts the stub server and a fresh app; the after step stops the server and drops the
 * flow engine.
 */
package com.velbetec.speechtrainer.testprep.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.dialog.DialogSupport;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.LessonsSupport;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import speechserver.SpeechServer;
import stubserver.StubServer;

/**
 * The K12 quizzes on the bundled V4 units (unit 2001 listen, 2002 read, 2003 write), each opened as
 * the Main flow's stage with the task and element the unit menu passes on, answered by taps, to the
 * "quizDone" stage it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = K12TrainerApplication.class)
public class K12QuizTest {

	/**
	 * Made new per test; the quiz-done tests read their progress reports back from it by session
	 * id.
	 */
	private StubServer server;

	@Before
	public void startK12() throws Exception {
		server = LessonsSupport.startServer();
		LessonsSupport.startedApp();
		// the placeholder sounds play as one-second sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() throws Exception {
		server.stop();
		// Dropping the engine here keeps this test's flows and state keys from reaching the next
		// test's start.
		LessonsSupport.dropFlows();
	}

	/** The unit's texts come from the server when the unit is built. */
	private static void awaitStrings(long unitId) throws Exception {
		// Registering and then signing in gives the LMS connection a session, so the strings fetch
		// that building the unit starts can succeed.
		SyncClient lms = TrainerApplication.getLmsConnection();
		lms.registerNewUser("ann@example.com", "secret");
		lms.fetchSession("ann@example.com", "secret", null);
		UnitManager.getInstance().getUnitProgress(unitId);
		// Polls every 50 ms for string 1 of the unit, up to 100 tries, about five seconds; it
		// returns without failing if the strings never come, and the answer lookup then fails
		// instead.
		for (int i = 0; i < 100 && (UnitStrings.getCurrent() == null || UnitStrings.getCurrent().getString(unitId, 1) == null); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * The extras place the screen in the Main flow with its unit, category 3 and K12 task and
	 * element; last_in_unit starts false, and a later putExtra with the same key, as the listen
	 * test does, replaces it.
	 */
	static Intent stage(String stage, long unitId, int taskId, int elementId) {
		return new Intent().putExtra("org.tankus.flowengine.FLOW_ID", "Main")
				.putExtra("org.tankus.flowengine.STAGE_ID", stage)
				.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", unitId)
				.putExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", 3L)
				.putExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", taskId)
				.putExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", elementId)
				.putExtra("last_in_unit", false);
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity from create to visible; window focus is delivered after it as a
		// separate call.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/** The answer button of the page (answers are shuffled) that shows the text. */
	private static Button answer(Activity quiz, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case,
		// and get(0) takes the first in the decor tree, so the text must not appear in an earlier
		// view; no match throws IndexOutOfBoundsException.
		quiz.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return (Button) found.get(0);
	}

	/** The quiz's hand-off to quiz done, once the screen's delays have run. */
	private static Intent quizDone(Activity quiz) {
		// Two seconds of main-looper time lets the screen's delayed posts run;
		// getNextStartedActivity then removes the intent from the shadow's queue, so each start
		// can be read only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent done = shadowOf(quiz).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.testprep.ui.K12QuizDoneUiActivity", done.getComponent().getClassName());
		assertTrue(quiz.isFinishing());
		return done;
	}

	@Test
	public void listenQuizPausesResumesAndSendsItsAnswersToQuizDoneWhichSavesReportsAndReviewsThem() throws Exception {
		awaitStrings(2001);
		// the unit menu holds the unit's tasks; the listen screen, as the last task's tile opens it, hands on last_in_unit
		Robolectric.setupContentProvider(PicassoProvider.class);
		open(K12UnitMenuUiActivity.class, stage("unitMenu", 2001, -1, -1));
		K12ListenUiActivity listen = open(K12ListenUiActivity.class, stage("listen", 2001, 1, 2).putExtra("last_in_unit", true));
		// A null view is passed since the handler is called directly; the listen screen then
		// starts the next stage, the listen quiz.
		listen.onNextClicked(null);
		K12ListenQuizUiActivity quiz = open(K12ListenQuizUiActivity.class, shadowOf(listen).getNextStartedActivity());
		quiz.findViewById(R.id.start_quiz_button).performClick();
		// "By bus" is the first of two questions and, with the score of 50.0 below, the one
		// answered right.
		answer(quiz, "By bus").performClick();

		// Pause is a toggle: the first click shows the paused cover, the second hides it and the
		// quiz carries on.
		quiz.findViewById(R.id.pause_quiz).performClick();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_paused).getVisibility());
		quiz.findViewById(R.id.pause_quiz).performClick();
		assertFalse(quiz.isFinishing());
		assertEquals(View.GONE, quiz.findViewById(R.id.quiz_paused).getVisibility());
		// the first question's reference audio lies in the sliding panel
		assertNotNull(quiz.getSupportFragmentManager().findFragmentById(R.id.quiz_data_fragment));

		((androidx.viewpager.widget.ViewPager) quiz.findViewById(R.id.view_pager)).setCurrentItem(1);
		// "At ten" is wrong; the review below shows "At eight" as the right answer.
		answer(quiz, "At ten").performClick();
		quiz.findViewById(R.id.send_quiz).performClick();

		Intent handOff = quizDone(quiz);
		Bundle done = handOff.getExtras();
		// One right answer out of two: 1 / 2 gives 50.0.
		assertEquals(50.0, done.getDouble("quiz_score"), 0.01);
		assertEquals(QuizReviewType.ListenText.value(), done.getInt("quiz_referer"));
		assertEquals(1, done.getInt("task_id"));
		// The answers travel as one serializable extra, so the cast is unchecked.
		ArrayList<QuestionAnswerHolder> answers = (ArrayList<QuestionAnswerHolder>) done.getSerializable("question_answers_list");
		assertEquals(2, answers.size());
		assertEquals("At ten", answers.get(1).getUserAnswerText());
		assertEquals(2001, done.getLong("com.velbetec.speechtrainer.sp.KEY_UNIT_ID"));

		// quiz done shows the score and saves it, with the unit's average as the unit's last quiz: both reach the server
		K12QuizDoneUiActivity result = open(K12QuizDoneUiActivity.class, handOff);
		// Idling lets quiz done save the score and start its report requests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("50%", ((TextView) result.findViewById(R.id.user_score_textview)).getText().toString());
		assertEquals(View.VISIBLE, result.findViewById(R.id.quiz_score_microphone_image).getVisibility());
		// The saved score is kept in the progress database under unit 2001 with task id 1.
		assertTrue(((K12TrainerApplication) result.getApplication()).getProgressDatabase().getTaskIdsForUnit(2001).containsKey(1));
		String session = TrainerApplication.getSession().getSessionId();
		// Reports are read by the session id the sign-in in awaitStrings saved.
		LessonsSupport.until(() -> server.getProgressReports(session).size() == 3);
		Map<String, Map<String, String>> reports = new HashMap<>();
		// Keyed by activity, so if two reports share an activity the later one replaces the
		// earlier.
		for (Map<String, String> report : server.getProgressReports(session)) {
			reports.put(report.get("activity"), report);
		}
		assertEquals("listen", reports.get("quiz").get("type"));
		assertEquals("1", reports.get("quiz").get("task_id"));
		assertEquals("50.0", reports.get("quiz").get("grade"));
		// Only one quiz of the unit has a score, so the unit grade equals that quiz's 50.0.
		assertEquals("50.0", reports.get("unit").get("grade"));

		// the quiz again, from its start, or the unit menu
		result.findViewById(R.id.restart).performClick();
		Intent again = shadowOf(result).getNextStartedActivity();
		assertEquals(K12ListenQuizUiActivity.class.getName(), again.getComponent().getClassName());
		// Element 3 is unit 2001's quiz element in task 1, so restart reopens the quiz itself
		// rather than the listen step at element 2.
		assertEquals(3, again.getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1));

		result.findViewById(R.id.quiz_btn_next).performClick();
		assertEquals(K12UnitMenuUiActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		// the review shows each answer: the wrong one beside the correct one
		result.findViewById(R.id.review).performClick();
		// The review is opened with the intent quiz done started, which carries the answers list.
		K12QuizReviewUiActivity reviewScreen = open(K12QuizReviewUiActivity.class, shadowOf(result).getNextStartedActivity());
		ListView list = reviewScreen.findViewById(R.id.quiz_answers_list);
		assertEquals(2, list.getAdapter().getCount());
		// getView with no recycled view inflates the second row fresh.
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("At ten", ((TextView) second.findViewById(R.id.user_answer_text)).getText().toString());
		assertEquals("At eight", ((TextView) second.findViewById(R.id.correct_answer_text)).getText().toString());
	}

	@Test
	public void readingQuizIsSentWithTheSendButton() throws Exception {
		awaitStrings(2002);
		K12ReadingQuizUiActivity quiz = open(K12ReadingQuizUiActivity.class, stage("readingQuiz", 2002, 1, 2));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		answer(quiz, "Mum").performClick();
		// A tap only picks the answer here; the quiz goes to quiz done only when send is clicked.
		assertTrue(quiz.findViewById(R.id.send_quiz).isEnabled());
		quiz.findViewById(R.id.send_quiz).performClick();

		Bundle done = quizDone(quiz).getExtras();
		// A score of 0.0 shows that "Mum" is not the right answer.
		assertEquals(0.0, done.getDouble("quiz_score"), 0.01);
		assertEquals(QuizReviewType.ReadText.value(), done.getInt("quiz_referer"));
	}

	@Test
	public void writeQuizAnswersOnATapAndReportsAWriteReview() throws Exception {
		awaitStrings(2003);
		K12WriteQuizUiActivity quiz = open(K12WriteQuizUiActivity.class, stage("writeQuiz", 2003, 1, 1));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		// The write quiz hands over on the tap alone, without send, and the score of 100.0 shows
		// "Eggs" is right.
		answer(quiz, "Eggs").performClick();

		Bundle done = quizDone(quiz).getExtras();
		assertEquals(100.0, done.getDouble("quiz_score"), 0.01);
		assertEquals(QuizReviewType.WriteText.value(), done.getInt("quiz_referer"));
	}

	@Test
	public void writeQuizThatCannotPauseIsSentWithTheSendButton() throws Exception {
		awaitStrings(2002);
		// The same write screen on unit 2002's quiz, which cannot pause, waits for the send button
		// as the reading quiz does.
		K12WriteQuizUiActivity quiz = open(K12WriteQuizUiActivity.class, stage("writeQuiz", 2002, 1, 2));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		answer(quiz, "Mum").performClick();
		assertTrue(quiz.findViewById(R.id.send_quiz).isEnabled());
		quiz.findViewById(R.id.send_quiz).performClick();

		Bundle done = quizDone(quiz).getExtras();
		assertEquals(QuizReviewType.WriteText.value(), done.getInt("quiz_referer"));
		assertEquals("Mum", ((ArrayList<QuestionAnswerHolder>) done.getSerializable("question_answers_list")).get(0).getUserAnswerText());
	}

	@Test
	public void speakQuizHearsAnAnswerToEachQuestionAndSendsTheScoreToQuizDone() throws Exception {
		awaitStrings(2004);
		DialogSupport.microphone();
		DialogSupport.licenceGranted();
		// Port 0 lets the system pick a free port; the finally block stops the server even when an
		// assertion fails.
		SpeechServer speech = SpeechServer.start(0);
		try {
			speech.setUtterance("Go straight on");
			K12SpeakQuizUiActivity quiz = open(K12SpeakQuizUiActivity.class, stage("speakQuiz", 2004, 1, 1));
			quiz.findViewById(R.id.start_quiz_button).performClick();
			TextView number = quiz.findViewById(R.id.question_number);
			// The first question takes "Go straight on"; the utterance changes only once the
			// screen shows question 2.
			LessonsSupport.until(() -> "2".equals(number.getText().toString()));
			speech.setUtterance("It is blue");
			// peek leaves the intent in the queue, so quizDone can still take it.
			LessonsSupport.until(() -> shadowOf(quiz).peekNextStartedActivity() != null);

			Bundle done = quizDone(quiz).getExtras();
			// Of the two spoken answers one is counted right, giving 50.0.
			assertEquals(50.0, done.getDouble("quiz_score"), 0.01);
			assertEquals(QuizReviewType.Speak.value(), done.getInt("quiz_referer"));
			ArrayList<QuestionAnswerHolder> answers = (ArrayList<QuestionAnswerHolder>) done.getSerializable("question_answers_list");
			// The heard text comes back with a full stop added.
			assertEquals("Go straight on.", answers.get(0).getUserAnswerText());
			assertEquals("It is blue.", answers.get(1).getUserAnswerText());
		} finally {
			speech.stop();
		}
	}

	/** The word of the options below a page's blank, tapped after the blank. */
	private static void fill(ViewGroup page, int blank, String word) {
		((ViewGroup) page.findViewById(R.id.question_text)).getChildAt(blank).performClick();
		// Taps the blank at the given index of the question text, then each option whose text is
		// the word with one space on each side; every match is clicked, not only the first.
		ViewGroup words = page.findViewById(R.id.answers_layout);
		for (int i = 0; i < words.getChildCount(); i++) {
			if (((TextView) words.getChildAt(i)).getText().toString().equals(" " + word + " ")) {
				words.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void completeWordsScoresTheWordsOfEveryPageWhichQuizDoneShowsReportsAndReviews() throws Exception {
		// Saved credentials give the session id "k12-session", which the report wait below reads.
		TrainerApplication.getSession().saveCredentials("k12-session", "key", "signature");
		K12CompleteWordsQuizUiActivity quiz = open(K12CompleteWordsQuizUiActivity.class, stage("completeWords", 2003, 3, 1));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		ViewGroup pages = quiz.findViewById(R.id.view_pager);
		fill((ViewGroup) pages.getChildAt(0), 2, "tea");   // "I drink _1 every morning.": coffee
		fill((ViewGroup) pages.getChildAt(1), 1, "bread"); // "The _2 is on the table."
		quiz.findViewById(R.id.send_quiz).performClick();

		Intent handOff = quizDone(quiz);
		Bundle done = handOff.getExtras();
		assertEquals(QuizReviewType.Write.value(), done.getInt("quiz_referer"));
		// "tea" in place of "coffee" is wrong and "bread" is right: one of two words gives 50.0.
		assertEquals(50.0, done.getDouble("quiz_score"), 0.01);
		ArrayList<TemplateWord> answered = (ArrayList<TemplateWord>) done.getSerializable("quiz_words");
		// Index 2 of the words list is the blank tapped on the first page, child 2 of its question
		// text.
		assertEquals("tea", answered.get(2).getUserAnswer());

		K12QuizDoneUiActivity result = open(K12QuizDoneUiActivity.class, handOff);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("50%", ((TextView) result.findViewById(R.id.user_score_textview)).getText().toString());
		// This unit's only scored quiz gives a single report, of type write.
		LessonsSupport.until(() -> server.getProgressReports("k12-session").size() == 1);
		assertEquals("write", server.getProgressReports("k12-session").get(0).get("type"));
		assertEquals("50.0", server.getProgressReports("k12-session").get(0).get("grade"));

		// the review: each page's words, the wrong one beside the right one
		result.findViewById(R.id.review).performClick();
		K12QuizReviewUiActivity review = open(K12QuizReviewUiActivity.class, shadowOf(result).getNextStartedActivity());
		ViewGroup words = review.findViewById(R.id.question_text);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < words.getChildCount(); i++) {
			text.append(((TextView) words.getChildAt(i)).getText()).append(' ');
		}
		// Each word view's text is joined with one space; the wrong word shows with the right one
		// in brackets, and the last append leaves a trailing space.
		assertEquals("I drink tea (coffee) every morning. The bread is on the table. ", text.toString());
	}

	@Test
	public void completeLettersTimedAsAWholeGivesItsFirstSectionTheQuizTime() throws Exception {
		// unit 2002's letters: 90 seconds for the quiz, the first section without a time of its own
		K12CompleteLettersUiActivity quiz = open(K12CompleteLettersUiActivity.class, stage("completeLetters", 2002, 2, 1));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		// After five seconds the quiz is still on section 1 with its save button enabled, so the
		// quiz's 90 seconds and not zero apply to that section.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertEquals("1", ((TextView) quiz.findViewById(R.id.section_number)).getText().toString());
		assertTrue(quiz.findViewById(R.id.save_answer).isEnabled());
		assertFalse(quiz.isFinishing());
	}

	@Test
	public void completeLettersHandsQuizDoneItsTaskAndTime() throws Exception {
		K12CompleteLettersUiActivity quiz = open(K12CompleteLettersUiActivity.class, stage("completeLetters", 2003, 2, 1));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		// Only visible buttons of the bank's first row are matched and the search stops at the
		// first hit, so each letter in the array gives one tap: "geg".
		for (String letter : new String[]{"g", "e", "g"}) {
			TableLayout bank = quiz.findViewById(R.id.letters_bank);
			for (int i = 0; i < ((TableRow) bank.getChildAt(0)).getChildCount(); i++) {
				View button = ((TableRow) bank.getChildAt(0)).getChildAt(i);
				if (button.getVisibility() == View.VISIBLE && letter.equals(((TextView) button).getText().toString())) {
					button.performClick();
					break;
				}
			}
		}
		quiz.findViewById(R.id.save_answer).performClick();

		Bundle done = quizDone(quiz).getExtras();
		// "geg" for "egg" scores 0.0.
		assertEquals(0.0, done.getDouble("quiz_score"), 0.01);
		assertEquals(QuizReviewType.Letters.value(), done.getInt("quiz_referer"));
		// getInt with a default returns it only when the key is absent, so these checks fail if
		// the task or node id is missing.
		assertEquals(2, done.getInt("task_id", -45612));
		assertEquals(1, done.getInt("node_id", -45612));
		assertTrue(done.getDouble("quiz_duration", -45612) >= 0);

		// the review shows the letters typed beside the word
		K12QuizReviewUiActivity review = open(K12QuizReviewUiActivity.class,
				stage("quizReview", 2003, 2, 1).putExtra("quiz_referer", QuizReviewType.Letters.value()));
		ListView list = review.findViewById(R.id.complete_letters_review_list);
		View row = list.getAdapter().getView(0, null, list);
		// The typed letters fill the blank, with the word in brackets after them.
		assertEquals("I eat an geg (egg).", ((TextView) row.findViewById(R.id.user_selection)).getText().toString());
	}

	@Test
	public void completeLettersReviewsASectionThatIsOnlyItsWord() throws Exception {
		// Rewrites the installed task2.xml of unit 2003 so the section text is the blank "_1"
		// alone.
		File task = new File(UnitManager.getInstance().getUnit(2003).getBasePath(), "task2.xml");
		Files.write(task.toPath(), new String(Files.readAllBytes(task.toPath())).replace("I eat an _1.", "_1").getBytes());
		K12CompleteLettersUiActivity quiz = open(K12CompleteLettersUiActivity.class, stage("completeLetters", 2003, 2, 1));
		quiz.findViewById(R.id.start_quiz_button).performClick();
		// "e", "g", "g" spells the word, so the score is 100.0.
		for (String letter : new String[]{"e", "g", "g"}) {
			TableRow bank = (TableRow) ((TableLayout) quiz.findViewById(R.id.letters_bank)).getChildAt(0);
			for (int i = 0; i < bank.getChildCount(); i++) {
				View button = bank.getChildAt(i);
				if (button.getVisibility() == View.VISIBLE && letter.equals(((TextView) button).getText().toString())) {
					button.performClick();
					break;
				}
			}
		}
		quiz.findViewById(R.id.save_answer).performClick();
		assertEquals(100.0, quizDone(quiz).getExtras().getDouble("quiz_score"), 0.01);

		K12QuizReviewUiActivity review = open(K12QuizReviewUiActivity.class,
				stage("quizReview", 2003, 2, 1).putExtra("quiz_referer", QuizReviewType.Letters.value()));
		ListView list = review.findViewById(R.id.complete_letters_review_list);
		View row = list.getAdapter().getView(0, null, list);
		// With no sentence around the blank, the row is the typed word alone, with no bracket.
		assertEquals("egg", ((TextView) row.findViewById(R.id.user_selection)).getText().toString());
	}
}

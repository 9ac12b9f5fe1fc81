/*
 * Exercises the screens after a spoken dialog under Robolectric, against a stub server and a
 * speech server started once for the class. Each test signs in again with the base URL pointed at
 * the stub server, builds the dialog script screen from the intent the DialogSupport helpers give
 * for a spoken sentence, and follows the intents it starts to the model speaker, the review, or
 * back to the dialog. until is used wherever the expected state arrives later.
 */
package com.velbetec.speechtrainer.dialog;

import static com.velbetec.speechtrainer.dialog.DialogSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDialogReviewUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDialogScriptUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpModelSpeakerVideoUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpSoundsSelectionUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.unit.UnitManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.flow.FlowEngine;

import java.util.List;

import sdk.core.server.config.ServerConfig;
import speechserver.SpeechServer;
import stubserver.StubServer;

/** The screens after a spoken dialog: its script, the model speaker and the dialog's review. */
@RunWith(RobolectricTestRunner.class)
public class DialogReviewTest {

	/**
	 * Static so they are started once in serve and stopped once in stop, for all the tests.
	 */
	private static StubServer server;
	private static SpeechServer speech;

	@BeforeClass
	public static void serve() throws Exception {
		server = startServer();
		speech = SpeechServer.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		speech.stop();
	}

	@Before
	public void signIn() throws Exception {
		// Set before signing in, so the sign-in and the screens after it reach the stub server.
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		signedIn();
	}

	@Test
	public void theScriptShowsTheScoresAndTheSentenceIsSpokenAgain() {
		Intent scriptIntent = spoken(speech, "To London please");
		SpDialogScriptUiActivity script = Robolectric.buildActivity(SpDialogScriptUiActivity.class, scriptIntent).setup().get();
		ListView lines = script.findViewById(R.id.dialog_script);
		// The list has child views only once the shadow lays out its items; of the two rows, the
		// second is the user's line.
		shadowOf(lines).populateItems();
		assertEquals(2, lines.getChildCount());
		View userLine = lines.getChildAt(1);
		// The star image shows the sentence score through its drawable level, here 3, and the
		// sentence's web view marks the word London as right.
		assertEquals(3, ((ImageView) userLine.findViewById(R.id.sentence_score_stars_image)).getDrawable().getLevel());
		assertTrue(shadowOf((android.webkit.WebView) userLine.findViewById(R.id.sentence)).getLastLoadDataWithBaseURL().data.contains("class=\"right\">London,"));

		userLine.findViewById(R.id.play_model_speaker).performClick();
		assertTrue(userLine.findViewById(R.id.play_model_speaker).isSelected());

		// The next recognition returns a shorter utterance, so speaking again should lower the
		// first sentence's score to 2.
		speech.setUtterance("To London");
		userLine.findViewById(R.id.speak_again).performClick();
		until(() -> PlaybackHolder.current.getSentences().get(0).score == 2);
	}

	@Test
	public void theScriptOfAUserWithATranslationLanguageWatchesTheFlowOnlyWhileItIsShown() throws Exception {
		TrainerApplication.getAppState().setLanguage("es");
		ActivityController<SpDialogScriptUiActivity> controller = Robolectric.buildActivity(SpDialogScriptUiActivity.class,
				spoken(speech, "To London please")).setup();
		// The engine's private listener list is read by reflection to count registrations: pause
		// and resume pairs leave it unchanged and the final pause removes one, so the screen
		// listens only between resume and pause.
		List<?> listeners = ReflectionHelpers.getField(FlowEngine.getInstance(), "listeners");
		int shown = listeners.size();
		controller.pause().resume().pause().resume();
		assertEquals(shown, listeners.size());
		controller.pause();
		assertEquals(shown - 1, listeners.size());
	}

	@Test
	public void theModelSpeakerPlaysTheSentenceAndCloses() {
		SpDialogScriptUiActivity script = Robolectric.buildActivity(SpDialogScriptUiActivity.class, spoken(speech, "To London please")).setup().get();
		// Starts the playNative transition from the script with step index 0, and the model
		// speaker screen is built from the intent that produces.
		FlowEngine.getInstance().newLauncher("playNative").storeInt("com.velbetec.speechtrainer.sp.STEP_INDEX_EXTRA", 0).start(script);
		SpModelSpeakerVideoUiActivity speaker = Robolectric.buildActivity(SpModelSpeakerVideoUiActivity.class,
				shadowOf(script).getNextStartedActivity()).setup().get();

		assertFalse(speaker.isFinishing());
		// The speaker finishes on its own, so until waits for that before Back starts the script
		// again with branch 1.
		until(speaker::isFinishing);
		speaker.onBackPressed(); // back to the script of the same dialog
		assertEquals(1, shadowOf(speaker).getNextStartedActivity().getIntExtra("com.velbetec.speechtrainer.sp.KEY_BRANCH", -1));
	}

	@Test
	public void theReviewShowsTheGradeTakesARatingAndRetries() {
		SpDialogScriptUiActivity script = Robolectric.buildActivity(SpDialogScriptUiActivity.class, spoken(speech, "To London please")).setup().get();
		// The next handler is called directly with no view; the review screen is built from the
		// intent it starts.
		script.onNextClicked(null);
		SpDialogReviewUiActivity review = Robolectric.buildActivity(SpDialogReviewUiActivity.class,
				shadowOf(script).getNextStartedActivity()).setup().get();

		assertEquals("Dialog 1 of 1", ((TextView) review.findViewById(R.id.title)).getText().toString());
		assertEquals(3, ((ImageView) review.findViewById(R.id.dialog_stars_grade)).getDrawable().getLevel());
		assertEquals(review.getString(R.string.new_high_score), ((TextView) review.findViewById(R.id.user_feedback)).getText().toString());
		// The latest dialog is the rating prompt; rating 5 and pressing its positive button should
		// mark the session as reviewed, which happens later, hence until.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) shadowOf(prompt).getView()).setRating(5);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> TrainerApplication.getSession().hasReviewed());

		review.findViewById(R.id.retry).performClick();
		// Retry restarts the spoken dialog screen on branch 1.
		Intent retry = shadowOf(review).getNextStartedActivity();
		assertEquals(SpUnitDialogUiActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals(1, retry.getIntExtra("com.velbetec.speechtrainer.sp.KEY_BRANCH", -1));
	}

	@Test
	public void theReviewsShareSendsTheUnitAndTheSiteToTheChooserUnlessThePostHasNoTitle() {
		SpDialogScriptUiActivity script = Robolectric.buildActivity(SpDialogScriptUiActivity.class, spoken(speech, "To London please")).setup().get();
		script.onNextClicked(null);
		SpDialogReviewUiActivity review = Robolectric.buildActivity(SpDialogReviewUiActivity.class,
				shadowOf(script).getNextStartedActivity()).setup().get();

		review.onShareClicked(null);
		// Sharing starts a chooser wrapping a plain-text send whose text names the unit and the
		// site.
		Intent chooser = shadowOf(review).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("I practised speaking English: At the station https://www.example.com/", send.getStringExtra(Intent.EXTRA_TEXT));

		// a post without a title is not shared
		Resources res = review.getResources();
		// Replaces the activity's resources field with resources that answer an empty post title,
		// so the second share starts no activity.
		ReflectionHelpers.setField(review, "mResources", new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.user_post_title ? "" : super.getString(id);
			}
		});
		review.onShareClicked(null);
		assertNull(shadowOf(review).getNextStartedActivity());
	}

	@Test
	public void aSoundsCategoryOpensItsCatalogue() {
		SpSoundsSelectionUiActivity sounds = Robolectric.buildActivity(SpSoundsSelectionUiActivity.class).setup().get();
		ListView categories = sounds.findViewById(R.id.sounds_category_list);
		shadowOf(categories).populateItems();
		View row = categories.getChildAt(0);
		assertEquals("Sounds", ((TextView) row.findViewById(R.id.category_name)).getText().toString());

		row.performClick();
		Intent catalogue = shadowOf(sounds).getNextStartedActivity();
		// Clicking the first category row, named Sounds, opens the catalogue of the first category
		// under Pronounciation, passed by its id.
		assertEquals(UnitManager.getInstance().getCategories("Pronounciation").get(0).getId().longValue(),
				catalogue.getLongExtra(SpUiActivityBase.CATEGORY_ID_KEY, -1));
	}
}

/*
 * Drives the unit dialog screen under Robolectric against a REST server and a speech server, both
 * started once for the class, with each test signed in afresh through DialogSupport. The speech
 * server is told beforehand which utterance to recognize, so each test picks its outcome: a
 * matched sentence, an unmatched one that is retried then skipped, a refusal without a licence, or
 * a double-answer dialog reached from the dashboard. Results are read from PlaybackHolder.current,
 * whose sentence list the dialog fills in the order sentences are spoken. Screens are chained by
 * building each activity from the intent the previous one started.
 */
package com.velbetec.speechtrainer.dialog;

import static com.velbetec.speechtrainer.dialog.DialogSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.playback.PlaybackHolder;

import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.sp_new_client.ui.SpCategoryCatalogMaterialUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDashboardFlatUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDialogScriptUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDoubleAnswerIntroUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitPreviewMaterialUiActivity;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.SpUnitMenuUiActivity;
import com.velbetec.speechtrainer.testprep.LessonsSupport;
import com.velbetec.speechtrainer.unit.ScoredSentence;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;

import app.flow.FlowEngine;
import sdk.core.server.config.ServerConfig;
import speechserver.SpeechServer;
import stubserver.StubServer;

/** The spoken dialog on a bundled unit, against the speech server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpokenDialogTest {

	/**
	 * Shared by every test in the class; started in serve and stopped in stop.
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
		// Set before signedIn, which registers a user and fetches a session, so the application's
		// requests can reach this class's server.
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		signedIn();
	}

	@Test
	public void aSentenceSaidIsScoredAndRecordedAndTheScriptFollows() throws Exception {
		// Granted before the screen is built; without it the screen refuses to listen, as the
		// licence test shows.
		licenceGranted();
		// Set before the screen starts listening, so the first sentence heard is this one.
		speech.setUtterance("To London please");
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();

		// The dialog is over once it starts another screen; until keeps running the main thread
		// while recording and recognition go on.
		until(() -> shadowOf(dialog).peekNextStartedActivity() != null);
		Intent next = shadowOf(dialog).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpDialogScriptUiActivity", next.getComponent().getClassName());
		// The first entry is the user's first sentence; its string id 10 is the one signedIn
		// waited to have loaded.
		ScoredSentence said = PlaybackHolder.current.getSentences().get(0);
		assertEquals(10, said.userNode.stringId);
		assertEquals(3, said.score);
		File recording = new File(PlaybackHolder.current.getBasePath(), said.getFileName());
		// A WAV header is 44 bytes, so a longer file already holds audio; the file is written
		// after the score, hence the wait before reading it.
		until(() -> recording.length() > 44);
		assertEquals("RIFF", new String(Files.readAllBytes(recording.toPath()), 0, 4));
	}

	@Test
	public void aSentenceNotRecognizedIsRetriedThenSkipped() {
		licenceGranted();
		// Not the expected sentence, so the same utterance fails on every try.
		speech.setUtterance("Good morning");
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();
		View retry = dialog.findViewById(R.id.dialog_retry);
		View skip = dialog.findViewById(R.id.dialog_skip);

		until(() -> retry.getVisibility() == View.VISIBLE);
		// After the click the retry button hides while the screen listens again, then the skip
		// button appears once that try fails too.
		retry.performClick();
		until(() -> retry.getVisibility() != View.VISIBLE);
		until(() -> skip.getVisibility() == View.VISIBLE);
		skip.performClick();

		until(() -> shadowOf(dialog).peekNextStartedActivity() != null);
		ScoredSentence skipped = PlaybackHolder.current.getSentences().get(0);
		// A skipped sentence is still recorded, with score 0 and the skipped flag.
		assertEquals(0, skipped.score);
		assertTrue(skipped.skipped);
	}

	@Test
	public void withoutALicenceTheUserMayNotSpeak() {
		// No licenceGranted here, so the session from signedIn holds no licence.
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();

		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(dialog.getString(R.string.no_license_for_speaking_text),
				shadowOf(refusal).getMessage().toString());
		// Accepting the refusal closes the screen without recording any sentence.
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(dialog::isFinishing);
		assertTrue(PlaybackHolder.current.getSentences().isEmpty());
	}

	/** The screen that the activity started, opened with the intent it was given. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each call sees the screen started after
		// the last one taken.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void theDoubleAnswerTileOpensADialogWhoseStepsShowAndTakeEitherAnswerAndItsScoreShowsOnTheTile() throws Exception {
		LessonsSupport.startedApp(); // SP's flows, as its start loads them
		Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
		// The Main flow is launched for a result, so the dashboard's intent is read with
		// getNextStartedActivityForResult.
		FlowEngine.getInstance().initiateFlow("Main").launch(splash, 1);
		SpDashboardFlatUiActivity dashboard = Robolectric.buildActivity(SpDashboardFlatUiActivity.class,
				shadowOf(splash).getNextStartedActivityForResult().intent).setup().get();
		((GridView) dashboard.findViewById(R.id.category_tiles)).performItemClick(null, 0, 1); // Everyday English
		SpCategoryCatalogMaterialUiActivity catalogue = next(dashboard, SpCategoryCatalogMaterialUiActivity.class);
		ListView units = catalogue.findViewById(R.id.units_list);
		shadowOf(units).populateItems();
		units.getChildAt(2).performClick(); // At the market: seven dialogs, then the double-answer one
		SpUnitPreviewMaterialUiActivity preview = next(catalogue, SpUnitPreviewMaterialUiActivity.class);
		preview.findViewById(R.id.next).performClick();
		// a sync brings back the seventh dialog, spoken: the tiles up to the double-answer one open
		TrainerApplication.getProgressTracker().applySync(new Persister().read(SyncResult.class,
				"<SyncResult timestamp='2'><Report time='1'>speaking,1007,1,1000,7,3,1</Report></SyncResult>"));
		// The sync was applied before the menu is built, so the menu draws its tiles with it.
		SpUnitMenuUiActivity menu = next(preview, SpUnitMenuUiActivity.class);
		// The unit's strings load in the background; 27 is the highest string id this test reads.
		until(() -> UnitStrings.getCurrent().getString(1007, 27) != null);
		View tile = menu.findViewById(R.id.unit_tiles).findViewWithTag("8");
		assertEquals(0, tile.getBackground().getLevel()); // not spoken yet
		tile.performClick();
		SpDoubleAnswerIntroUiActivity intro = next(menu, SpDoubleAnswerIntroUiActivity.class);
		intro.findViewById(R.id.next).performClick();

		licenceGranted();
		// With neither answer heard, the retry button shows and both answers of the first question
		// are on screen.
		speech.setUtterance("Good evening"); // neither answer
		SpUnitDialogUiActivity dialog = next(intro, SpUnitDialogUiActivity.class);
		TextView first = dialog.findViewById(R.id.user_sentence_1);
		TextView second = dialog.findViewById(R.id.user_sentence_2);
		View retry = dialog.findViewById(R.id.dialog_retry);
		until(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("Some tomatoes, please.", first.getText().toString());
		assertEquals("A melon, please.", second.getText().toString());
		speech.setUtterance("Some tomatoes please"); // the first answer
		// The first answer is accepted on the retry, adding the first sentence.
		retry.performClick();
		until(() -> PlaybackHolder.current.getSentences().size() == 1);
		// Set at once, so the next question hears the second answer; the text views then show that
		// question's answers.
		speech.setUtterance("No for the weekend"); // the second answer to the next question
		until(() -> second.getText().toString().equals("No, for the weekend."));
		assertEquals("Yes, for tonight.", first.getText().toString());
		// peekNextStartedActivity can still be null; String.valueOf turns that into "null", so the
		// check fails and the loop goes on instead of throwing.
		until(() -> String.valueOf(shadowOf(dialog).peekNextStartedActivity()).contains(SpDialogScriptUiActivity.class.getSimpleName()));
		// 24 is the first answer chosen for the first question and 27 the second answer chosen for
		// the second.
		assertEquals(24, PlaybackHolder.current.getSentences().get(0).userNode.stringId);
		assertEquals(27, PlaybackHolder.current.getSentences().get(1).userNode.stringId);

		SpDialogScriptUiActivity script = next(dialog, SpDialogScriptUiActivity.class); // saves the dialog's score
		// Back from the script goes to the unit menu, which now draws tile 8 at level 3.
		script.onBackPressed();
		menu = next(script, SpUnitMenuUiActivity.class);
		assertEquals(3, menu.findViewById(R.id.unit_tiles).findViewWithTag("8").getBackground().getLevel());
	}
}

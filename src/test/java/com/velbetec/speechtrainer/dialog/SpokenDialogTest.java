package com.velbetec.speechtrainer.dialog;

import static com.velbetec.speechtrainer.dialog.DialogSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.playback.PlaybackHolder;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.unit.ScoredSentence;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import sdk.core.server.config.ServerConfig;
import speechserver.SpeechServer;
import stubserver.StubServer;

/** The spoken dialog on a bundled unit, against the speech server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpokenDialogTest {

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
		System.setProperty(ServerConfig.BASE_URL_SETTING, server.getBaseUrl());
		signedIn();
	}

	@Test
	public void aSentenceSaidIsScoredAndRecordedAndTheScriptFollows() throws Exception {
		licenceGranted();
		speech.setUtterance("To London please");
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();

		until(() -> shadowOf(dialog).peekNextStartedActivity() != null);
		Intent next = shadowOf(dialog).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.sp_new_client.ui.SpDialogScriptUiActivity", next.getComponent().getClassName());
		ScoredSentence said = PlaybackHolder.current.getSentences().get(0);
		assertEquals(10, said.userNode.stringId);
		assertEquals(3, said.score);
		File recording = new File(PlaybackHolder.current.getBasePath(), said.getFileName());
		until(() -> recording.length() > 44);
		assertEquals("RIFF", new String(Files.readAllBytes(recording.toPath()), 0, 4));
	}

	@Test
	public void aSentenceNotRecognizedIsRetriedThenSkipped() {
		licenceGranted();
		speech.setUtterance("Good morning");
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();
		View retry = dialog.findViewById(R.id.dialog_retry);
		View skip = dialog.findViewById(R.id.dialog_skip);

		until(() -> retry.getVisibility() == View.VISIBLE);
		retry.performClick();
		until(() -> retry.getVisibility() != View.VISIBLE);
		until(() -> skip.getVisibility() == View.VISIBLE);
		skip.performClick();

		until(() -> shadowOf(dialog).peekNextStartedActivity() != null);
		ScoredSentence skipped = PlaybackHolder.current.getSentences().get(0);
		assertEquals(0, skipped.score);
		assertTrue(skipped.skipped);
	}

	@Test
	public void withoutALicenceTheUserMayNotSpeak() {
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();

		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(dialog.getString(R.string.no_license_for_speaking_text),
				shadowOf(refusal).getMessage().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(dialog::isFinishing);
		assertTrue(PlaybackHolder.current.getSentences().isEmpty());
	}
}

package com.velbetec.speechtrainer.dialog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncClient;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.unit.UnitManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.flow.FlowEngine;
import speechserver.SpeechServer;
import stubserver.StubServer;

/**
 * What the speaking tests share: the REST server with the bundled units and their strings, a signed-in
 * user, a microphone that delivers a tone in real time, clips that play for a second, and waiting.
 */
public final class DialogSupport {

	static final long UNIT = 1002;
	static final long CATEGORY = 1;

	private DialogSupport() {
	}

	static StubServer startServer() throws IOException {
		return StubServer.start(0, new File("src/main/assets/units/units2.zip"));
	}

	/** The start has installed the units; the user is signed in; the unit's strings are loaded. */
	static void signedIn() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000);
			}
		}
		// Android makes the providers of the app's manifest at its start: Picasso's hands it the context.
		Robolectric.setupContentProvider(PicassoProvider.class, "com.velbetec.speechtrainer.com.squareup.picasso");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		microphone();
		SyncClient lms = TrainerApplication.getLmsConnection();
		lms.registerNewUser("speaker@example.com", "secret99");
		lms.fetchSession("speaker@example.com", "secret99", null);
		UnitManager.getInstance().getUnitProgress(UNIT);
		until(() -> UnitStrings.getCurrent() != null && UnitStrings.getCurrent().getString(UNIT, 10) != null);
	}

	/** A microphone that delivers a tone in real time. */
	public static void microphone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) (i % 32 < 16 ? 6000 : -6000);
				}
				return size;
			}
		});
	}

	/** What a granted licence leaves in the session (the LMS stand-in grants none). */
	public static void licenceGranted() {
		TrainerApplication.getLmsConnection().getSettings().saveProgress("granted-licence",
				System.currentTimeMillis() + 24 * 3600 * 1000L, new long[]{UNIT}, false, null, null);
	}

	/** The intent with which the Main flow opens a stage of the unit. */
	static Intent flowIntent(String stage) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FlowEngine.getInstance().newLauncher(stage, "Main")
				.storeLong("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", UNIT)
				.storeLong(SpUiActivityBase.CATEGORY_ID_KEY, CATEGORY)
				.storeInt("com.velbetec.speechtrainer.sp.KEY_BRANCH", 1)
				.storeInt("dialog_number", 1)
				.startForResult(host, 1);
		return shadowOf(host).getNextStartedActivity();
	}

	/** Speaks the unit's dialog, saying the utterance; the intent of the stage that follows it. */
	static Intent spoken(SpeechServer speech, String utterance) {
		licenceGranted();
		speech.setUtterance(utterance);
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, flowIntent("unitDialog")).setup().get();
		until(() -> shadowOf(dialog).peekNextStartedActivity() != null);
		return shadowOf(dialog).getNextStartedActivity();
	}

	/** Runs the main thread's work, a tenth of a second at a time, until the condition holds. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

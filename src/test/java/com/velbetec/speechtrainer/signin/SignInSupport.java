package com.velbetec.speechtrainer.signin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the sign-in tests share: the app's REST server with units, banners and plans, and waiting. */
final class SignInSupport {

	private SignInSupport() {
	}

	/** The REST server, serving the units and the shop's banners and plans. */
	static StubServer startServer() throws IOException {
		return StubServer.start(0, new File("src/main/assets/units/units2.zip"), new File("stubs/stubserver/units.zip"),
				new File("stubs/stubserver/shop"));
	}

	/**
	 * What Android does before a screen opens: the start has installed its units and the download
	 * service is bound.
	 */
	static void startedApp() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000);
			}
		}
		TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.bindDownloaderService();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's work until the condition holds, as the app's background work ends. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

package com.velbetec.speechtrainer.testprep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.testprep.web.progressreport.ProgressReportClient;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import app.flow.FlowEngine;
import stubserver.StubServer;

/** What the lessons tests share: the REST server, the start's units and flows, and waiting for background work. */
public final class LessonsSupport {

	private LessonsSupport() {
	}

	/** The progress client keeps the address it was first made with: the server starts there. */
	public static StubServer startServer() throws Exception {
		Field url = ProgressReportClient.class.getDeclaredField("baseUrl");
		url.setAccessible(true);
		int port = URI.create((String) url.get(ProgressReportClient.getInstance())).getPort();
		return StubServer.start(port, new File("src/main/assets/units/units2.zip"), new File("stubs/stubserver/units.zip"));
	}

	/**
	 * The start installs the bundled units on a thread of its own. The flow engine outlives an
	 * application here: the start's flows and state keys go into a fresh one, as in a new process.
	 */
	public static void startedApp() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000);
			}
		}
		dropFlows();
		TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		Method loadFlows = TrainerApplication.class.getDeclaredMethod("loadFlows");
		loadFlows.setAccessible(true);
		loadFlows.invoke(app);
		TrainerApplication.getApplicationHelper().setup(app);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next start makes its own flow engine. */
	public static void dropFlows() throws Exception {
		Field instance = FlowEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main thread's work until the condition holds, as the app's background work ends. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}

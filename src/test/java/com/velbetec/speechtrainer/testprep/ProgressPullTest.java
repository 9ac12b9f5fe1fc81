package com.velbetec.speechtrainer.testprep;

import static com.velbetec.speechtrainer.testprep.LessonsSupport.until;
import static org.junit.Assert.*;

import android.content.Context;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.testprep.web.progressreport.IWebCallTracker;
import com.velbetec.speechtrainer.testprep.web.progressreport.ProgressReportClient;
import com.velbetec.speechtrainer.unit.media.ActivityType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** K12's progress on the progress server: what a device reported comes back into another device's database. */
@RunWith(RobolectricTestRunner.class)
public class ProgressPullTest {

	/** Counts the calls the client ends with. */
	static class Calls implements IWebCallTracker {
		int finished;
		int failed;

		public void onStarted() {
		}

		public void onFinished() {
			finished++;
		}

		public void onFailure() {
			failed++;
		}

		public void onFailedForParameter() {
			failed++;
		}
	}

	@Test
	public void reportedScoresComeBackIntoAFreshDatabaseAndAServerGoneFails() throws Exception {
		final StubServer server = LessonsSupport.startServer();
		Context app = RuntimeEnvironment.getApplication();
		TrainerApplication.getLessonRepository().saveCredentials("k12-session", "key", "signature");

		// a quiz and a listening saved on one device go to the server
		ProgressDatabase first = new ProgressDatabase(app);
		first.saveQuizScore(3L, 2001L, 1, ActivityType.listen, 20.0, 80f, 2, 2);
		first.saveListenScore(3L, 2001L, 2, ActivityType.listen, 12.0);
		until(() -> server.getProgressReports("k12-session").size() == 2);

		// a fresh install pulls them
		app.deleteDatabase("ProgressData");
		ProgressDatabase fresh = new ProgressDatabase(app);
		assertTrue(fresh.getProgressMap(3).isEmpty());
		final Calls calls = new Calls();
		ProgressReportClient.getInstance().fetchClientProgress(calls, fresh);
		until(() -> calls.finished == 1);
		assertEquals(Integer.valueOf(80), fresh.getProgressMap(3).get(2001L));
		assertTrue(fresh.getTaskIdsForUnit(2001).containsKey(2));

		server.stop();
		ProgressReportClient.getInstance().fetchClientProgress(calls, fresh);
		until(() -> calls.failed == 1);
		assertEquals(Integer.valueOf(80), fresh.getProgressMap(3).get(2001L));
	}
}

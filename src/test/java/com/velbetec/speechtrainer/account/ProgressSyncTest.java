/*
 * Saves a speaking result, sends reports through the connector and reads them back from the LMS
 * side, then empties the local results, forgets the last sync time and syncs to get the result
 * back.
 */
package com.velbetec.speechtrainer.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.AppInitializer;
import com.velbetec.speechtrainer.TrainerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.common.lms.client.LmsClient;

/** Progress reports to the LMS and the sync that brings them back, through the connector the start makes. */
@RunWith(RobolectricTestRunner.class)
public class ProgressSyncTest {

	@Test
	public void aReportHoldsTheSavedResultsAndASyncOnAFreshInstallBringsThemBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Joins every AppInitializer thread, up to 10 seconds each, so the bundled units exist
		// before results for unit 1006 are written.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof AppInitializer) {
				thread.join(10000); // the start installs the bundled units
			}
		}
		SyncClient lms = TrainerApplication.getLmsConnection();
		lms.registerNewUser("bo@example.com", "secret");
		LmsConnectorImpl.LoginResult login = lms.openSession("bo@example.com", "secret", null);
		lms.getSettings().saveCredentials(login.account.sessionId, login.account.credentialKey, login.account.credentialSecret);

		// A dialog of unit 1006 saved: grade 2.5 over 7 sentences.
		assertEquals(0, TrainerApplication.getProgressTracker().averageScoreForUnit(1006), 0);
		SQLiteDatabase db = app.openOrCreateDatabase("UserData", 0, null);
		db.execSQL("INSERT INTO SpeakingSession (UnitId, UnitLevel, SessionTime, DialogNumber, DialogGrade, NumOfSentences)"
				+ " VALUES (1006, 1, 1000, 2, 2.5, 7)");
		lms.sendReports(app);
		String stored = "";
		// Polls up to 750 times 20 ms, about 15 seconds, idling the main looper each round so
		// posted callbacks run, until the stored sync text holds a report.
		for (int i = 0; i < 750 && !stored.contains("<Report"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			stored = LmsClient.fetchSync(login.account.sessionId, 0, null);
		}
		// The report line lists the row's values in column order after the session kind: unit,
		// level, time, dialog number, grade and sentence count.
		assertTrue(stored, stored.contains("speaking,1006,1,1000,2,2.5,7"));

		// A fresh install: no results, never synced.
		db.execSQL("DELETE FROM SpeakingSession");
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("LAST_SYNC_TIME_KEY").commit();
		assertEquals(0, TrainerApplication.getProgressTracker().averageScoreForUnit(1006), 0);
		// Stays null until the listener runs, so the loop below can tell an unfinished sync from a
		// failed one.
		final Boolean[] synced = new Boolean[1];
		lms.sync();
		lms.addListener(new SyncTask.SyncListener() {
			@Override
			public void onSyncFinished(boolean success) {
				synced[0] = success;
			}
		});
		for (int i = 0; i < 750 && synced[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Boolean.TRUE, synced[0]);
		// The single row brought back gives unit 1006 an average of 2.5.
		assertEquals(2.5, TrainerApplication.getProgressTracker().averageScoreForUnit(1006), 0);
	}
}

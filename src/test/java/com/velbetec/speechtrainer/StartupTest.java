/*
 * Checks what the manifest's Application sets up when Robolectric starts it: the session,
 * repositories, progress tracker and LMS connector, the UserData database and its tables, the
 * bound download service, and settings and session values that survive being read again through
 * new instances.
 */
package com.velbetec.speechtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.velbetec.speechtrainer.account.LmsConnectorImpl;
import com.velbetec.speechtrainer.data.sqlite.PreferenceUserData;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.data.sqlite.UnitsDataRepository;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SP's start through the Application of the manifest, and the stores it makes. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * The Application Robolectric created from the manifest, already started before the test body
	 * runs.
	 */
	private final TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();

	@Test
	public void startCreatesTheDatabaseEveryRepositoryAndTheConnector() {
		assertTrue(TrainerApplication.getSession() instanceof PreferenceUserData);
		assertTrue(TrainerApplication.getUnitRepository() instanceof UnitsDataRepository);
		assertTrue(TrainerApplication.getProgressTracker() instanceof ScoreCalculator);
		assertTrue(TrainerApplication.getLmsConnection() instanceof LmsConnectorImpl);
		// The connector's settings object is the very session the application hands out, so writes
		// through either are seen by both.
		assertSame(TrainerApplication.getSession(), TrainerApplication.getLmsConnection().getSettings());

		// The repositories' database holds the schema's ten tables.
		assertNotNull(TrainerApplication.getUnitRepository().getAllUnits());
		List<String> tables = new ArrayList<>();
		// Opens the database under the name the repositories use and lists its tables from
		// sqlite_master; containsAll allows extra tables, and the list serves as the failure
		// message.
		Cursor c = app.openOrCreateDatabase("UserData", 0, null)
				.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("Units", "Categories", "UnitsCategories",
				"CategoriesInfo", "SpeakingSession", "SessionSentence", "ListeningSession", "UnitStartEnd",
				"AppStartEnd", "ServerMessages")));

		// The start binds the download service; Robolectric binds nothing by itself, so the test hands it
		// the service and binds again as a restart does: its controller reaches the application.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// setupService builds and creates the service; registering its binder for the service's
		// intent makes the next bind succeed with that binder.
		DownloaderService service = Robolectric.setupService(DownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.bindDownloaderService();
		// The connection callback is posted to the main looper, so the looper has to be idled
		// before the application holds the service.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(service, TrainerApplication.getDownloaderService());
		assertEquals("en", TrainerApplication.getAppState().getLanguage());
		assertNotNull(TrainerApplication.getIntentsProvider().getNextScreenIntent().getComponent());
	}

	@Test
	public void settingsKeepWhatTheirCallersWrite() {
		UserSettings settings = TrainerApplication.getAppSettings();
		settings.putSetting(UserDataKey.IPS, "http://127.0.0.1");
		settings.putString(UserDataKey.USER_NAME, "ann@example.com");
		settings.putLong(UserDataKey.SESSION_EXPIRATION_MILLIS, 1234L);
		settings.putBoolean("zip_file_extracted", true);

		UserSettings.init(app); // as after a restart
		// After init, the reads below go through the instance getInstance now returns, so they
		// show only what survived the reinitialisation.
		settings = UserSettings.getInstance();
		assertEquals("http://127.0.0.1", settings.getValue(UserDataKey.IPS));
		assertEquals("ann@example.com", settings.getString(UserDataKey.USER_NAME));
		// A long written with putLong reads back as the text "1234" through getSetting and as a
		// Long through getLong.
		assertEquals("1234", settings.getSetting(UserDataKey.SESSION_EXPIRATION_MILLIS));
		assertEquals(Long.valueOf(1234L), settings.getLong(UserDataKey.SESSION_EXPIRATION_MILLIS));
		assertTrue(settings.getBoolean("zip_file_extracted", false));
		assertTrue(settings.remove(UserDataKey.USER_NAME));
		// remove reports whether the key was present: true the first time, false once it is gone.
		assertFalse(settings.remove(UserDataKey.USER_NAME));
		assertNull(settings.get(UserDataKey.USER_NAME));
		// A missing key gives null from getLong, not zero.
		assertNull(settings.getLong(UserDataKey.PASSWORD));
	}

	@Test
	public void sessionKeepsCredentialsAndSessionUntilLogout() {
		Session session = TrainerApplication.getSession();
		assertFalse(session.hasCredentials());
		session.setCredentials("ann@example.com", "secret", false);
		session.saveCredentials("session-1", "key", "signature");
		session.setSupportedLanguages(new ArrayList<>(Arrays.asList("en")));
		session.setPlan(Session.Plan2.SUBSCRIPTION);

		// createSession builds a second session that reads what the first one wrote, like the one
		// a restart would make.
		Session restarted = app.createSession();
		assertEquals("ann@example.com", restarted.getUsername());
		assertEquals("secret", restarted.getPassword());
		assertTrue(restarted.hasCredentials());
		assertFalse(restarted.isGuestMode());
		assertEquals("session-1", restarted.getSessionId());
		assertEquals("key", restarted.getRemoteResourceKey());
		assertEquals("signature", restarted.getRemoteResourceSignature());
		assertEquals(Arrays.asList("en"), restarted.getSupportedLanguages());
		assertEquals(Session.Plan2.SUBSCRIPTION, restarted.getPlan());

		restarted.logout();
		restarted.refresh();
		// logout and refresh go through the second session, yet the checks are on the first, so
		// the cleared state reaches it: the session id becomes empty, the username null, and guest
		// mode returns.
		assertEquals("", session.getSessionId());
		assertNull(session.getUsername());
		assertTrue(session.isGuestMode());
		assertFalse(session.hasCredentials());
	}
}

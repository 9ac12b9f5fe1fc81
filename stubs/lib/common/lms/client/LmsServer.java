package lib.common.lms.client;

import android.app.Application;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the LMS server behind the client library (DESIGN.md): its accounts, sessions and
 * reports, kept in the app's private file "lms_server.json", so they outlive a restart of the app.
 * Codes: 2 user name and password do not match, 4 the user exists, 12 the session is invalid,
 * 10001 too many devices.
 */
final class LmsServer {

	static final int WRONG_PASSWORD = 2;
	static final int USER_EXISTS = 4;
	static final int INVALID_SESSION = 12;
	static final int TOO_MANY_DEVICES = 10001;

	static final int MAX_DEVICES = 3;
	static final long SESSION_MILLIS = 24L * 60 * 60 * 1000;

	static class Report {
		long time;
		String content;
	}

	static class Account {
		long userId;
		String login;
		String password;
		/** The token of the last password reset asked for, which the server mails to the login. */
		String resetToken;
		List<String> devices = new ArrayList<String>();
		List<Report> reports = new ArrayList<Report>();
	}

	static class Session {
		long userId;
		long expires;
	}

	static class State {
		long nextUserId = 1;
		Map<String, Account> accounts = new LinkedHashMap<String, Account>();
		Map<String, Session> sessions = new LinkedHashMap<String, Session>();

		Account find(String login) {
			return login == null ? null : accounts.get(login.toLowerCase(Locale.ROOT));
		}

		Account create(String login, String password) {
			Account account = new Account();
			account.userId = nextUserId++;
			account.login = login;
			account.password = password;
			accounts.put(login.toLowerCase(Locale.ROOT), account);
			return account;
		}

		void rename(Account account, String login, String password) {
			accounts.values().remove(account);
			account.login = login;
			account.password = password;
			accounts.put(login.toLowerCase(Locale.ROOT), account);
		}

		/** The account of a live session; LmsException 12 otherwise. */
		Account bySession(String sessionId) throws LmsException {
			Session session = sessionId == null ? null : sessions.get(sessionId);
			if (session == null || session.expires < System.currentTimeMillis()) {
				throw new LmsException(INVALID_SESSION, "The session is not valid");
			}
			for (Account account : accounts.values()) {
				if (account.userId == session.userId) {
					return account;
				}
			}
			throw new LmsException(INVALID_SESSION, "The session's user is gone");
		}

		/** Counts the device, refusing one more than MAX_DEVICES. */
		void addDevice(Account account, String device) throws LmsException {
			if (device == null || device.isEmpty() || account.devices.contains(device)) {
				return;
			}
			if (account.devices.size() >= MAX_DEVICES) {
				throw new LmsException(TOO_MANY_DEVICES, "Too many devices for this account");
			}
			account.devices.add(device);
		}

		/** Opens a session for the account and tells it as an AccountInfo. */
		Accounts.AccountInfo signIn(Account account) {
			String sessionId = UUID.randomUUID().toString();
			Session session = new Session();
			session.userId = account.userId;
			long now = System.currentTimeMillis();
			session.expires = now + SESSION_MILLIS;
			sessions.put(sessionId, session);
			Accounts.AccountInfo info = new Accounts.AccountInfo();
			info.status = 0;
			info.userId = account.userId;
			info.userName = account.login;
			info.sessionId = sessionId;
			info.credentialKey = "sip" + account.userId;
			info.credentialSecret = UUID.nameUUIDFromBytes(sessionId.getBytes(StandardCharsets.UTF_8)).toString();
			info.serverTime = formatTime(session.expires);
			info.clientTime = formatTime(now);
			// the languages the units' strings come in
			info.languages.add("en");
			info.languages.add("es");
			info.metadataUrl = sdk.core.server.config.ServerConfig.getActive().getBaseUrl() + "/services/units/metadata";
			info.units = info.metadataUrl;
			return info;
		}
	}

	private LmsServer() {
	}

	private static File file() throws IOException {
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return new File(app.getFilesDir(), "lms_server.json");
		} catch (ReflectiveOperationException e) {
			throw new IOException("No application to keep the LMS data in", e);
		}
	}

	static synchronized State load() throws IOException {
		File file = file();
		if (!file.exists()) {
			return new State();
		}
		return new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), State.class);
	}

	static synchronized void save(State state) throws IOException {
		File file = file();
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new Gson().toJson(state).getBytes(StandardCharsets.UTF_8));
	}

	static String formatTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}

package lib.common.lms.client;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the LMS client library (DESIGN.md): the licence server. It grants no licence: every
 * request of a live session is answered with status 3, the licence has expired.
 */
public final class LicenseService implements Connections {

	/** A licence: its expiry, licensed units and categories, the trial flag and subscriptions. */
	public static class LicenseInfo extends ConnectionInfo {
		public long expirationTime = -1;
		public long[] units = new long[0];
		public boolean trial = true;
		public long[] features = new long[0];
		public Map<Long, Long> scores = new HashMap<Long, Long>();
		public String licenseKey;
	}

	private LicenseService() {
	}

	public static LicenseInfo fetchLicense(String sessionId) throws LmsException, IOException, SAXException {
		LmsServer.load().bySession(sessionId);
		LicenseInfo license = new LicenseInfo();
		license.status = 3;
		return license;
	}

	/** The milliseconds of a time the LMS wrote (UTC, ISO 8601); 0 for none. */
	public static long toMillis(String time) {
		if (time == null || time.isEmpty()) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}

package lib.common.lms.client;

import org.xml.sax.SAXException;

import java.io.IOException;

/** Stand-in for the LMS client library (DESIGN.md): the speech server account and the reports. */
public final class SipService {

	/** The account on the speech recognition server that belongs to a session. */
	public static class SipAccount {
		public String userName;
		public String deviceId;
	}

	/** The reports a user sent in a time range, one a line. */
	public static class Report {
		public String content;
	}

	private SipService() {
	}

	public static SipAccount fetchSipAccount(String sessionId) throws LmsException, IOException, SAXException {
		LmsServer.Account account = LmsServer.load().bySession(sessionId);
		SipAccount sip = new SipAccount();
		sip.userName = "sip" + account.userId;
		sip.deviceId = account.devices.isEmpty() ? null : account.devices.get(account.devices.size() - 1);
		return sip;
	}

	public static Report fetchReport(String sessionId, long from, long to) throws LmsException, IOException, SAXException {
		LmsServer.Account account = LmsServer.load().bySession(sessionId);
		StringBuilder content = new StringBuilder();
		for (LmsServer.Report report : account.reports) {
			if (report.time >= from && report.time <= to) {
				content.append(report.content).append('\n');
			}
		}
		Report report = new Report();
		report.content = content.toString();
		return report;
	}
}

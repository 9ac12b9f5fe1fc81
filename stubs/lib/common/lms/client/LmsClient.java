package lib.common.lms.client;

import org.xml.sax.SAXException;

import java.io.IOException;

/**
 * Stand-in for the LMS client library (DESIGN.md): progress reports sent to the LMS, and the sync
 * that serves them back, as XML: a SyncResult with its timestamp and the reports, oldest first.
 */
public final class LmsClient {

	private LmsClient() {
	}

	/** The reports stored since the given time (all when since is null). */
	public static String fetchSync(String sessionId, long lastSync, Long since) throws LmsException, IOException, SAXException {
		LmsServer.Account account = LmsServer.load().bySession(sessionId);
		StringBuilder xml = new StringBuilder("<SyncResult timestamp=\"").append(System.currentTimeMillis()).append("\">");
		for (LmsServer.Report report : account.reports) {
			if (since == null || report.time > since) {
				xml.append("<Report time=\"").append(report.time).append("\"><![CDATA[")
						.append(report.content.replace("]]>", "]]]]><![CDATA[>")).append("]]></Report>");
			}
		}
		return xml.append("</SyncResult>").toString();
	}

	public static void sendReport(String sessionId, String report) throws LmsException, IOException, SAXException {
		LmsServer.State state = LmsServer.load();
		LmsServer.Account account = state.bySession(sessionId);
		LmsServer.Report stored = new LmsServer.Report();
		stored.time = System.currentTimeMillis();
		stored.content = report;
		account.reports.add(stored);
		LmsServer.save(state);
	}
}

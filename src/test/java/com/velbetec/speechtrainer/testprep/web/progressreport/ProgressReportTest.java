/*
 * Checks two parts of progress reporting. The first test starts the stub server on the port of the
 * progress client's fixed base URL, saves one quiz score through ProgressDatabase, polls the
 * server until a report arrives under the current session id and checks its fields, then polls the
 * progress table until the row's input_status reads reported. The second feeds
 * JsonResponseConverter a well-formed result and then text it cannot parse, and expects null for
 * the second rather than the earlier result.
 */
package com.velbetec.speechtrainer.testprep.web.progressreport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.v4.pojos.JsonResponseConverter;
import com.velbetec.speechtrainer.unit.v4.pojos.ResponseResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import retrofit.mime.TypedByteArray;
import stubserver.StubServer;

/** A quiz score saved in the progress database goes to the server, and is kept as reported once it took it. */
@RunWith(RobolectricTestRunner.class)
public class ProgressReportTest {

	private StubServer server;

	@After
	public void stopServer() {
		// The server stays null when the converter test runs, since it starts none, or when
		// starting fails.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void aSavedQuizScoreIsReportedWithItsCountsAndThenKeptAsReported() throws Exception {
		// the client keeps the address it was built with: the server takes that port
		Field baseUrl = ProgressReportClient.class.getDeclaredField("baseUrl");
		baseUrl.setAccessible(true);
		server = StubServer.start(URI.create((String) baseUrl.get(ProgressReportClient.getInstance())).getPort());
		ProgressDatabase db = new ProgressDatabase(RuntimeEnvironment.getApplication());

		// The checks below show where these values go: 3 as category_id, 2001 as unit_id, listen
		// as type, 50f as grade "50.0", then 1 and 2 as correct_answers and questions_answered.
		db.saveQuizScore(3L, 2001L, 1, ActivityType.listen, 42.0, 50f, 1, 2);

		String session = String.valueOf(TrainerApplication.getSession().getSessionId());
		// Up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds; no
		// failure here, as reports.get(0) below throws if nothing came.
		for (int i = 0; i < 100 && server.getProgressReports(session).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		List<Map<String, String>> reports = server.getProgressReports(session);
		Map<String, String> report = reports.get(0);
		assertEquals("2001", report.get("unit_id"));
		assertEquals("3", report.get("category_id"));
		assertEquals("listen", report.get("type"));
		assertEquals("quiz", report.get("activity"));
		assertEquals("50.0", report.get("grade"));
		assertEquals("1", report.get("correct_answers"));
		assertEquals("2", report.get("questions_answered"));

		String status = null;
		for (int i = 0; i < 100 && !"reported".equals(status); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The row is found by unit id; with no row moveToFirst is false, status stays null and
			// the loop carries on.
			Cursor c = db.getReadableDatabase().rawQuery("SELECT input_status FROM progress WHERE unit_id = ?", new String[]{"2001"});
			status = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			Thread.sleep(50);
		}
		assertEquals("reported", status);
	}

	@Test
	public void aFailedParseGivesNoResultRatherThanTheLastOne() {
		JsonResponseConverter converter = new JsonResponseConverter(ResponseResult.class);
		// A resultCode of 0 parses to a result that reports ok.
		Object ok = converter.fromBody(new TypedByteArray("text/xml", "<Result resultCode=\"0\"/>".getBytes(StandardCharsets.UTF_8)), ResponseResult.class);
		assertTrue(((ResponseResult) ok).isOk());
		// The same converter is reused, so the null shows the failed parse does not hand back the
		// result from the call before.
		assertNull(converter.fromBody(new TypedByteArray("text/xml", "not xml".getBytes(StandardCharsets.UTF_8)), ResponseResult.class));
	}
}

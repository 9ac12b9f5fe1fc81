/*
 * Uploads progress reports in the background: for every report id the application helper lists, it
 * asks the ProgressTracker for a report covering activity since that id's last upload and sends it
 * to the LMS under the session id from the SyncClient's settings. Each id's last upload time lives
 * in the default shared preferences under its own key. A failure on one id is logged and does not
 * stop the others.
 */
package com.velbetec.speechtrainer.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.progress.ProgressTracker;

import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;
import lib.common.lms.client.LmsClient;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends each report id from the application helper independently and produces no result.
 */
public class ReportTask extends AsyncTask<ReportTask.ReportParams, Void, Void> {

  public static class ReportParams {
    public final Context context;
    public final SyncClient client;
    public final ProgressTracker reportSource;

    public ReportParams(Context context, SyncClient client, ProgressTracker reportSource){
      this.context = context;
      this.client = client;
      this.reportSource = reportSource;
    }
  }


  private static final String TAG = ReportTask.class.getName();
  /**
   * Each report id gets its own preferences key, e.g. id "weekly" maps to
   * "weekly_LAST_PROGRESS_REPORT_TIME_KEY", so ids track their upload times independently.
   */
  private static String progressKey(String key) {
	  return key + "_LAST_PROGRESS_REPORT_TIME_KEY";
  }
  
  @Override
  protected Void doInBackground(ReportParams... params) {
    ReportParams param = params[0];
    // The handle from acquire is passed back to release after the loop; per-id exceptions are
    // caught so one failing id cannot skip the release.
    Object ok = OriginOfLifeService.acquire(param.context);
    ProgressTracker reportSource = param.reportSource;

    for (String key : TrainerApplication.getApplicationHelper().getReportIds()) {
      try {
        sendReport(key, param, reportSource);
      } catch (Exception e) {
        Logger.error(TAG, String.format(
          "An error has occured while trying to send %s report to server\nException details -\n%s", 
          key, e.getMessage()));
      }
    }

    OriginOfLifeService.release(param.context,ok);
    return null;
  }

  protected void sendReport(String reportId, ReportParams params,ProgressTracker reportSource) throws LmsException, IOException, SAXException {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params.context);
    Editor edt = prefs.edit();
    // Defaults to 0 when the id was never sent, so the first report is built from time zero.
    long lastProgressReportSent = prefs.getLong(progressKey(reportId), 0);

    String report = params.reportSource.buildReport(reportId, lastProgressReportSent);
    // A null report means there is nothing to send, and the stored time is left unchanged.
    if (null != report) {
      LmsClient.sendReport(params.client.getSettings().getSessionId(), report);
      // Reached only if the upload returned without throwing, so a failed upload keeps the old
      // time and the same range is rebuilt next run.
      edt.putLong(progressKey(reportId), System.currentTimeMillis());
      edt.commit();
    }
  }
}

/*
 * Pulls sync data from the LMS in the background, applies it to a ProgressTracker, then tells
 * registered listeners whether it succeeded. The last applied sync timestamp is kept in the
 * default shared preferences under LAST_SYNC_TIME_KEY. It is sent with each fetch and advanced
 * only when the tracker reports it applied the data. resetLastSyncTime sets it back to zero, so
 * the next fetch sends 0 and any newer server timestamp is applied.
 */
package com.velbetec.speechtrainer.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;

import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;
import lib.common.lms.client.LmsClient;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class SyncTask extends AsyncTask<SyncTask.SyncParams, Void, Boolean> {
	static public  interface SyncListener {
	    public void onSyncFinished(boolean success);
	}

	static public class SyncParams {
		public final Context context;
		public final SyncClient client;
		public final ProgressTracker processor;
		/**
		 * -1 means no lower bound was given; performSync then passes null instead of a time.
		 */
		public final long sinceTime;

		public SyncParams(Context context, SyncClient client, ProgressTracker progress) {
			this(context, client, progress, -1);
		}

		public SyncParams(final Context context, final SyncClient client, final ProgressTracker progress, long since) {
			this.context = context;
			this.client = client;
			this.processor = progress;
			this.sinceTime = since;
		}
	}
	private static final String TAG = ReportTask.class.getName();
	private List<SyncListener> listeners = new ArrayList<SyncTask.SyncListener>();

	private boolean performSync(final SyncParams params, ProgressTracker progress) 
			throws Exception 
	{
		// The result counts as success only when data arrived, was newer than the stored time and
		// was applied; every other path returns false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params.context);
		long lastSyncTime = prefs.getLong("LAST_SYNC_TIME_KEY", 0);
		String result = LmsClient.fetchSync(params.client.getSettings().getSessionId(), lastSyncTime, params.sinceTime != -1 ? params.sinceTime : null);
		if (result != null) {
		    // Non-strict reading lets the XML carry elements SyncResult does not map without
		    // failing the parse.
		    SyncResult syncData = new Persister().read(SyncResult.class, result, false);
		    // Data not newer than the stored time is not applied, e.g. stored 500 and server
		    // timestamp 500 returns false.
		    if (syncData.getTimestamp() > lastSyncTime) {
	        	boolean processed = progress.applySync(syncData);
	            if (processed) {
	                // The time is stored only after applySync succeeds, so failed data is fetched
	                // again next run.
	                Editor edt = prefs.edit();
	                edt.putLong("LAST_SYNC_TIME_KEY", syncData.getTimestamp());
	                edt.commit();
			    	Logger.info(TAG, "Sync finished");
	            } else {
	            	Logger.info(TAG, "Sync finished with error");
	            }
		        return processed;
		    }
		}
	    return false;
	}

	@Override
	protected Boolean doInBackground(SyncParams... params) {
		SyncParams param = params[0];
		boolean success = false;
		// Release sits in finally so the handle is returned even when the fetch, parse or apply
		// throws.
		Object ok = OriginOfLifeService.acquire(param.context);
		try {
			success = performSync(param, param.processor);
		} catch (Exception e) {
			Logger.logException(TAG, e);
		} finally {
			OriginOfLifeService.release(param.context, ok);
		
		}
		// Stays false when performSync threw, so listeners see a failure.
		return success;
	}
	
	public void resetLastSyncTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Editor edt = prefs.edit();
        edt.putLong("LAST_SYNC_TIME_KEY", 0);
        edt.commit();
	}
	
	public void addListener(SyncListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SyncListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground, passing its result to every listener in the
		// order added.
		for (SyncListener l : listeners)
			l.onSyncFinished(result);
	}
}

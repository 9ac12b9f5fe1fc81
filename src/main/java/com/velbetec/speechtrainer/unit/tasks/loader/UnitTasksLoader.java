/*
 * Builds a TaskUnit from the unit's task menu file and starts a background download of the unit's
 * localized strings into UnitStrings. The menu queue holds one source, applyConfig stores that
 * source's data as the file path, and buildUnit parses that path with Simple XML. The string
 * download runs apart from the build, so the returned unit does not depend on it.
 */
package com.velbetec.speechtrainer.unit.tasks.loader;

import android.os.AsyncTask;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.builders.DownloadResult;
import com.velbetec.speechtrainer.unit.builders.ResourceLoader;
import com.velbetec.speechtrainer.unit.builders.UnitLoader;
import com.velbetec.speechtrainer.unit.builders.UnitSource;
import com.velbetec.speechtrainer.unit.builders.UnitStringsRequest;
import com.velbetec.speechtrainer.unit.v4.pojos.UnitTasks;

import sdk.common.util.Logger;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/*
  Loads the unit's tasks from "UnitMenu.xml" and downloads the unit's strings in the background.
  If the tasks can't be read, the TaskUnit returned by the loader has no tasks (null).
*/
public class UnitTasksLoader extends UnitLoader {

    private static final String TAG = "";
    /**
     * Written by applyConfig and read by buildUnit, so applyConfig must run first.
     */
    private String filePath;

    public UnitTasksLoader(Unit unit) {
        super(unit);
        // The download uses the language current when the loader is created and starts before any
        // build.
        this.downloadStrings(unit.id, TrainerApplication.getLmsConnection().getCurrentLanguage());
    }

    public void downloadStrings(long unit, String localeId) {
        Logger.info(TAG, "Downloading strings for unit: " + unit);
        // Failures are logged and swallowed, so the loader never learns whether the strings
        // arrived.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voidArr) {
                UnitStringsRequest unitStringsRequest = new UnitStringsRequest(localeId, unit);
                try {
                    String output = ResourceLoader.load(unitStringsRequest.getUrl());
                    // A null response is only logged; anything parse throws on it ends in the
                    // catch below.
                    if ( output == null)
                        Logger.warn(TAG, "Parameter output is null");
                    Logger.debug(TAG, "Trying to fetch data for - %s\n from %s", output, unitStringsRequest.getUrl());
                    unitStringsRequest.parse(output);
                    UnitStrings instance = UnitStrings.forLanguage(localeId);
                    Logger.debug(TAG, "Locale id is %s", localeId);
                    Iterator<DownloadResult.Entry> it = unitStringsRequest.getEntries().iterator();
                    while (it.hasNext()) {
                        DownloadResult.Entry res = it.next();
                        // Only null entries are skipped; empty or blank values are stored as they
                        // come.
                        if ( res != null)
                            instance.putString(unit, res.key, res.value);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Couldn't download %s. Will retry later...", e, unitStringsRequest.getUrl());
                }
                return null;
            }
        };
        // Returns at once; the constructor does not wait for the strings.
        asyncTask.execute(new Void[0]);
    }

    @Override
    public Object buildUnit() {
        UnitTasks tasks = null;
        try {
            // If applyConfig has not run, filePath is null and new File throws, which this catch
            // also handles, leaving tasks null.
            tasks = new Persister().read(UnitTasks.class, new File(this.filePath));
        } catch (Exception e) {
            // the tasks could not be read: the unit is built without them
            Logger.warn(TAG, "Could not read the tasks from %s", this.filePath, e);
        }

        return new TaskUnit(this.unit, tasks);
    }

    @Override
    protected void applyConfig(UnitSource unitSource) {
        // The source's data is used directly as the path of the file to parse.
        this.filePath = unitSource.getData();
    }

    @Override
    protected Queue<UnitSource> createMenuQueue() {
        Queue<UnitSource> queue = new LinkedList();
        // The empty braces make an anonymous subclass of UnitSource naming the menu file.
        queue.add(new UnitSource("UnitMenu.xml") {});
        return queue;
    }

}

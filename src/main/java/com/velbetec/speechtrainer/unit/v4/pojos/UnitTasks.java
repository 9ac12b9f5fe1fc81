/*
 * Maps the XML Tasks list of task summaries and loads each full ActivityTask from its own XML file
 * on demand, caching it by id. The two-argument getActivityTask does the loading. The one-argument
 * form only reads the cache and returns null for any task not yet loaded. The cache map is created
 * on the first load attempt, and a failed parse is logged and yields null without caching.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.Unit;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.common.util.Logger;

@Root(name = "Tasks")
public class UnitTasks {

    private Map<Integer, ActivityTask> mActivityTasks;

    @ElementList(entry = "Task", inline = true, name = "Task")
    private List<PreActivityTask> mTasks;

    public ActivityTask getActivityTask(int taskId) {
        ActivityTask retVal = null;
        if (mActivityTasks != null) {
            retVal = mActivityTasks.get(taskId);
        }

        return retVal;
    }

    public ActivityTask getActivityTask(Unit unit, int taskId) {
        ActivityTask retVal = null;
        if (mActivityTasks != null && mActivityTasks.containsKey(taskId)) {
            retVal = mActivityTasks.get(taskId);
        } else {
            if (mActivityTasks == null) {
                mActivityTasks = new HashMap<>();
            }
            PreActivityTask task = null;
            for (PreActivityTask t : mTasks) {
                if (t.getId() == taskId) {
                    task = t;
                    break;
                }
            }
            if (task != null) {
                // Plain concatenation, so the base path must already carry any separator the
                // location needs.
                String taskXmlLocation = unit.getBasePath() + task.getXmlDefinitionLocation();
                try {
                    retVal = new Persister().read(ActivityTask.class, new File(taskXmlLocation));
                    retVal.normalizeActivityTask();
                    // Cached under the id read from the file rather than under taskId, so later
                    // cache hits for taskId rely on the two matching; an id missing from the task
                    // list returns null and caches nothing.
                    mActivityTasks.put(retVal.getId(), retVal);
                } catch (Exception e) {
                    Logger.warn("UnitTasks", "Could not load task %d from %s", taskId, taskXmlLocation, e);
                    retVal = null;
                }
            }
        }

        return retVal;
    }

    /**
     * @return the tasks
     */
    public List<PreActivityTask> getPreActivityTasks() {
        return mTasks;
    }
}

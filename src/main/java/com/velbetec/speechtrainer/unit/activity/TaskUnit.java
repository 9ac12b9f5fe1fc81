/*
 * Pairs a unit's progress with the activity tasks parsed for it; the UnitTasksLoader from
 * createLoader builds instances, and activity lookups pass this unit to the tasks object.
 */
package com.velbetec.speechtrainer.unit.activity;

import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.tasks.loader.UnitTasksLoader;
import com.velbetec.speechtrainer.unit.v4.pojos.ActivityTask;
import com.velbetec.speechtrainer.unit.v4.pojos.UnitTasks;

/*
    A unit together with the tasks of its activities.
*/

public class TaskUnit extends UnitProgress {

    /**
     * Null when the loader could not read the task file.
     */
    private UnitTasks tasks;

    public static UnitTasksLoader createLoader(Unit unit) {
        return new UnitTasksLoader(unit);
    }

    public TaskUnit(Unit unit, UnitTasks tasksArg) {
        super(unit, true, true);
        this.tasks = tasksArg;
    }

    public ActivityTask getActivityTask(int activity_index) {
        // Requires tasks to be non-null; the loader passes null after a failed read.
        return this.tasks.getActivityTask(this.unit, activity_index);
    }

    public UnitTasks getTasks() {
        return this.tasks;
    }

}

/*
 * Maps the progress server's XML reply: a result code, an optional sync timestamp, and a tree of
 * categories, units and tasks whose leaves carry grades. The nested Unit and Category types are
 * shapes of this reply and differ from the application's own Unit and Category classes. Each list
 * here is optional and stays null, not empty, when its elements are absent.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.media.UnitType2;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The progress server's answer: its result code and the grades it holds, by category, unit and
 * task.
 */
@Root(name = "Result")
public class ResponseResult {

    /**
     * Every attribute is optional, so id, activity and grade may each be null.
     */
    @Root(name = "Task")
    public static class Task {
        /** Null for a unit's own score. */
        @Attribute(name = "id", required = false)
        private Integer id;
        @Attribute(name = "activity", required = false)
        private UnitType2 reportActivity;
        /**
         * A Float rather than a float, so a task without a grade stays null instead of reading as
         * 0.
         */
        @Attribute(name = "grade", required = false)
        private Float grade;

        public Integer getId() {
            return id;
        }

        public UnitType2 getReportActivity() {
            return reportActivity;
        }

        public Float getGrade() {
            return grade;
        }
    }

    @Root(name = "Unit")
    public static class Unit {
        @Attribute(name = "id")
        private Long id;
        /**
         * Null when the unit element has no task children.
         */
        @ElementList(required = false, inline = true)
        private List<Task> unitTasks;

        public Long getId() {
            return id;
        }

        public List<Task> getUnitTasks() {
            return unitTasks;
        }
    }

    @Root(name = "Category")
    public static class Category {
        @Attribute(name = "id")
        private Long id;
        /**
         * Null when the category element has no unit children.
         */
        @ElementList(required = false, inline = true)
        private List<Unit> units;

        public Long getId() {
            return id;
        }

        public List<Unit> getUnits() {
            return units;
        }
    }

    @Attribute(name = "resultCode")
    private int resultCode;

    /**
     * Null when the reply carries no timestamp.
     */
    @Attribute(name = "lastSyncTimeStamp", required = false)
    private Long lastSyncTimeStamp;

    @ElementList(required = false, inline = true)
    private List<Category> categories;

    /**
     * Only code 0 counts as success; any other value, negative included, is a failure.
     */
    public boolean isOk() {
        return resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Long getLastSyncTimeStamp() {
        return lastSyncTimeStamp;
    }

    public List<Category> getCategories() {
        return categories;
    }
}

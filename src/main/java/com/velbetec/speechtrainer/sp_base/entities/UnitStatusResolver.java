package com.velbetec.speechtrainer.sp_base.entities;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_base.entities.status.UnitStatus;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

/**
 * Tells what a unit of a catalogue is to the user. A unit is open when its category is open (bought,
 * or a subscription) or it is one of the category's free units, and the user has passed the levels
 * before it: the category's level (ProgressTracker.getLevelIndex), or the run of finished units
 * from its start.
 */
public class UnitStatusResolver {

    /** Whether every unit of the category is open to the user: it was bought, or the plan is a subscription. */
    public static boolean isCategoryOpen(Category category) {
        Session session = TrainerApplication.getLessonRepository();
        return Session.Plan2.SUBSCRIPTION.equals(session.getPlan())
                || session.getCompletedUnits().contains(category.getId());
    }

    /** The status of the unit among the units listed with it (in the category's order). */
    public static UnitStatus getStatusForUnit(Unit unit, List<Unit> units) {
        int index = units.indexOf(unit);
        Category category = findCategory(unit);
        boolean open = category != null && (index < category.getFreeUnitCount() || isCategoryOpen(category));
        int level = category == null ? 0 : TrainerApplication.getCourseRepository().getLevelIndex(category);
        List<Unit> finished = TrainerApplication.getCourseRepository().getCompletedUnits();
        for (int i = 0; i < units.size() && finished.contains(units.get(i)); i++) {
            level = Math.max(level, i + 1);
        }
        if (index < 0 || !open || index > level) {
            return UnitStatus.LOCKED;
        }
        if (UnitManager.getInstance().isDownloading(unit.id)) {
            return UnitStatus.IN_DOWNLOAD_PROGRESS;
        }
        return unit.isDownloaded() ? UnitStatus.ACCESSIBLE : UnitStatus.DOWNLOADABLE;
    }

    private static Category findCategory(Unit unit) {
        for (Category category : unit.categories) {
            Category known = UnitManager.getInstance().getCategory(category.getId());
            if (known != null) {
                return known;
            }
        }
        return null;
    }
}

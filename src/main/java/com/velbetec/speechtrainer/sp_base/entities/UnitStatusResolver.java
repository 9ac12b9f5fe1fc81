package com.velbetec.speechtrainer.sp_base.entities;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_base.entities.status.UnitStatus;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

/**
 * Tells what a unit of a catalogue is to the user: on the device, downloading, or to download; and
 * whether a category is open (its units beyond the free ones can be used).
 */
public class UnitStatusResolver {

    /** Whether every unit of the category is open to the user: it was bought, or the plan is a subscription. */
    public static boolean isCategoryOpen(Category category) {
        Session session = TrainerApplication.getSession();
        return Session.Plan2.SUBSCRIPTION.equals(session.getPlan())
                || session.getCompletedUnits().contains(category.getId());
    }

    /** The status of a unit in K12's catalogue: closed unless it is free or one of its categories is open. */
    public static UnitStatus getStatusForUnit(Unit unit) {
        boolean open = unit.isAvailable();
        for (Category category : unit.categories) {
            open |= isCategoryOpen(category);
        }
        return open ? getStatusForUnit(unit, null) : UnitStatus.INACCESSIBLE;
    }

    /** The status of the unit among the units listed with it. */
    public static UnitStatus getStatusForUnit(Unit unit, List<Unit> units) {
        if (UnitManager.getInstance().isDownloading(unit.id)) {
            return UnitStatus.IN_DOWNLOAD_PROGRESS;
        }
        return unit.isDownloaded() ? UnitStatus.ACCESSIBLE : UnitStatus.DOWNLOADABLE;
    }
}

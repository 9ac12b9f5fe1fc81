package com.velbetec.speechtrainer.login.lesson;

import android.app.Activity;
import android.view.View;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.download.DownloadEventListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.sp_base.entities.UnitStatusResolver;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import kotlin.jvm.functions.Function2;
import lib.ui.widgets.dialog.alert.AlertDialogBuilder;

/**
 * A unit's state, asked for by tapping its row quickly again and again: a unit beyond a category's
 * free ones needs the category bought; a unit the user may have that is not on the device can be
 * downloaded from here. The listener hears how that download ended (true when the unit is on the
 * device), on the screen's thread.
 */
public class LockedUnitDialog {

    public void show(final Unit unit, final Activity activity,
                     final Function2<? super Boolean, ? super Exception, kotlin.Unit> listener) {
        AlertDialogBuilder builder = AlertDialogBuilder.create(activity).setTitle(unit.name)
                .setPositiveButtonText(activity.getString(R.string.ok));
        if (!isBought(unit)) {
            builder.setMessage(activity.getString(R.string.locked_unit_needs_purchase));
        } else if (unit.isDownloaded() || UnitManager.getInstance().isDownloading(unit.id)) {
            builder.setMessage(activity.getString(R.string.locked_unit_on_device));
        } else {
            builder.setMessage(activity.getString(R.string.locked_unit_download))
                    .setPositiveButtonText(activity.getString(R.string.download))
                    .setPositiveButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(unit, activity, listener);
                        }
                    })
                    .setNegativeText(activity.getString(R.string.cancel));
        }
        builder.show();
    }

    /** Free units (a category's first ones) and the units of an open category. */
    private static boolean isBought(Unit unit) {
        for (Category category : unit.categories) {
            Category known = UnitManager.getInstance().getCategory(category.getId());
            if (known != null && (known.indexOf(unit) < known.getFreeUnitCount() || UnitStatusResolver.isCategoryOpen(known))) {
                return true;
            }
        }
        return false;
    }

    private static void download(final Unit unit, final Activity activity,
                                 final Function2<? super Boolean, ? super Exception, kotlin.Unit> listener) {
        DownloaderService.addListener(new DownloadEventListener() {
            @Override
            public void onDownloadProgress(long unitId, int progress) {
            }

            @Override
            public void onDownloadFinished(long unitId) {
                done(unitId, null);
            }

            @Override
            public void onDownloadFailed(long unitId, Exception error) {
                done(unitId, error);
            }

            private void done(long unitId, final Exception error) {
                if (unitId != unit.id) {
                    return;
                }
                DownloaderService.removeListener(this);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.invoke(error == null, error);
                    }
                });
            }
        });
        Long categoryId = unit.categories.isEmpty() ? null : unit.categories.get(0).getId();
        UnitManager.getInstance().download(unit.id, categoryId, TrainerApplication.getAppState().getDownloadOptions());
    }
}

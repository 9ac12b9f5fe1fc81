package com.velbetec.speechtrainer.entities;

import android.content.Context;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_base.entities.Plan;

import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.settings.UserSettings;

import java.util.List;

/**
 * The shop the app offers, by name: the one named in the settings (SHOP) unless another is loaded.
 * A loaded shop expires an hour after it was loaded.
 */
public class Shop {

    private static final long LIFETIME_MILLIS = 60L * 60 * 1000;

    private String name;
    private long loadedAt = -1;

    public static Shop create() {
        return new Shop();
    }

    public boolean isExpired() {
        return loadedAt < 0 || System.currentTimeMillis() - loadedAt > LIFETIME_MILLIS;
    }

    public void load(Context context) {
        load(UserSettings.getInstance().get(UserDataKey.SHOP), context);
    }

    /** The purchase plans the shop offers, as the server last sent them. */
    public List<Plan> getPlans() {
        return TrainerApplication.getPurchasePlan().getPlans();
    }

    public void load(String name, Context context) {
        this.name = name;
        loadedAt = System.currentTimeMillis();
    }
}

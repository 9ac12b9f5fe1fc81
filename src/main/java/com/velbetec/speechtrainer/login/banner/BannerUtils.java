package com.velbetec.speechtrainer.login.banner;

import com.velbetec.speechtrainer.sp_base.entities.Banner;
import com.velbetec.speechtrainer.unit.UnitManager;

import java.util.Iterator;
import java.util.List;

/**
 * Readies banners for showing.
 */
public final class BannerUtils {

    private BannerUtils() {
    }

    /** Drops the banners of categories the app does not hold. */
    public static void prepare(List<Banner> banners) {
        for (Iterator<Banner> it = banners.iterator(); it.hasNext(); ) {
            if (UnitManager.getInstance().getCategory(it.next().getRelatedCategoryId()) == null) {
                it.remove();
            }
        }
    }
}

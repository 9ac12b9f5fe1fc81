package com.velbetec.speechtrainer.sp_base.entities;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners shown in the shop and the catalogue, as the server described them (JSON:
 * {"banners": [Banner, ...]}).
 */
public class BannerListMetadata {

    private List<Banner> banners = new ArrayList<Banner>();

    /** The metadata the text describes; null for an empty text. */
    public static BannerListMetadata fromString(String json) {
        return new Gson().fromJson(json, BannerListMetadata.class);
    }

    public List<Banner> getBanners() {
        return banners;
    }

    /** The first banner about the category, or null. */
    public Banner getBannerForCategoryId(Long categoryId) {
        for (Banner banner : banners) {
            if (categoryId != null && banner.getRelatedCategoryId() == categoryId) {
                return banner;
            }
        }
        return null;
    }
}

package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import android.content.Context;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;
import com.velbetec.speechtrainer.unit.builders.Category;

import sdk.core.catalog.model.CatalogItem;

/**
 * Dresses a category for the screens that show it.
 */
public class CategoryStyler {

    /** The category as the shop sells it. */
    public CatalogItem style(Category category) {
        return style(category, (Context) null);
    }

    /** The category as the shop sells it, with the first purchase plan that opens it. */
    public CatalogItem style(Category category, Context context) {
        Plan selling = null;
        PurchasePlan plans = TrainerApplication.getPurchasePlan();
        for (int i = 0; plans != null && selling == null && i < plans.getPlans().size(); i++) {
            if (plans.getPlans().get(i).getCategoryIds().contains(category.getId())) {
                selling = plans.getPlans().get(i);
            }
        }
        return style(category, selling);
    }

    /** The category as the plan (none: nothing) sells it; bought when the licence holds it. */
    public CatalogItem style(Category category, Plan plan) {
        CatalogItem item = new CatalogItem();
        item.categoryId = category.getId();
        item.name = category.getName();
        item.title = category.getName();
        item.description = category.getDescription();
        item.imageUrl = category.getImageUrl();
        item.colorHex = category.getColor();
        if (plan != null) {
            item.id = plan.getId();
            item.billerPlanId = plan.getBillerPlanId();
            item.price = plan.getPrice();
            item.currency = plan.getCurrency();
            if (plan.getTitle() != null) {
                item.title = plan.getTitle();
            }
            if (plan.getDescription() != null) {
                item.description = plan.getDescription();
            }
        }
        item.available = !TrainerApplication.getSession().getCompletedUnits().contains(category.getId());
        return item;
    }

    /** The category as the shop sells it, before its purchase plan is known. */
    public CatalogItem prepare(Category category) {
        return style(category, (Plan) null);
    }

    /** The category as its purchase plan sells it. */
    public CatalogItem apply(Category category, Context context) {
        return style(category, context);
    }
}

/*
 * Lists purchase plans as shop rows and starts a purchase when an unowned plan is tapped. The
 * constructor copies the map's plans into a list once, so the rows follow the map's iteration
 * order at that moment and later changes to the map are not seen; the owned categories, by
 * contrast, are read on every bind. Each bind chooses between a price with a buy listener and the
 * purchased label, and buy turns the plan into a CatalogItem before handing it to PurchaseHandler.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velbetec.payments.PurchaseFlow;
import com.velbetec.payments.playstore.billing.StoreProduct;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.PurchaseHandler;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sdk.core.catalog.model.CatalogItem;

/**
 * The purchase plans of the shop, each with its price: the store's, when the store sells it, else
 * the plan's own. A plan whose categories the user owns shows as bought; tapping another buys it,
 * after a confirmation where the app asks for one.
 */
public class ShopProductAdapter extends BaseAdapter {

    private final Map<String, StoreProduct> storeProducts;
    private final List<Plan> plans;
    private final Activity activity;
    private final PurchaseFlow purchaseFlow;
    private final Set<Long> ownedCategories;

    /**
     * @param storeProducts the store's products by biller id; null for those the store last listed
     * @param purchaseFlow  told how a purchase ended; null for a PurchaseHandler of the plan bought
     */
    public ShopProductAdapter(Map<String, StoreProduct> storeProducts, Map<Long, Plan> plansById, Activity activity,
                              PurchaseFlow purchaseFlow, Set<Long> ownedCategories) {
        this.storeProducts = storeProducts;
        this.plans = new ArrayList<Plan>(plansById.values());
        this.activity = activity;
        this.purchaseFlow = purchaseFlow;
        this.ownedCategories = ownedCategories;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Plan getItem(int position) {
        return plans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return plans.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        Plan plan = getItem(position);
        // A plan with no categories is always enabled; otherwise it is disabled only when every
        // one of its category ids is owned, e.g. owned {1, 2} disables a plan of [1, 2] but not
        // one of [1, 3].
        return plan.getCategoryIds().isEmpty() || !ownedCategories.containsAll(plan.getCategoryIds());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.shop_plan_item_layout, parent, false);
        }
        final Plan plan = getItem(position);
        ((TextView) convertView.findViewById(R.id.plan_title)).setText(plan.getTitle());
        ((TextView) convertView.findViewById(R.id.plan_description)).setText(plan.getDescription());
        TextView price = (TextView) convertView.findViewById(R.id.plan_price);
        if (isEnabled(position)) {
            price.setText(priceOf(plan));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buy(plan);
                }
            });
        } else {
            price.setText(R.string.purchased);
            // Clearing the listener matters because the row may be recycled from a plan that was
            // still for sale.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }

    private String priceOf(Plan plan) {
        // The map given to the constructor wins; without one, the application helper's products
        // are fetched each time a price is shown.
        Map<String, StoreProduct> products = storeProducts != null ? storeProducts
                : TrainerApplication.getApplicationHelper().getStoreProducts();
        // Store prices are matched on the plan's biller id; a plan the store does not list falls
        // back to its own price and currency on two lines, e.g. "9.99\nUSD".
        if (products != null && products.containsKey(plan.getBillerPlanId())) {
            return products.get(plan.getBillerPlanId()).getPrice();
        }
        return plan.getPrice().toPlainString() + "\n" + plan.getCurrency();
    }

    private void buy(Plan plan) {
        // Only the first category id is looked up; the plan's other categories play no part in the
        // item that is bought.
        Category category = plan.getCategoryIds().isEmpty() ? null
                : UnitManager.getInstance().getCategory(plan.getCategoryIds().get(0));
        CatalogItem item;
        if (category != null) {
            item = new CategoryStyler().style(category, plan);
        } else {
            // Without a category to style, the item carries only the plan's own fields, with its
            // title used as both name and title.
            item = new CatalogItem();
            item.id = plan.getId();
            item.name = plan.getTitle();
            item.title = plan.getTitle();
            item.billerPlanId = plan.getBillerPlanId();
            item.price = plan.getPrice();
            item.currency = plan.getCurrency();
        }
        PurchaseHandler.buy(activity, item, purchaseFlow != null ? purchaseFlow : new PurchaseHandler(activity, item));
    }
}

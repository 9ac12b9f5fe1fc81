/*
 * Loads the catalog in an AsyncTask and, back on the UI thread, shows it through CategoryAdapter
 * and attaches the click handler. The adapter takes each row's purchasable state from
 * CatalogItem.isAvailable. That same check makes a row either a buy tile with a price or a
 * purchased tile, and makes clicks on purchased rows do nothing. Purchases go to the application
 * helper with a PurchaseFlow from createPurchaseHandler and are tracked right after the call.
 * Subclasses can replace the adapter, the description text and the purchase handler through the
 * protected factory and hook methods.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.payments.PurchaseFlow;
import com.velbetec.payments.playstore.billing.StoreProduct;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.PurchaseHandler;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import sdk.core.catalog.model.CatalogItem;

import java.util.List;

/**
 * Shop listing catalog items. The catalog loads off the UI thread. Tapping an available item
 * starts a purchase, first asking for confirmation when the application helper requires it.
 */
public class SpShopUiActivity extends SpUiActivityBase {

    public static final int REQUEST_CODE = allocateRequestCode();
    /**
     * Catalog from the last load; null until onPostExecute runs.
     */
    protected CatalogItem[] categories;
    protected ListView productsList;


    private void setProductClickListener(){
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                ListAdapter adapter = productsList.getAdapter();
                final CatalogItem item = (CatalogItem)adapter.getItem(position);
                // Read on every click, so a change in the helper's setting applies to the next
                // tap.
                final boolean confirmationRequired = TrainerApplication.getApplicationHelper().isConfirmationRequired(getApplicationContext());

                // Rows that are not available, which are shown as purchased, ignore the click.
                if(productsList.getAdapter().isEnabled(position)){
                    if(confirmationRequired) {

                        String title = getString(R.string.buy_confirmation_title);
                        String message = getString(R.string.buy_confirmation_text, item.title);

                        // Only button value 1 starts the purchase; any other button closes the
                        // dialog without buying.
                        DialogUtils.show(SpShopUiActivity.this, title, message, -2,  new DialogUtils.DialogButtonListener() {
                            @Override
                            public void onButtonClicked(int which) {
                                if (which == 1){
                                    // The purchase starts before the selection is tracked, and the
                                    // price is sent as a long.
                                    TrainerApplication.getApplicationHelper().purchase(item, SpShopUiActivity.this, createPurchaseHandler(item));
                                    TrainerApplication.getTrackingClient().trackPurchaseAction(AnalyticsEvent.PurchaseActionSelectContent, item.title, item.price.longValue());
                                }
                            }
                        });
                    }
                    else {

                        // Same purchase and tracking as the confirmed case, without asking first.
                        TrainerApplication.getApplicationHelper().purchase(item, SpShopUiActivity.this, createPurchaseHandler(item));
                        TrainerApplication.getTrackingClient().trackPurchaseAction(AnalyticsEvent.PurchaseActionSelectContent, item.title, item.price.longValue());

                    }
                }

            }
        });
    }


    @Override
    protected String getScreenName(){
        return "Shop";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shop_layout;
    }

    @Override
    protected String getLogTag() {
        return "SP_SHOP";
    }

    @Override
    protected int getRequestCode() {
        return REQUEST_CODE;
    }


    protected ArrayAdapter<CatalogItem> createCategoryAdapter(Activity activity, int textViewResourceId, CatalogItem[] categories, boolean subscription){
        // This version ignores the passed activity and layout id and always uses this activity and
        // catalog_category_item_layout; a subclass can override it to supply its own adapter.
        return  new CategoryAdapter(SpShopUiActivity.this, R.layout.catalog_category_item_layout, categories, subscription);
    }

    protected ArrayAdapter<CatalogItem> createDefaultCategoryAdapter(CatalogItem[] categories){
        // Subscription mode is read from the session plan each time the adapter is created.
        boolean subscription = TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION);
        return createCategoryAdapter(this, R.layout.catalog_category_item_layout, categories, subscription);
    }

    protected PurchaseFlow createPurchaseHandler(CatalogItem item){
        // Each purchase gets its own handler, bound to this activity and the chosen item.
        return new PurchaseHandler(SpShopUiActivity.this, item);
    }




    @Override
    public void onBackClicked(View view) {
        TrainerApplication.getTrackingClient().trackPurchaseAction(AnalyticsEvent.PurchaseActionClickBackFromShop, "", null);
        super.onBackClicked(view);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productsList = (ListView)findViewById(R.id.products_list);

        // The try covers only creating and starting the task; failures inside doInBackground or
        // onPostExecute happen later and are not caught here.
        try {
            new AsyncTask<Void, CatalogItem[], CatalogItem[]>(){

                @Override
                protected void onPostExecute(CatalogItem[] catalog) {
                    // Runs on the UI thread; the click listener is attached only after an adapter
                    // exists, because it reads items from that adapter.
                    categories = catalog;
                    productsList.setAdapter(createDefaultCategoryAdapter(categories));
                    setProductClickListener();

                }

                @Override
                protected CatalogItem[] doInBackground(Void... params) {
                    // Runs on a background thread; only the returned array reaches the UI thread.
                    return TrainerApplication.getApplicationHelper().loadCatalog(getApplicationContext());
                }
            }.execute();

        } catch (Exception e){
            Logger.error("SP_SHOP", e);
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public class CategoryAdapter extends ArrayAdapter<CatalogItem> {

        /**
         * Set from the session plan; in subscription mode, enabled rows do not get the level-count
         * text.
         */
        protected boolean subscriptionMode;
        /**
         * Captured once, at construction: whether store products had been loaded. Later rows use
         * this value even if the products load afterwards.
         */
        protected boolean storePricesAvailable;

        public CategoryAdapter(Activity activity, int textViewResourceId, CatalogItem[] categories, boolean subscription) {
            super(activity, textViewResourceId, categories);
            this.subscriptionMode = subscription;
            this.storePricesAvailable = TrainerApplication.getApplicationHelper().getStoreProducts() != null;
        }

        /**
         * Hook for subclasses; the default shows the catalog description.
         */
        protected String getDescription(CatalogItem item){
            return item.description;
        }


        protected void bindCategoryView(int position, View view){
            CatalogItem item = getItem(position);

            ImageView categoryImage = (ImageView)view.findViewById(R.id.category_image);

            ImageView arrow = (ImageView)view.findViewById(R.id.category_difficulty_gauge_arrow);
            ViewGroup difficultyScale = (ViewGroup)view.findViewById(R.id.category_difficulty_scale);
            TextView categoryName = (TextView)view.findViewById(R.id.category_name);
            TextView categoryDescription = (TextView)view.findViewById(R.id.category_description);
            TextView categoryAdditionalInfo = (TextView)view.findViewById(R.id.category_additional_info);
            TextView buyButton = (TextView)view.findViewById(R.id.buy_button);
            View bottomLineView = view.findViewById(R.id.bottom_line);
            View tileBackground = view.findViewById(R.id.tile_background);
            View coverageBackground = view.findViewById(R.id.category_coverage_background);

            // Hidden on every bind because row views are recycled.
            coverageBackground.setVisibility(View.INVISIBLE);

            // One catalog item can map to several categories; their unit counts and level ranges
            // are combined.
            List<Category> categories = UnitManager.getInstance().getCategoriesById(item.categoryId);

            // Start values that any category replaces: min starts at 6 and max at 1, so ranges 2
            // to 3 and 4 to 5 give min 2 and max 5. With no categories the range stays 6 to 1, and
            // the scale below stays empty.
            int minLevel = 6;
            int maxLevel = 1;
            int textColor = Color.WHITE;
            int totalNumberOfUnits = 0;

            // The category color is used only when exactly one category matches and that category
            // has a color, given as hex digits without #.
            if(categories.size() == 1 && !TextUtils.isEmpty(categories.get(0).getColor())) {
                textColor = Color.parseColor("#" + categories.get(0).getColor());
            }

            for(Category category : categories){
                List<Unit> units = UnitManager.getInstance().getUnits(category);
                totalNumberOfUnits += units.size();

                if(category.getMinLevel() < minLevel){
                    minLevel = category.getMinLevel();
                }

                if(category.getMaxLevel() > maxLevel){
                    maxLevel = category.getMaxLevel();
                }
            }

            bottomLineView.setBackgroundColor(textColor);
            // Uses the item's background color, given as hex digits, or the general tile color
            // when it is empty.
            tileBackground.setBackgroundColor(!TextUtils.isEmpty(item.backgroundColor) ? Color.parseColor("#" + item.backgroundColor) : getResources().getColor(R.color.general_tile));
            categoryName.setTextColor(textColor);
            categoryName.setText(item.title);

            RequestCreator request = Picasso.get().load(item.imageUrl);
            request.placeholder(R.drawable.shop_ic_openbook);
            request.into(categoryImage);

            categoryDescription.setText(getDescription(item));

            buyButton.setBackgroundResource(R.drawable.shop_ic_circle_blue);
            // Multiplying by 2 and then dividing by 2 leaves the sum, so min 2 and max 5 set the
            // arrow drawable level to 7.
            int level = (minLevel + maxLevel) * 2 / 2;
            arrow.getDrawable().setLevel(level);

            // Rebuilt on each bind with one inflated level image per value from min to max; for
            // example, 2 to 5 adds four images with levels 2, 3, 4 and 5.
            difficultyScale.removeAllViews();
            for(int i=minLevel; i <= maxLevel; i++){
                ImageView imageView = (ImageView)View.inflate(SpShopUiActivity.this, R.layout.catalog_category_difficulty_level, null);
                difficultyScale.addView(imageView);
                imageView.getDrawable().setLevel(i);
            }

            if(isEnabled(position)) {
                buyButton.setVisibility(View.VISIBLE);
                String buyButtonText = "";
                // The store price is used only if store products existed when the adapter was
                // built and they contain this item's biller plan id.
                if (storePricesAvailable && TrainerApplication.getApplicationHelper()
                        .getStoreProducts().containsKey(item.billerPlanId)) {
                    StoreProduct storeProduct = TrainerApplication.getApplicationHelper()
                            .getStoreProducts().get(item.billerPlanId);
                    buyButtonText = storeProduct.getPrice();
                    Logger.warning("SP_SHOP", "Price From Store is: " + buyButtonText);
                } else {
                    // Catalog price fallback: a price above 100 is rounded to a whole number, so
                    // 149.6 shows as 150; otherwise it is shown as is, such as 4.99. A line break
                    // and the currency follow.
                    double d = item.price.doubleValue();
                    double fd = item.price.doubleValue();
                    buyButtonText = (d > 100) ? String.valueOf(Math.round(fd)) : String.valueOf(fd);
                    buyButtonText += "\n" + item.currency;
                }

                buyButton.setText(buyButtonText);

                // The level count is the total number of units across the matched categories; the
                // icon set by the purchased state is cleared.
                if (!subscriptionMode) {
                    categoryAdditionalInfo.setText(getString(R.string.num_levels_format, totalNumberOfUnits));
                    categoryAdditionalInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                // Purchased rows hide the button and show the purchased label with its icon.
                buyButton.setVisibility(View.INVISIBLE);
                buyButton.setText("");
                categoryAdditionalInfo.setText(getString(R.string.purchased));
                categoryAdditionalInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.catalogue_ic_purchased, 0, 0, 0);
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows inflate shop_product_item_layout, not the layout passed to the
                    // constructor.
                    convertView = getLayoutInflater().inflate(R.layout.shop_product_item_layout, null);
                }

            CatalogItem item = getItem(position);
            // The row view id is the item id narrowed to int.
            convertView.setId((int)item.id);

            bindCategoryView(position, convertView);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Drives click handling, list enablement and which tile variant bindCategoryView
            // draws.
            CatalogItem item = getItem(position);
            return item.isAvailable();
        }
    }

}

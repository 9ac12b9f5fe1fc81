/*
 * Shows the purchase screen for one category whose id arrives in the intent. onCreate binds the
 * views and fixes, once, whether the plan is a subscription, whether extended info is requested
 * and whether store products were cached. onStart then resolves the category, turns it into a
 * CatalogItem, sums units and the difficulty range over its subcategories, fills title,
 * description, gauge and price, and attaches a BuyClickListener. Both click listeners call
 * createPaymentHandler when a purchase starts.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.payments.PurchaseFlow;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.PurchaseHandler;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.core.catalog.model.CatalogItem;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class SpCategoryBuyActivity extends SpUiActivityBase {
    /**
     * Fixed once per class load and returned by getActivityId.
     */
    public static final int activityKey = SpUiActivityBase.allocateRequestCode();
    private Button buyButton;
    private TextView titleView;
    private String categoryIdText;
    private View bottomLine;
    private TextView additionalInfoView;
    private TextView descriptionView;
    private ViewGroup difficultyScale;
    private ImageView categoryImage;
    private ImageView difficultyArrow;
    private Category category;
    /**
     * When set, the description shows unit-based counts instead of the item description; it is
     * never set for subscription plans.
     */
    private boolean showExtendedInfo;
    private boolean isSubscription;
    protected CatalogItem purchaseItem;
    /**
     * True when the application helper had store products at onCreate; onStart then prefers their
     * price strings.
     */
    protected boolean hasPurchaseCache;

    /**
     * Maps difficulty 1 to 6 to its string resource; any other value yields an empty string.
     */
    private String getDifficultyName(int difficulty){
        int stringRes;
        switch (difficulty){
            case 1:stringRes=R.string.difficulty_1;break;
            case 2:stringRes=R.string.difficulty_2;break;
            case 3:stringRes=R.string.difficulty_3;break;
            case 4:stringRes=R.string.difficulty_4;break;
            case 5:stringRes=R.string.difficulty_5;break;
            case 6:stringRes=R.string.difficulty_6;break;
            default:return "";
        }
        return this.getString(stringRes);
    }

    @Override
    protected String getScreenName() {
        // Uses category, which is only assigned in onStart.
        return String.format(Locale.US, "%s Buy Item", category.getName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.category_buy_layout;
    }

    @Override
    protected String getLogTag() {
        return "SpModelSpeakerVideoUiActivity";
    }

    @Override
    protected int getActivityId() {
        return activityKey;
    }

    protected String getItemDescription() {
        return purchaseItem.description;
    }

    protected PurchaseFlow createPaymentHandler(CatalogItem item) {
        // Called by both click listeners each time a purchase starts, so each purchase gets a new
        // PurchaseHandler for its item.
        return new PurchaseHandler(this, item, true);
    }

    @Override
    public  void finish(){
        super.finish();
        // Pairs with the zoom_in transition set in onCreate.
        overridePendingTransition(R.anim.zoom_out, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.zoom_in, 0);
        buyButton = (Button) findViewById(R.id.buy_button);
        titleView = (TextView) findViewById(R.id.category_title);
        additionalInfoView = (TextView) findViewById(R.id.category_additional_info);
        descriptionView = (TextView) findViewById(R.id.category_description);
        difficultyScale =(ViewGroup) findViewById(R.id.category_difficulty_scale);
        difficultyArrow =(ImageView) findViewById(R.id.category_difficulty_gauge_arrow);
        bottomLine = findViewById(R.id.bottom_line);
        categoryImage=(ImageView)findViewById(R.id.category_image);
        isSubscription=TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION);
        // The extended-info extra is ignored, and the flag stays false, whenever the plan is a
        // subscription.
        showExtendedInfo=!isSubscription &&  getIntent().getBooleanExtra("com.velbetec.speechtrainer.sp.CATEGORY_EXTENDED_INFO",false);
        hasPurchaseCache =TrainerApplication.getApplicationHelper().getStoreProducts()!=null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // -1 is the default when the extra is absent and sends the activity straight to finish.
        long categoryId=getIntent().getLongExtra("com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY",-1);
        categoryIdText=String.valueOf(categoryId);
        if(categoryId!=-1) {

            category = UnitManager.getInstance().getCategory(categoryId);
           // The styled item supplies the name, price, currency, image, color and the categoryId
           // used to look up subcategories below.
           purchaseItem = new CategoryStyler().style(category,this.getApplicationContext());
            List<Category> subcategories = UnitManager.getInstance().getCategoriesById(purchaseItem.categoryId);
            RequestCreator builder= Picasso.get().load(purchaseItem.imageUrl);
            builder.placeholder(R.drawable.shop_ic_openbook);
            builder.into(categoryImage);
            // Opaque white unless the item has a color hex, which gets a '#' prefix for
            // Color.parseColor; that call throws IllegalArgumentException on a string it cannot
            // parse.
            int color=0xFFFFFFFF;
            if(!TextUtils.isEmpty(purchaseItem.colorHex)){
                color= Color.parseColor("#"+ purchaseItem.colorHex);
            }
            // Starts at the opposite ends of the 1 to 6 range so any subcategory narrows it; with
            // no subcategories they stay 6 and 1, level stays 0, and the scale loop below adds no
            // icons.
            int minDiff=6;
            int maxDiff=1;
            int level=0;
            for(Category sub:subcategories){
                // level counts units across all subcategories, e.g. subcategories with 3 and 4
                // units give 7.
                level+=sub.getUnits().size();
                if(sub.getMinLevel()<minDiff)
                    minDiff=sub.getMinLevel();
                if(sub.getMaxLevel()>maxDiff)
                    maxDiff=sub.getMaxLevel();
            }
            // Equals maxDiff + minDiff; for a range of 2 to 4 the arrow drawable gets level
            // (6*2)/2 = 6.
            int gaugeLevel=((maxDiff+minDiff)*2)/2;
            String diffFromValue=getDifficultyName(minDiff);
            String diffToValue=getDifficultyName(maxDiff);
            String description="";
            // A range such as 2 to 4 reads as the name of 2, the 'to' string and the name of 4; a
            // single difficulty reads as its name alone.
            if(!diffToValue.equals(diffFromValue)) {
                description=String.format("%s %s %s\n",diffFromValue,this.getString(R.string.to),diffToValue);
            }else{
                description=String.format("%s\n",getDifficultyName(minDiff));
            }
            String title =getString(R.string.get)+": " + purchaseItem.name;


            if(showExtendedInfo){
                // The counts scale with level: 5 units give 80 dialogs, 150 sentences and 100
                // words in the resource texts.
                String additionalDescription=String.format("%s, %s, %s",getString(R.string.category_buy_additional_dialogs,16*level),getString(R.string.category_buy_additional_sentences,30*level),getString(R.string.category_buy_additional_words,20*level));
                descriptionView.setText(description+additionalDescription);
                descriptionView.setLines(4);
            }
            else {
                descriptionView.setText(getItemDescription());
                descriptionView.setLines(3);
            }
            // Non-subscription plans show the unit count; the teaser stays visible only when the
            // show_category_buy_teaser resource is true.
            if(!isSubscription) {
                additionalInfoView.setText(getString(R.string.category_buy_additional_levels, level));
                if(!getResources().getBoolean(R.bool.show_category_buy_teaser)) {
                    findViewById(R.id.category_buy_teaser).setVisibility(View.GONE);
                }
            }
            else{
             //hide levels count for subs
                findViewById(R.id.category_buy_teaser).setVisibility(View.GONE);
            }
            titleView.setText(title);
            titleView.setTextColor(color);
            bottomLine.setBackgroundColor(color);
            difficultyArrow.getDrawable().setLevel(gaugeLevel);
            // Cleared first because onStart runs on every return to the screen and would otherwise
            // stack duplicate level icons.
            difficultyScale.removeAllViews();
            // level is reused as the loop counter, giving one icon per difficulty whose drawable
            // level is that difficulty; minDiff 2 and maxDiff 4 give three icons.
            for(level=minDiff;level<=maxDiff;++level) {
                ImageView item = (ImageView) View.inflate(this, R.layout.catalog_category_difficulty_level,null);
                difficultyScale.addView(item);
                item.getDrawable().setLevel(level);
            }
            BigDecimal price = purchaseItem.price;
            String formattedPrice;
            // A cached store product for this item id supplies its price string as is.
            if(hasPurchaseCache && TrainerApplication.getApplicationHelper().getStoreProducts().containsKey(purchaseItem.id)){
                formattedPrice= TrainerApplication.getApplicationHelper().getStoreProducts().get(purchaseItem.id).getPrice();
            }
            else{
                // Fallback formatting from the BigDecimal. Above 100 the value is rounded, so
                // 149.5 shows "150", while 9.99 shows "9.99" and exactly 100 shows "100.0"; the
                // currency goes on a second line.
                formattedPrice=price.doubleValue()>100?String.valueOf(Math.round(price.doubleValue())):String.valueOf(price.doubleValue());
                formattedPrice = formattedPrice + "\n" + purchaseItem.currency;
            }

            buyButton.setText(formattedPrice);
            // Logged with the category id text and the truncated price on every onStart,
            // separately from the click listeners' events, which use the item name.
            TrainerApplication.getTrackingClient().logPurchaseEvent(AnalyticsEvent.PurchaseActionSelectContent, categoryIdText, price.longValue());
            // A new listener replaces any earlier one and is bound to the item styled on this
            // pass.
            buyButton.setOnClickListener(new BuyClickListener(this, purchaseItem));
        }else{
            finish();
        }
    }
}

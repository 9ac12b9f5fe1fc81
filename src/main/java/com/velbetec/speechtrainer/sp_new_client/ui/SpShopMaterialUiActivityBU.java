/*
 * Shop variant that lists banners and, when a banner is tapped, slides the fragment of its related
 * category in or out. setUpBanners builds the banner adapter from the stored banner metadata and
 * plans. It also creates one CategoryFragment per banner in the same order, so a row position
 * indexes both lists. The click listener stores the chosen fragment and category, and refresh then
 * toggles that fragment using its category-name tag.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.login.banner.BannerUtils;
import com.velbetec.speechtrainer.login.listener.Refreshable;
import com.velbetec.speechtrainer.sp_base.entities.Banner;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.BannerListAdapter;
import com.velbetec.speechtrainer.sp_new_client.ui.fragments.CategoryFragment;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import lib.core.analytics.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpShopMaterialUiActivityBU extends SpUiActivityBase implements Refreshable {

    public static final int REQUEST_CODE = allocateRequestCode();


    private List<Category> categories;
    /**
     * One fragment per banner, kept at the same index as its banner in banners.
     */
    private List<Fragment> bannerFragments;
    /**
     * Set together with selectedCategory by the row click and read by refresh, which needs both.
     */
    private Fragment selectedFragment;
    private Category selectedCategory;
    private BannerListMetadata bannerMetadata;
    private List<Banner> banners;
    private Map<Long,Plan> plansById;
    private BannerListAdapter bannerAdapter;

    private ListView bannersListView;


    private void setUpBanners() {

        bannerMetadata = TrainerApplication.getBannerMetadata();
        // Expects banner metadata and a purchase plan to be stored before this screen opens.
        plansById = TrainerApplication.getPurchasePlan().getPlansMap();
        List<Banner> list = bannerMetadata.getBanners();
        // Prepared before both the adapter and the fragment list use it, so both see the list as
        // prepare leaves it.
        BannerUtils.prepare(list);
        banners = list;
        bannerAdapter = new BannerListAdapter(banners, plansById, SpShopMaterialUiActivityBU.this);
        bannersListView.setAdapter(bannerAdapter);

        bannerFragments = new ArrayList<>();
        categories = UnitManager.getInstance().getCategories();

        // Creates a fragment for every banner up front, including banners never tapped; two
        // banners with the same related category get separate fragments.
        for (Banner banner : banners) {
            Category category = UnitManager.getInstance().getCategory(banner.getRelatedCategoryId());
            CategoryFragment fragment = new CategoryFragment(category, this);
            bannerFragments.add(fragment);
        }

        bannersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes bannerFragments directly because that list was filled in banner
                // order.
                selectedFragment = bannerFragments.get(position);
                // The category is the one related to the banner at this position, so the fragment
                // and its tag match.
                selectedCategory = UnitManager.getInstance().getCategory(banners.get(position).getRelatedCategoryId());
                SpShopMaterialUiActivityBU.this.refresh();
            }
        });

    }

    private void bindBannersList(){
        bannersListView = (ListView)findViewById(R.id.products_list);

    }

    @Override
    protected String getScreenName() {
        return "Shop";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shop_material_layout_bu;
    }

    @Override
    protected String getLogTag() {
        return "SP_SHOP";
    }

    @Override
    protected int getRequestCode() {
        return REQUEST_CODE;
    }



    @Override
    public void onBackClicked(View view) {
        // Tracks leaving the shop with an empty label before the base class handles Back.
        TrainerApplication.getTrackingClient().trackPurchaseAction(AnalyticsEvent.PurchaseActionClickBackFromShop, "", null);
        super.onBackClicked(view);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come first, because setUpBanners sets the adapter on
        // bannersListView.
        bindBannersList();
        setUpBanners();
    }


    @Override
    public void refresh() {
        // The category name is the fragment tag. If it is already shown, the back stack is popped
        // down to its entry to close it. Otherwise it is added on the back stack, so Back also closes it. Two
        // categories with the same name share one tag.
        if (null != getFragmentManager().findFragmentByTag(selectedCategory.getName())) {
            getFragmentManager().popBackStack(selectedCategory.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // The enter and pop-enter animations are slide_up and the exit and pop-exit animations
            // are slide_down, so the fragment slides up when shown and down when the back stack is
            // popped.
            getFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.slide_up,R.anim.slide_down, R.anim.slide_up,R.anim.slide_down).
                    add(R.id.banners_container, selectedFragment, selectedCategory.getName())
                    .addToBackStack(selectedCategory.getName())
                    .commit();
        }
    }
}

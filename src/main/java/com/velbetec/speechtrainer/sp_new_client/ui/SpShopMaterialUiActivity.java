/*
 * Builds the shop list after refreshing banners, purchase plans and store prices, while a progress
 * dialog reports each step. The steps chain through callbacks: requestBannersAndPlans reports to
 * onBannerRequestDone, which requests the plans. onPurchasePlansRequestDone then submits every
 * biller plan id to a PlanIdsSubmitter task, and onWorkerFinished binds the list on the UI thread.
 * A background thread closes the dialog after waiting on workerLock until workerFinished is true.
 * onWorkerFinished, onDestroy and the cached fast path in onCreate set that flag and notify the
 * thread. When plans and the store price of the first plan are already cached, onCreate builds the
 * list at once and still runs the refresh.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_base.entities.Plan;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;
import com.velbetec.speechtrainer.sp_base.web.BannerAndPlanCallback;
import com.velbetec.speechtrainer.sp_base.web.BannerCallback;
import com.velbetec.speechtrainer.sp_base.web.WebRequestManager;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.ShopProductAdapter;
import com.velbetec.speechtrainer.billing.PlanIdsSubmitter;
import com.velbetec.speechtrainer.store.StoreListener;
import com.velbetec.speechtrainer.store.StoreTask;
import com.velbetec.payments.playstore.billing.StoreProduct;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpShopMaterialUiActivity
        extends SpUiActivityBase
        implements BannerAndPlanCallback, BannerCallback, StoreListener.Callback{

    public static final int REQUEST_CODE = allocateRequestCode();
    private static final String LOG_TAG = SpShopMaterialUiActivity.class.getSimpleName();
    private ListView productsList;
    private ShopProductAdapter shopAdapter;
    /**
     * Plans keyed by id and handed to the adapter; an empty map when no purchase plan is stored.
     */
    private Map<Long, Plan> plansById;
    private View productsView;
    /**
     * Created by launchRingDialog. Progress and failure messages are written to it, and it is
     * closed by the waiting thread, by Back or by onDestroy.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Tells the waiting thread in launchRingDialog that it may close the dialog; that thread reads
     * it under workerLock.
     */
    private boolean workerFinished = false;
    private final Object workerLock = new Object();


    private void setUpProductsAdapter() {
        // A missing purchase plan still gives a working, empty list and records an Empty shop
        // metric of 1.
        PurchasePlan purchasePlan = TrainerApplication.getPurchasePlan();
        if (purchasePlan != null) {
            plansById = purchasePlan.getPlansMap();
        } else {
            Logger.info(LOG_TAG, "SpShopMaterialUiActivity: initObjects: empty shop (no plans found)");
            TrainerApplication.getTrackingClient().trackMetric(AnalyticsEvent.Shop, "Empty shop", 1l);
            plansById = new HashMap<>();
        }
        Set<Long> completedUnits = (TrainerApplication.getSession().getCompletedUnits());
        // Completed units from the session go to the adapter together with the plans.
        shopAdapter = new ShopProductAdapter(null, plansById, SpShopMaterialUiActivity.this, null, completedUnits);
        productsList.setAdapter(shopAdapter);
    }


    private void bindProductsList(){
        productsList = (ListView)findViewById(R.id.products_list);

    }

    @Override
    protected String getScreenName() {
        return "Shop";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shop_material_layout;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected int getRequestCode() {
        return REQUEST_CODE;
    }

    @Override
    public void onBannerRequestDone() {
        // Expects the dialog from launchRingDialog, which onCreate shows right after it starts the
        // request.
        progressDialog.setMessage("Updating Shop items (1/3)");
        // get also the purchase plans
        Logger.info(LOG_TAG, "onBannerRequestDone: will get the purchase plans");
        // Second step: this activity receives both the success and the failure callbacks for the
        // plan request.
        WebRequestManager.getInstance().requestPlans(this, this);
    }

    @Override
    public void onBannerRequestFailed() {
        Logger.info(LOG_TAG, "onBannerRequestFailed");
        // A failure only changes the message. The dialog stays until the user cancels it or
        // leaves, and workerFinished stays false.
        if (progressDialog != null  && progressDialog.isShowing())
            progressDialog.setMessage("Update failed. Please try later.");
    }

    @Override
    public void onPurchasePlansRequestFailed() {
        Logger.info(LOG_TAG, "onPurchasePlansRequestFailed");
        if (progressDialog != null  && progressDialog.isShowing())
            progressDialog.setMessage("Update failed. Please try later.");
    }

    @Override
    public void onPurchasePlansRequestDone() {
        StoreTask asyncTask;
        Logger.info(LOG_TAG, "onPurchasePlansRequestDone: completed");
        if (progressDialog != null  && progressDialog.isShowing())
            progressDialog.setMessage("Updating Shop items (2/3)");

        List<String> sendList = new ArrayList<>();
        // Collects the biller plan id of each plan in list order; for example, three plans give
        // three ids for the submitter.
        List<Plan> plans = TrainerApplication.getPurchasePlan().getPlans();
        for(int i=0; i<plans.size(); i++) {
            Logger.debug(LOG_TAG, "onPurchasePlansRequestDone: plan list item: " + plans.get(i).getBillerPlanId());
            sendList.add(plans.get(i).getBillerPlanId());
        }

        // The task reports to this activity as its listener; onWorkerFinished is the callback that
        // ends the update.
        asyncTask = new PlanIdsSubmitter(getApplicationContext(), sendList);
        asyncTask.setListener(this);
        asyncTask.execute();
    }

    public void launchRingDialog(View view) {
        // Indeterminate dialog that the user may cancel; cancelling closes it but does not stop
        // the requests.
        progressDialog = ProgressDialog.show(SpShopMaterialUiActivity.this, "Please wait ...", "Updating Shop items (0/3)", true);
        progressDialog.setCancelable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (workerLock) {
                    // The flag is checked under the lock before each wait, so a notify sent before
                    // this thread arrived is not missed, and spurious wakeups loop back to the
                    // check.
                    while (workerFinished != true) {
                        try {
                            workerLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop keeps waiting until the flag
                            // is true.
                            e.printStackTrace();
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal runs on the UI thread and is skipped when Back or onDestroy
                        // already closed the dialog.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onWorkerFinished() {
        Logger.debug(LOG_TAG, "onWorkerFinished: Updating Shop completed");
        // Setting the flag and notifying wakes the waiting thread, which then closes the dialog.
        workerFinished = true;
        synchronized (workerLock) {
            workerLock.notifyAll();
        }

        // Building shop view
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Binding must come first, because setUpProductsAdapter sets the adapter on
                // productsList.
                bindProductsList();
                setUpProductsAdapter();
            }
        });
    }

    @Override
    public void onBackPressed(){
        if (progressDialog != null  && progressDialog.isShowing())
            progressDialog.cancel();
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        // Setting the flag here releases the waiting thread even when no update finished, so it
        // does not stay blocked after the activity is gone.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        synchronized (workerLock) {
            workerFinished = true;
            workerLock.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PurchasePlan cachedPlans;
        super.onCreate(savedInstanceState);
        // Cleared so the failure callbacks skip the dialog until launchRingDialog creates it.
        progressDialog = null;

        // checking if we already have plans data in storage
        cachedPlans = TrainerApplication.getPurchasePlan();
        if(cachedPlans != null) {
            // The biller id of the first cached plan is the probe for whether store prices were
            // already loaded.
            String checkId = cachedPlans.getPlans().get(0).getBillerPlanId();
            // checking if we already have recent query for Store data
            Map<String, StoreProduct> billerPlanMap = TrainerApplication.getApplicationHelper().getStoreProducts();
            // Fast path: the refresh still starts and the dialog is shown, but the flag is set at
            // once so the dialog closes right away. The list is built from cached data, and it is
            // bound again when the refresh reaches onWorkerFinished.
            if(billerPlanMap != null && billerPlanMap.get(checkId) != null) {
                workerFinished = false;
                WebRequestManager.getInstance().requestBannersAndPlans(this);

                productsView = findViewById(R.id.products_list);
                launchRingDialog(productsView);

                // setting the values so it will not go into wait on lock
                synchronized (workerLock) {
                    workerFinished = true;
                    workerLock.notifyAll();
                }

                // Building shop view
                bindProductsList();
                setUpProductsAdapter();
                return;
            }
        }

        // Slow path: the list is built only in onWorkerFinished.
        workerFinished = false;
        WebRequestManager.getInstance().requestBannersAndPlans(this);

        productsView = findViewById(R.id.products_list);
        launchRingDialog(productsView);
    }
}

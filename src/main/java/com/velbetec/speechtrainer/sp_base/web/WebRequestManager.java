package com.velbetec.speechtrainer.sp_base.web;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.database.keys.UserDataKey;
import com.velbetec.speechtrainer.settings.UserSettings;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_base.entities.PurchasePlan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.common.util.Logger;
import sdk.core.server.config.ServerConfig;
import sdk.core.util.http.HttpRequest;

/**
 * Fetches the shop's banners and purchase plans from the server, one request after another off the
 * UI thread. What arrives is kept in the settings (BANNER_LIST_METADATA, PURCHASE_PLANS), where the
 * next start reads it, and in the application; the callback is then told on the UI thread.
 */
public class WebRequestManager {

    public static final String BANNERS_PATH = "/services/shop/banners";
    public static final String PLANS_PATH = "/services/shop/plans";

    private static final String LOG_TAG = "SP_WEB";
    private static WebRequestManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Raised by cancelAll, so answers of requests made before it are dropped. */
    private volatile int generation;

    public static synchronized WebRequestManager getInstance() {
        if (instance == null) {
            instance = new WebRequestManager();
        }
        return instance;
    }

    /** Starts the chain: the banners, told to the callback, which asks for the plans next. */
    public void loadBannerAndPlans(BannerAndPlanCallback callback) {
        requestBanners(callback);
    }

    public void requestBannersAndPlans(BannerAndPlanCallback callback) {
        requestBanners(callback);
    }

    public void requestBanners(final BannerCallback callback) {
        final int requested = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean done = fetch(BANNERS_PATH, UserDataKey.BANNER_LIST_METADATA);
                deliver(requested, new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (done) {
                            callback.onBannerRequestDone();
                        } else {
                            callback.onBannerRequestFailed();
                        }
                    }
                });
            }
        });
    }

    public void requestPurchasePlans(Context context, final BannerAndPlanCallback callback) {
        final int requested = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean done = fetch(PLANS_PATH, UserDataKey.PURCHASE_PLANS);
                deliver(requested, new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (done) {
                            callback.onPurchasePlansRequestDone();
                        } else {
                            callback.onPurchasePlansRequestFailed();
                        }
                    }
                });
            }
        });
    }

    public void loadPurchasePlans(Context context, BannerAndPlanCallback callback) {
        requestPurchasePlans(context, callback);
    }

    public void requestPlans(Context context, BannerAndPlanCallback callback) {
        requestPurchasePlans(context, callback);
    }

    /** Fetches banners and plans again, telling no one. */
    public void fetchShopData(Activity activity) {
        requestBanners(null);
        requestPurchasePlans(activity, null);
    }

    /** Drops the answers of every request made so far. */
    public void cancelAll() {
        generation++;
    }

    public void reset() {
        cancelAll();
    }

    private void deliver(int requested, Runnable result) {
        if (requested == generation) {
            handler.post(result);
        }
    }

    /** Gets the path's data and keeps it; false when none came or it could not be read. */
    private boolean fetch(String path, UserDataKey key) {
        try {
            HttpRequest request = new HttpRequest(ServerConfig.getActive().getBaseUrl() + path, HttpRequest.Method.GET);
            request.setTag(LOG_TAG);
            request.setClientKey(ServerConfig.getActive().getClientKey());
            HttpRequest.Response response = request.execute();
            if (response.getStatus() != 200) {
                Logger.warn(LOG_TAG, "%s answered %d", path, response.getStatus());
                return false;
            }
            String body = response.getBody();
            if (key == UserDataKey.BANNER_LIST_METADATA) {
                BannerListMetadata banners = BannerListMetadata.fromString(body);
                if (banners == null) {
                    return false;
                }
                TrainerApplication.setBannerMetadata(banners);
            } else {
                PurchasePlan plans = PurchasePlan.fromString(body);
                if (plans == null) {
                    return false;
                }
                TrainerApplication.setPurchasePlan(plans);
            }
            UserSettings.getInstance().put(key, body);
            return true;
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "%s failed: %s", path, e);
            return false;
        }
    }
}

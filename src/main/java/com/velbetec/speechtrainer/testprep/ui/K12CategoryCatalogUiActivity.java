/*
 * Shows the units of one category: a header list backed by a CategoryItemAdapter and a
 * CatalogFragment added into the catalog container. The unit type comes from the launching
 * intent's "type" extra, and the category from getCategory(). While the activity is around, it
 * listens for unit download events and LMS sync results. When a relevant event arrives, it
 * refreshes the fragment on the UI thread. Both back actions replace this screen with the
 * dashboard.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncTask;
import com.velbetec.speechtrainer.download.DownloadEventListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.adapters.CategoryItemAdapter;
import com.velbetec.speechtrainer.testprep.ui.details.CatalogFragment;
import com.velbetec.speechtrainer.unit.builders.Category;

import app.flow.FlowEngine;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import lib.common.lms.client.LmsException;

public class K12CategoryCatalogUiActivity extends SpUiActivityBase implements DownloadEventListener, SyncTask.SyncListener {
    private static final String TAG = K12CategoryCatalogUiActivity.class.getSimpleName();
    protected String unitType;
    private Category category;
    protected ListView unitHeader;
    protected CategoryItemAdapter catalogAdapter;
    private Fragment catalogFragment;
    /**
     * Picked once, when the class loads. nextInt(20000000) yields 0 to 19999999, so adding 1 gives
     * a code from 1 to 20000000 that is never zero.
     */
    public static final int requestCode = TrainerApplication.getRandom().nextInt(20000000) + 1;

    /**
     * Relies on onCreate having set catalogFragment to a CatalogFragment. Every download and sync
     * callback routes through here.
     */
    private void refreshCatalog() {
        ((CatalogFragment) catalogFragment).refresh();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.k12_category_catalog_layout;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getRequestCode() {
        return requestCode;
    }

    /**
     * Subclasses may override this, but onCreate casts the result to CatalogFragment. It reads
     * unitType, so it must run after the intent extra is read.
     */
    protected Fragment createCatalogFragment() {
        return CatalogFragment.newInstance(unitType, getCategory());
    }

    /**
     * Navigate back to the dashboard
     */
    protected void navigateBackToDashboard() {
        // The category name is the event label, so getCategory() must return a category at this
        // point.
        TrainerApplication.getTrackingClient().logEvent(AnalyticsEvent.NavigationClickBackLesson, getCategory().getName(), null);
        startActivity(new Intent(this, K12DashboardFlatUiActivity.class));
        // The transition is applied right after startActivity so it animates the switch to the
        // dashboard.
        overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_right_to_left_exit);
        // Finishing removes this screen, so going back from the dashboard does not return here.
        finish();
    }

    /**
     * Results delivered to this activity are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackClicked(View v) {
        navigateBackToDashboard();
    }

    @Override
    public void onBackPressed() {
        navigateBackToDashboard();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the adapter and fragment are built, since both take unitType. onStart also
        // compares it against "SpeakV3".
        unitType = getIntent().getStringExtra("type");
        category = getCategory();
        unitHeader = (ListView) findViewById(R.id.unit_header);
        catalogAdapter = new CategoryItemAdapter(unitType, category, this);
        unitHeader.setAdapter(catalogAdapter);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The cast fails at creation if createCatalogFragment returns anything other than a
        // CatalogFragment, and refreshCatalog relies on the same cast.
        catalogFragment = (CatalogFragment) createCatalogFragment();
        fragmentTransaction.add(R.id.category_unit_catalog, catalogFragment);
        fragmentTransaction.commit();

        // The sync listener is registered only when a category exists, while onDestroy removes it
        // either way.
        if (category != null) TrainerApplication.getLmsConnection().addListener((SyncTask.SyncListener) this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removal is skipped when no downloader service exists. The listener is added in both
        // onStart and onResume, and how repeated adds are handled is up to DownloaderService.
        if (TrainerApplication.getDownloaderService() != null) {
            DownloaderService.removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DownloaderService.addListener(this);
    }

    @Override
    protected void onDestroy() {
        TrainerApplication.getLmsConnection().removeListener(this);
        super.onDestroy();
    }

    public void onShopClicked(View view) {
        PaymentHelper helper = PaymentHelper.get(TrainerApplication.getApplicationHelper().getPaymentConfig(getApplicationContext()));
        // With a dummy payment helper, a buy message is shown instead of starting the shop flow,
        // and no purchase event is logged.
        if (helper.isDummy()) {
            helper.showBuyMessage(this);
        } else {
            TrainerApplication.getTrackingClient().logPurchaseEvent(AnalyticsEvent.PurchaseActionClickSmallShop, getCategory().getName(), null);
            FlowEngine.getInstance().initiateFlow("shop").start(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView title = (TextView) findViewById(R.id.title);
        // Only the "SpeakV3" type gets the lessons title; every other type gets the pronunciation
        // title.
        title.setText(unitType.equals("SpeakV3") ? R.string.lessons : R.string.pronunciation_title);
        DownloaderService.addListener(this);
    }

    private String unitIdText;

    @Override
    public void onDownloadFinished(final long unitId) {
        // Events for units the fragment does not track are ignored. UI work is posted with
        // runOnUiThread because the callback may arrive off the main thread.
        if (((CatalogFragment) catalogFragment).hasProgress(unitId)) {
            // This shared field is overwritten by each finished or failed event and serves as the
            // analytics label next to the numeric id.
            unitIdText = String.valueOf(unitId);
            TrainerApplication.getTrackingClient().logEvent(AnalyticsEvent.DownloadStateFinished, unitIdText, unitId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCatalog();
                    playSoundOnce(R.raw.end_of_youtube_lesson);
                }
            });
        }
    }

    @Override
    public void onDownloadProgress(long unitId, final int progress) {
        if (((CatalogFragment) catalogFragment).hasProgress(unitId)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // For example, progress 99 refreshes the catalog but 100 does not; the final
                    // refresh comes from onDownloadFinished.
                    if (progress < 100)
                        // Refresh catalog while the download is still in progress
                        refreshCatalog();
                }
            });
        }
    }

    @Override
    public void onDownloadFailed(long unitId, final Exception exception) {
        if (((CatalogFragment) catalogFragment).hasProgress(unitId)) {
            unitIdText = String.valueOf(unitId);
            TrainerApplication.getTrackingClient().logEvent(AnalyticsEvent.DownloadStateFailed, unitIdText, unitId);
            Logger.error(TAG, "Unit download has failed!!! Error:" + exception);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshCatalog();
                    int id = R.string.general_error_contact_support;
                    // An LmsException with error code 15 gets its own message. Any other exception
                    // keeps the general contact-support message.
                    if ((exception instanceof LmsException) && ((LmsException) exception).getErrorCode() == 15) {
                        id = R.string.download_error_lms_15_error_code;
                        Toast.makeText(getApplicationContext(), K12CategoryCatalogUiActivity.this.getString(id), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), K12CategoryCatalogUiActivity.this.getString(id), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onSyncFinished(boolean success) {
        // Failed syncs leave the catalog as is. The null check skips the refresh if the fragment
        // has not been created yet.
        if (success && catalogFragment != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCatalog();
                }
            });
    }
}

/*
 * Base for dialog-exercise screens that the exercise engine drives through ExerciseController,
 * blocking the engine's thread while the user or the network decides. isActive checks the server
 * connection, showing a progress dialog during a reconnect and, if that fails, a modal error
 * dialog the calling thread waits on. resolve runs after a failed recognition: it shows retry and
 * skip buttons and waits until one is tapped. setExercise sends the recognition score to
 * analytics. The worker thread and the UI callbacks hand off through the activity's monitor, the
 * progressDialog field and pendingAction; the UnitFlowConfig from the extras falls back to the
 * default when absent.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.network.ConnectionManager;
import com.velbetec.speechtrainer.dialog.ExerciseController;
import com.velbetec.speechtrainer.recognition.DialogInput;
import com.velbetec.speechtrainer.recognition.RecognitionResult;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.UnitFlowConfig;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.DialogUtils;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import lib.ui.widgets.dialog.alert.AlertDialogBuilder;

public abstract class SpDialogFlowUiBase extends SpExerciseActivityBase implements ExerciseController {

    /**
     * Flow settings for this screen: null until handleExtras sets them or getUnitFlowConfig is
     * first called, and after that never null.
     */
    private UnitFlowConfig unitFlowConfig;

    private ImageView retryView = null;
    private ImageView skipView = null;
    /**
     * Choice from the last retry or skip tap, written on the UI thread and returned by resolve on
     * the waiting thread; it keeps its value between calls.
     */
    private ExerciseController.Outcome pendingAction;
    /**
     * Reconnect dialog shared by the two runnables posted from ensureConnected; null whenever none
     * is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Blocks the calling thread. It waits briefly first; only if that fails does it show the
     * progress dialog, reconnect and wait 300 times as long (15 * 1000 against 50). Returns the
     * state after the last wait, which can still be an error.
     */
    private ConnectionManager.ConnectionState ensureConnected() {
        ConnectionManager.ConnectionState connectionState = ConnectionManager.getInstance().awaitConnection(50);

        if (connectionState != ConnectionManager.ConnectionState.Connected) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog = DialogUtils.createProgressDialog(SpDialogFlowUiBase.this,
                                getText(R.string.error_connecting_title),
                                getText(R.string.error_connection_error_try_to_reconnect));
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        Logger.logException(getLogTag(), e);
                    }
                }
            });

            ConnectionManager.getInstance().reconnect();
            // The new state replaces the first one, so a successful reconnect lets isActive return
            // true.
            connectionState = ConnectionManager.getInstance().awaitConnection(15 * 1000);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The null check covers a show runnable that never assigned a dialog.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (WindowManager.BadTokenException e) {
                        Logger.logException(getLogTag(), e);
                    }
                }
            });
        }

        return connectionState;
    }

    /**
     * Maps a failed state to two string ids, title first and message second, as showErrorDialog
     * reads them; for example NoLicenseError gives the generic oops title with the no-license
     * text.
     */
    private int[] getErrorMessageIds(ConnectionManager.ConnectionState state) {
        switch (state) {
            case NetworkError :
                return new int[] {R.string.error_unable_to_connect_cause_network_error_title,
                        R.string.error_unable_to_connect_cause_network_error_text};

            case Connected :
                // Connected has no message; isActive only takes the error path for other states.
                throw new RuntimeException("This is not possible! There is no error message for Connected state!!");

            case NoSessionKeyError:
                return new int[] {R.string.error_oops_title,
                        R.string.no_license_for_speaking_no_session};

            case NoLicenseError :
                return new int[] {R.string.error_oops_title,
                        R.string.no_license_for_speaking_text};

            case Disconnected :
                return new int[] {R.string.error_oops_title,
                        R.string.error_unable_to_connect};
        }

        // Fallback for any state the switch does not match.
        return new int[] {R.string.error_oops_title,
                R.string.error_unable_to_connect};
    }

    /**
     * Runs on the UI thread. Each way the dialog can end calls notifyAll on the activity: cancel,
     * OK, or a show that fails with BadTokenException. This wakes the thread parked in
     * showErrorAndWait, which would otherwise wait forever.
     */
    private void showErrorDialog(final ConnectionManager.ConnectionState state) {
        int[] ids = getErrorMessageIds(state);
        String errorTitle = getString(ids[0]);
        String errorMessage = getString(ids[1]);
        final AlertDialogBuilder builder = AlertDialogBuilder
                .create(this);

        builder.setTitleText(errorTitle);
        builder.setMessageText(errorMessage);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                builder.dismiss();

                synchronized (SpDialogFlowUiBase.this) {
                    SpDialogFlowUiBase.this.notifyAll();
                }
            }
        });
        builder.setButtonText(getString(R.string.ok));
        builder.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.dismiss();

                synchronized (SpDialogFlowUiBase.this) {
                    SpDialogFlowUiBase.this.notifyAll();
                }
            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e){
            Logger.logException(getLogTag(), e);
            synchronized (SpDialogFlowUiBase.this) {
                SpDialogFlowUiBase.this.notifyAll();
            }
        }
    }

    /**
     * Blocks until the error dialog closes, so it must be called off the UI thread. The monitor is
     * held while posting, and the posted runnable needs the same monitor. It therefore cannot
     * build the dialog, whose callbacks call notifyAll, until wait() releases the monitor, so no
     * notify can arrive before the wait starts.
     */
    private void showErrorAndWait(final ConnectionManager.ConnectionState state) {
        synchronized (this) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (SpDialogFlowUiBase.this) {
                        showErrorDialog(state);
                    }
                }
            });

            try {
                // On interruption the trace is printed and the method returns as if the dialog had
                // closed.
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected UnitFlowConfig getUnitFlowConfig() {
        if (unitFlowConfig == null) {
            unitFlowConfig = UnitFlowConfig.Companion.getDefault();
        }

        return unitFlowConfig;
    }

    //
    // Dialog flow
    //
    @Override
    public Outcome resolve(DialogInput dialogInput) {
        // The buttons are looked up again on each call, before the listeners below are attached to
        // them.
        retryView = (ImageView) findViewById(R.id.dialog_retry);
        skipView = (ImageView) findViewById(R.id.dialog_skip);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retryView.setVisibility(View.VISIBLE);
                skipView.setVisibility(View.VISIBLE);
            }
        });

        // A fresh lock and flag for each call, so a tap meant for an earlier resolve cannot wake
        // this one. The one-element array lets the anonymous listeners change a captured final
        // local.
        final Object lock = new Object();
        final boolean[] done = {false};

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Logger.log(getLogTag(),"onFailedRecognition: onClick(RETRY)");
                // pendingAction is written before the flag is set under the lock, so the woken
                // thread reads this choice.
                pendingAction = ExerciseController.Outcome.RETRY;
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Logger.log(getLogTag(),"onFailedRecognition: onClick(SKIPPED)");
                pendingAction = ExerciseController.Outcome.SKIPPED;
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        });

        // The failed-recognition event carries the unit id as text; unit 12 is sent as "12".
        String unitNum = String.valueOf(getUnit().unit.id);
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionFailedToRecognize, unitNum, null);

        synchronized (lock) {
            try {
                // Looping on the flag keeps a spurious wakeup from returning before a tap.
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // If interrupted, resolve returns whatever pendingAction already holds, which may
                // come from an earlier call or be null.
                Logger.logException(getLogTag(), e);
            }
        }

        return pendingAction;
    }

    @Override
    protected void handleExtras(Bundle bundle) {
        super.handleExtras(bundle);
        // The config is read under its class name key; a missing entry gives null, and
        // setUnitFlowConfig then stores the default.
        setUnitFlowConfig((UnitFlowConfig) bundle.get(UnitFlowConfig.class.getName()));

    }

    @Override
    public void setExercise(RecognitionResult result) {
        String unitNum = String.valueOf(getUnit().unit.id);
        // The recognized event sends the unit id as text and the score cast to long as the event
        // value.
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionRecognized, unitNum, (long) result.getScore());
    }

    protected void setUnitFlowConfig(UnitFlowConfig unitFlowConfig) {
        this.unitFlowConfig = unitFlowConfig == null ? UnitFlowConfig.Companion.getDefault() : unitFlowConfig;
    }

    @Override
    public boolean isActive() {
        // Can block for the reconnect wait and then until the error dialog is closed, so callers
        // must be off the UI thread.
        ConnectionManager.ConnectionState connectionState = ensureConnected();

        if (connectionState == ConnectionManager.ConnectionState.Connected) {
            return true;
        }

        showErrorAndWait(connectionState);
        return false;
    }
}

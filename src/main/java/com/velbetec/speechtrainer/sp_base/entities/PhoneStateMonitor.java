package com.velbetec.speechtrainer.sp_base.entities;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import sdk.common.util.Logger;

/**
 * Follows the strength of the phone's signal while the app listens to it, into the log.
 */
public class PhoneStateMonitor extends PhoneStateListener {

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        Logger.debug("SP_ST PhoneState", "Signal level %d", signalStrength.getLevel());
    }
}

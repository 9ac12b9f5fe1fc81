package com.velbetec.speechtrainer;

import android.content.Context;

import sdk.common.util.DeviceInfo;

/**
 * The description of the device this app runs on.
 */
public class AppDeviceInfo extends DeviceInfo {

    public AppDeviceInfo(Context context) {
        super(context);
    }
}

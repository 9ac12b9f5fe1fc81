package com.velbetec.speechtrainer.database.keys;

/**
 * This enumeration contains the keys associated with the stored user data.
 */
public enum UserDataKey {
    ACCOUNT_TYPE,
    BANNER_LIST_METADATA,
    IPS,
    SHOP,
    USER_NAME,
    PASSWORD,
    PURCHASE_PLANS,
    PURCHASE_PLANS_JSON_STRING,
    REAUTHENTICATE,
    SESSION_EXPIRATION_MILLIS,

    // Sony
    SONY_AD_ID,
    SONY_APP_TRACKING_ID,
    SONY_VENDOR_ID,
    SONY_BILLER_ID;
}

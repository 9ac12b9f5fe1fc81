package app.flow;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the ad provider's request helper (ad services are not rebuilt here): it adds
 * nothing to a banner request.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void configureRequest(Context context, AdRequest.Builder builder) {
    }
}

package app.flow.interstitial;

import android.app.Activity;
import android.content.Intent;

/**
 * A stage launch held back while an interstitial ad shows: when the ad closes, the prepared intent
 * is started, for a result when there is a request code, and the calling activity is finished if
 * asked.
 */
public class InterstitialLaunch implements AdRequest {

    private final Activity activity;
    private final Intent intent;
    private final Integer requestCode;
    private final boolean finishAfterStart;

    public InterstitialLaunch(Activity activity, Intent intent, Integer requestCode, boolean finishAfterStart) {
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
        this.finishAfterStart = finishAfterStart;
    }

    @Override
    public void onAdClosed() {
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        if (finishAfterStart) {
            activity.finish();
        }
    }
}

package app.flow.ads;

import android.app.Activity;

import app.flow.interstitial.AdRequest;

/**
 * Stand-in for the interstitial ad providers (their SDKs and ad servers), which are not rebuilt
 * here: whatever provider is named, its ad never loads, and showing it shows nothing and runs
 * what waits for its close at once.
 */
public class AdProviderFactory {

    public AdProviderFactory(String provider) {
    }

    public AdInstance create(Activity activity) {
        return create(activity, null);
    }

    public AdInstance create(Activity activity, String adId) {
        return new NoAd();
    }

    private static class NoAd implements AdInstance {
        private AdRequest request;

        @Override
        public void load(Runnable onLoaded) {
        }

        @Override
        public boolean isLoaded() {
            return false;
        }

        @Override
        public void prepare(AdRequest request) {
            this.request = request;
        }

        @Override
        public void show() {
            if (request != null) {
                request.onAdClosed();
            }
        }
    }
}

package app.flow.interstitial;

/**
 * What an interstitial ad runs once it has been shown and closed.
 */
public interface AdRequest {
    void onAdClosed();
}

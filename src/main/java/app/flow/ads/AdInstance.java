package app.flow.ads;

import app.flow.interstitial.AdRequest;

/**
 * One interstitial ad of an ad provider. load fetches it (onLoaded, if given, runs once it is
 * ready); prepare names what runs when it closes; show shows it.
 */
public interface AdInstance {
    void load(Runnable onLoaded);

    boolean isLoaded();

    void prepare(AdRequest request);

    void show();
}

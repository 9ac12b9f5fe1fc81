package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (the ads SDK is not served): a request built by its
 * Builder, carrying nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

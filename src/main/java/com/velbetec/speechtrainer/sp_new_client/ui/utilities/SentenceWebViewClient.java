package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * Shows a script sentence's page in its row's web view.
 */
public class SentenceWebViewClient extends WebViewClient {

    public SentenceWebViewClient(Activity activity) {
    }
}

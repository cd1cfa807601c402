/*
 * Routes every URL the web view would load to the activity's handleUrl and returns true, so the
 * view never loads it itself.
 */
package com.ea.nfsshift;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlOverrideClient extends WebViewClient {
    final FlexionActivity activity;

    UrlOverrideClient(FlexionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.activity.handleUrl(url);
        return true;
    }
}

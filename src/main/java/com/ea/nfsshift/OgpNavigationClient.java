package com.ea.nfsshift;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class OgpNavigationClient extends WebViewClient {
    final FlexionActivity activity;

    OgpNavigationClient(FlexionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // On the first page, with nothing recorded in cachedPages, the whole cache directory is
        // cleared; on deeper pages the directory is pruned against cachedPages.
        if (activity.ogpHistory.size() == 1) {
            if (activity.cachedPages.size() == 0) activity.deleteCacheFiles(activity.getCacheDir());
        } else {
            activity.pruneCacheFiles(activity.getCacheDir(), activity.cachedPages);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ("ogp://refresh".equals(url)) {
            activity.ogpHistory.clear();
            activity.cachedPages.clear();
            activity.pruneCacheFiles(activity.getCacheDir(), activity.cachedPages);
            activity.openOgpSession("");
        } else if ("ogp://back".equals(url)) {
            // Back pops the current entry and also the previous one; the cached branch pushes it
            // back explicitly, and the other branches reload it.
            activity.ogpHistory.remove(activity.ogpHistory.size() - 1);

            String prevUrl = activity.ogpHistory.get(activity.ogpHistory.size() - 1);
            activity.ogpHistory.remove(activity.ogpHistory.size() - 1);

            String cache = null;

            // The cache is consulted only when going back to the home URL or the session entry.
            if (prevUrl.equals(activity.ogpHomeUrl) || "ogp://session".equals(prevUrl)) cache = activity.loadCachedOgp();

            if (cache != null) {
                activity.ogpHistory.add(prevUrl);
                activity.showOgpView();
            } else if ("ogp://session".equals(prevUrl)) {
                activity.openOgpSession("");
            } else {
                activity.loadOgp(prevUrl, false);
            }
        } else if ("ogp://home".equals(url)) {
            String homeUrl = activity.ogpHistory.get(0);
            activity.ogpHistory.clear();

            if (activity.loadCachedOgp() != null) {
                activity.ogpHistory.add(homeUrl);
                activity.showOgpView();
            } else if ("ogp://session".equals(homeUrl)) {
                activity.openOgpSession("");
            } else {
                activity.loadOgp(homeUrl, false);
            }
        } else if ("ogp://toggle".equals(url)) {
            activity.ogpExpanded = (!activity.ogpExpanded);
            activity.showOgpView();
        } else if ("ogp://exit".equals(url)) {
            if (!"".equals(activity.exitMessage)) {
                activity.showMessageDialog(activity.dialogTitle, activity.exitMessage, 1001, activity.yesLabel, activity.noLabel, true, false);
            } else {
                activity.exitApp();
            }
        } else if (url.indexOf(".apk") != -1) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } else if (url.indexOf("target=browser") != -1) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } else if ((activity.ogpHistory.size() == 1) && "ogp://session".equals(activity.ogpHistory.get(0))) {
            activity.openOgpSession(url);
        } else {
            activity.loadOgp(url, false);
        }
        // Returning true for every URL keeps the web view from loading anything on its own.
        return true;
    }
}

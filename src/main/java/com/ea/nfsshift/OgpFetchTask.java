/*
 * Fetches one OGP page on the calling thread, makes it the current content, pushes its URI onto
 * the history, shows the OGP view and optionally caches the page. A failure shows a network-error
 * dialog, and the progress dialog is cleared either way.
 */
package com.ea.nfsshift;

import android.util.Log;

class OgpFetchTask implements Runnable {
    final FlexionActivity activity;
    final String uri;
    final boolean saveCache;

    OgpFetchTask(FlexionActivity activity, String uri, boolean saveCache) {
        this.activity = activity;
        this.uri = uri;
        this.saveCache = saveCache;
    }

    @Override
    public void run() {
        try {
            activity.ogpContent = activity.fetchOgpString(uri);

            activity.ogpHistory.add(uri);

            activity.showOgpView();

            if (saveCache) this.activity.saveOgpCache(uri, this.activity.ogpContent);
        } catch (Exception ex) {
            Log.e("FlexionActivity", "ogp error", ex);

            activity.showMessageDialog(activity.dialogTitle, activity.networkErrorMessage, 1004, activity.okLabel, null, true, false);
        } finally {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

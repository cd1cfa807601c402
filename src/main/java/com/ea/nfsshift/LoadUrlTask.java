/*
 * Runnable that passes one captured URL to loadUrl on the shared activity instance when it runs.
 */
package com.ea.nfsshift;

class LoadUrlTask implements Runnable {
    final FlexionActivity activity;
    final String url;

    LoadUrlTask(FlexionActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        FlexionActivity.instance.loadUrl(url);
    }
}

/*
 * Runnable that calls refresh on the shared activity instance when it runs.
 */
package com.ea.nfsshift;

class FlexionRefreshTask implements Runnable {
    final FlexionActivity activity;

    FlexionRefreshTask(FlexionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        FlexionActivity.instance.refresh();
    }
}

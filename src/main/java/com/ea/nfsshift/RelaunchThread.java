/*
 * Waits relaunchDelay seconds. If the delay is still positive afterwards, it zeroes the delay and
 * brings the activity's own launch intent back to the front. An interrupted sleep still reaches
 * that check.
 */
package com.ea.nfsshift;

import android.content.Intent;

class RelaunchThread extends Thread {
    final FlexionActivity activity;

    RelaunchThread(FlexionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(FlexionActivity.relaunchDelay * 1000L);
        } catch (Exception ex) {}

        if (FlexionActivity.relaunchDelay > 0) {
            FlexionActivity.relaunchDelay = 0;

            Intent i = activity.getIntent();
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(i);
        }
    }
}

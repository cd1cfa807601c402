/*
 * Starts an SMS-based subscription and then waits for confirmation, all on the calling thread. It
 * records the start time and derives a session from it, sends one SMS per comma-separated entry
 * and saves settings. It then polls checkMoSubscribe every five seconds until that returns
 * non-zero or 60 polls have run.
 */
package com.ea.nfsshift;

import android.util.Log;

class MoSubscribeStartTask implements Runnable {
    final FlexionActivity activity;
    final String smsList;
    final int subscribeCode;

    MoSubscribeStartTask(FlexionActivity activity, String smsList, int subscribeCode) {
        this.activity = activity;
        this.smsList = smsList;
        this.subscribeCode = subscribeCode;
    }

    @Override
    public void run() {
        int i;

        try {
            activity.moSubscribeTime = System.currentTimeMillis();

            String session = activity.createMoSession(activity.moSubscribeTime);

            String[] smsEntries = smsList.split(",");

            for (i = 0; i < smsEntries.length; i++) {
                String smsNumber;

                if (i == 0) {
                    smsNumber = smsEntries[i].substring(smsEntries[i].indexOf("sms://") + "sms://".length(), smsEntries[i].indexOf(" "));
                } else {
                    smsNumber = smsEntries[i].substring(0, smsEntries[i].indexOf(" "));
                }

                String smsText = smsEntries[i].substring(smsEntries[i].indexOf(smsNumber) + smsNumber.length() + " ".length());

                activity.sendSms(smsNumber, smsText, subscribeCode, session, i + 1, smsEntries.length);
            }

            activity.saveSettings();

            i = 0;

            // poll every 5 seconds, at most 60 times
            do {
                Thread.sleep(5000L);
                i++;
            } while (activity.checkMoSubscribe(subscribeCode, session, i, 60) == 0 && i < 60);
        } catch (Exception ex) {
            Log.e("FlexionActivity", "startMoSubscribe error", ex);
        } finally {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

/*
 * Asks the server once whether an SMS-started subscription has gone through, and applies the
 * answer to the activity's subscription state, all on the calling thread. Without a session or
 * user id, it first identifies the user synchronously and gives up with a network-error dialog if
 * that throws. A status reply updates counts, flags and timestamps and saves settings, then
 * launches the game, shows the OGP view or shows a dialog. A failed exchange falls back to
 * comparing the session with the one expected for the stored MO start time. The progress dialog is
 * dismissed at the end in every path.
 */
package com.ea.nfsshift;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class MoSubscribeCheckTask implements Runnable {
    final FlexionActivity activity;
    final String session;
    final int subscribeCode;

    MoSubscribeCheckTask(FlexionActivity activity, String session, int subscribeCode) {
        this.activity = activity;
        this.session = session;
        this.subscribeCode = subscribeCode;
    }

    @Override
    public void run() {
        HttpURLConnection huc = null;
        OutputStream os = null;
        DataInputStream dis = null;
        DataOutputStream dos;

        try {
            // A user id of 0 counts as not identified, the same as a null session.
            if ((activity.sessionId == null) || (activity.userId == 0)) {
                try {
                    this.activity.identifyUser(this.activity.progressDialog);
                } catch (Exception ex) {
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.dismiss();
                        this.activity.progressDialog = null;
                    }
                    // The early return still passes through the outer finally, where the dialog is
                    // already null.
                    this.activity.showMessageDialog(this.activity.dialogTitle, this.activity.networkErrorMessage, 1004, this.activity.okLabel, null, true, false);
                    return;
                }
            }

            try {
                huc = (HttpURLConnection)(new URL(activity.subscribeUrl)).openConnection();
                
                huc.setConnectTimeout(60000);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                dos = new DataOutputStream(baos);
                // Body is the common header with code 330, the MO session string and the subscribe
                // code; writeShort sends only its low 16 bits.
                activity.writeRequestHeader(dos, 330);

                dos.writeUTF(session);
                dos.writeShort(subscribeCode);

                os = activity.sendRequest(huc, dos, baos);

                if (huc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("response error");
                }

                dis = new DataInputStream(huc.getInputStream());

                // A first byte other than 0, or an err outside 0 to 2, changes no state and shows
                // nothing.
                if (dis.read() == 0) {
                    int err = dis.read();

                    if ((err >= 0) && (err <= 2)) {
                        // err 0 means not subscribed, 1 and 2 mean subscribed; only 2 falls back
                        // to the stored subscribed text when the message is empty.
                        FlexionActivity.subscribed = (err > 0);

                        String msg = dis.readUTF();
                        
                        FlexionActivity.subscriptionCount = dis.readShort();

                        // The stored count includes the current subscription: a server count of 3
                        // becomes 4 when subscribed.
                        if (FlexionActivity.subscribed) FlexionActivity.subscriptionCount++;

                        activity.subscriptionStatus = dis.read();
                        activity.subscriptionExpiry = dis.readLong();

                        // server flags are packed as bits
                        int flags = dis.readInt();

                        activity.serverFlag4 = ((flags & 4) != 0);
                        activity.ogpAfterSubscribe = ((flags & 8) != 0);
                        // flag16Clear can only turn false, and any reply with bit 16 set keeps it
                        // false. Flags 0x18, for example, set ogpAfterSubscribe and clear
                        // flag16Clear.
                        activity.flag16Clear = (activity.flag16Clear && ((flags & 16) == 0));
                        activity.serverFlag128 = ((flags & 0x80) != 0);
                        activity.serverFlag2048 = ((flags & 0x800) != 0);

                        activity.ogpMode = dis.read();
                        FlexionActivity.relaunchDelay = dis.readShort();
                        activity.lastCheckTime = System.currentTimeMillis();
                        activity.lastSyncTime = activity.lastCheckTime;

                        // The fallback branch below passes moSubscribeTime to expectedMoSession,
                        // so zeroing it here changes what later failed checks compare against.
                        if (FlexionActivity.subscribed) activity.moSubscribeTime = 0;

                        activity.saveSettings();

                        if (err > 0) {
                            if ((err == 2) && ("".equals(msg))) msg = activity.subscribedMessage;

                            if (!"".equals(msg)) {
                                if (activity.ogpMode != 0) activity.showOgpView();
                                activity.showMessageDialog(activity.dialogTitle, msg, 1200, activity.okLabel, null, true, false);
                            } else if (activity.ogpMode == 0) {
                                activity.launchGame();
                            } else {
                                if (activity.ogpAfterSubscribe) {
                                    activity.showOgpView();
                                } else {
                                    activity.launchGame();
                                }
                            }
                        } else {
                            if (activity.ogpMode != 0) activity.showOgpView();
                            if ("".equals(msg)) msg = activity.notSubscribedMessage;
                            activity.showMessageDialog(activity.dialogTitle, msg, 1202, activity.retryLabel, activity.cancelLabel, true, false);
                        }
                    }
                }
            } catch (Exception ex1) {
                Log.e("FlexionActivity", "checkMoSubscribe error", ex1);

                // Any exception in the exchange, including a non-200 response, lands here. A
                // session matching the one expected for the stored start time is then taken as
                // subscribed.
                if (session.equals(this.activity.expectedMoSession(this.activity.moSubscribeTime))) {
                    FlexionActivity.subscribed = true;
                    if (this.activity.ogpMode == 0) {
                        this.activity.launchGame();
                    } else if (this.activity.ogpAfterSubscribe) {
                        this.activity.showOgpView();
                    } else {
                        this.activity.launchGame();
                    }
                } else {
                    // The last argument is true only when ogpMode is 0.
                    this.activity.showMessageDialog(this.activity.dialogTitle, this.activity.checkFailedMessage, 1204, this.activity.retryLabel, this.activity.cancelLabel, true, this.activity.ogpMode == 0);
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ex) {}
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception ex) {}
                }
                if (huc != null) {
                    try {
                        huc.disconnect();
                    } catch (Exception ex) {}
                }
            }
        } finally {
            if (this.activity.progressDialog != null) {
                this.activity.progressDialog.dismiss();
                this.activity.progressDialog = null;
            }
        }
    }
}

/*
 * Sends one subscription request on the calling thread and acts on the reply. The reply may carry
 * a status block, which updates the shared subscription state and saves settings. It may also
 * carry a product list, which replaces the activity's four parallel product arrays. Status 0 then
 * launches the game, shows the OGP view or shows a message; any other status shows a button dialog
 * or opens the subscribe page. Errors are only logged, and the progress dialog is cleared at the
 * end.
 */
package com.ea.nfsshift;

import android.util.Log;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class SubscribeRequestTask implements Runnable {
    final FlexionActivity activity;
    final int subscribeCode;

    SubscribeRequestTask(FlexionActivity activity, int subscribeCode) {
        this.activity = activity;
        this.subscribeCode = subscribeCode;
    }

    @Override
    public void run() {
        HttpURLConnection huc = null;
        OutputStream os = null;
        DataInputStream dis = null;
        DataOutputStream dos;
        int i;

        try {
            try {
                huc = (HttpURLConnection)(new URL(activity.subscribeUrl)).openConnection();
                
                huc.setConnectTimeout(60000);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                dos = new DataOutputStream(baos);
                // Body is the common header with code 900, then four ints: 2, 120, the subscribe
                // code and 110.
                activity.writeRequestHeader(dos, 900);
                dos.writeInt(2);
                dos.writeInt(120);
                dos.writeInt(subscribeCode);
                dos.writeInt(110);

                os = activity.sendRequest(huc, dos, baos);

                if (huc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("response error");
                }

                dis = new DataInputStream(huc.getInputStream());

                // Cleared before parsing, so a reply without a status block leaves the user marked
                // unsubscribed.
                FlexionActivity.subscribed = false;

                // err stays 0 unless a status block is read, so a reply whose first byte is
                // non-zero still takes the success branch below with an empty message.
                String msg = "";
                int err = 0;

                if (dis.read() == 0) {
                    // Here status 0 means subscribed, the reverse of the MO check reply, where 0
                    // means not subscribed.
                    if (dis.read() == 0) {
                        err = dis.read();

                        FlexionActivity.subscribed = (err == 0);

                        msg = dis.readUTF();

                        FlexionActivity.subscriptionCount = dis.readShort();

                        if (FlexionActivity.subscribed) FlexionActivity.subscriptionCount++;

                        activity.subscriptionStatus = dis.read();
                        activity.subscriptionExpiry = dis.readLong();

                        // server flags are packed as bits
                        int flags = dis.readInt();

                        activity.serverFlag4 = ((flags & 4) != 0);
                        activity.ogpAfterSubscribe = ((flags & 8) != 0);
                        // flag16Clear only ever turns false here; a reply with bit 16 set keeps it
                        // false.
                        activity.flag16Clear = (activity.flag16Clear && ((flags & 16) == 0));
                        activity.serverFlag128 = ((flags & 0x80) != 0);
                        activity.serverFlag2048 = ((flags & 0x800) != 0);

                        activity.ogpMode = dis.read();
                        activity.lastCheckTime = System.currentTimeMillis();
                        activity.lastSyncTime = activity.lastCheckTime;

                        if (FlexionActivity.subscribed) activity.moSubscribeTime = 0;

                        activity.saveSettings();
                    }

                    // A second zero byte introduces the product list: a one-byte count (0 to 255),
                    // then for each product an int id and three UTF strings for name, price and
                    // description.
                    if (dis.read() == 0) {
                        int items = dis.read();

                        // The arrays are replaced, not appended, and share one length; a count of
                        // 0 leaves them empty.
                        activity.productIds = new int[items];
                        activity.productNames = new String[items];
                        activity.productPrices = new String[items];
                        activity.productDescriptions = new String[items];

                        for (i = 0; i < items; i++) {
                            activity.productIds[i] = dis.readInt();
                            activity.productNames[i] = dis.readUTF();
                            activity.productPrices[i] = dis.readUTF();
                            activity.productDescriptions[i] = dis.readUTF();
                        }
                    }
                }

                if (err == 0) {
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
                    if (!"".equals(msg)) {
                        Button[] buttons;

                        // A third, alternate button is added only for err 3 when alternateUrl is
                        // non-empty; otherwise the dialog has just OK and close.
                        if ((err == 3) && (!"".equals(activity.alternateUrl))) {
                            buttons = new Button[3];

                            buttons[0] = activity.createButton(78708737, activity.okLabel);
                            buttons[1] = activity.createButton(78708738, activity.alternateLabel);
                            buttons[2] = activity.createButton(78708736, activity.closeLabel);
                        } else {
                            buttons = new Button[2];

                            buttons[0] = activity.createButton(78708737, activity.okLabel);
                            buttons[1] = activity.createButton(78708736, activity.closeLabel);
                        }

                        activity.showButtonDialog(activity.dialogTitle, msg, buttons, false);
                    } else {
                        // A failure status with no message goes straight to the subscribe page.
                        activity.openSubscribePage();
                    }
                }
            } catch (Exception ex) {
                // Unlike the MO check, a failed request shows no dialog and is only logged.
                Log.e("FlexionActivity", "subscribe error", ex);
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

/*
 * Performs one identify exchange with the server on the calling thread. It serializes the
 * activity's current ids into a binary request and posts it, then stores the returned session id,
 * user id and user name back on the activity. On success it hands control to onIdentified; on any
 * failure it logs and shows a network-error dialog. Either way the progress dialog is dismissed
 * and cleared at the end.
 */
package com.ea.nfsshift;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class IdentifyTask implements Runnable {
    final FlexionActivity activity;
    final int mode;

    IdentifyTask(FlexionActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        HttpURLConnection huc = null;
        OutputStream os = null;
        DataInputStream dis = null;
        DataOutputStream dos;

        try {
            try {
                huc = (HttpURLConnection)(new URL(activity.identifyUrl)).openConnection();
                
                huc.setConnectTimeout(60000);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                dos = new DataOutputStream(baos);
                // Body layout in DataOutputStream big-endian form: short 1, int user id, three
                // modified-UTF strings (session, device, subscriber), then one byte for mode,
                // since write(int) keeps only the low 8 bits.
                dos.writeShort(1);
                dos.writeInt(activity.userId);
                dos.writeUTF(activity.sessionId);
                dos.writeUTF(activity.deviceId);
                dos.writeUTF(activity.subscriberId);
                dos.write(mode);

                os = activity.sendRequest(huc, dos, baos);

                if (huc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("response error");
                }

                dis = new DataInputStream(huc.getInputStream());

                // The reply is read strictly in order: session string, user id int, then user name
                // string.
                activity.sessionId = dis.readUTF();
                activity.userId = dis.readInt();

                activity.userName = dis.readUTF();

                this.activity.onIdentified(this.activity.progressDialog);
            } catch (Exception ex) {
                Log.e("FlexionActivity", "identify", ex);

                activity.showMessageDialog(activity.dialogTitle, activity.networkErrorMessage, 1005, activity.okLabel, null, true, true);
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
            // This outer finally also runs after the error dialog, so the progress dialog is
            // cleared on both paths.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

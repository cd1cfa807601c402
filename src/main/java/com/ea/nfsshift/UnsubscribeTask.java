package com.ea.nfsshift;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends request type 130. It then either refreshes the account view or shows the returned string
 * in a dialog.
 */
class UnsubscribeTask implements Runnable {
    final FlexionActivity activity;
    UnsubscribeTask(FlexionActivity activity) {
        this.activity = activity;
    }

    public void run() {
        OutputStream out = null;
        HttpURLConnection conn  = null;
        DataInputStream in = null;
        try {
            URL url = new URL(activity.serverUrl);
            conn = (HttpURLConnection)url.openConnection();
            // Blocks on network I/O, with a 60 second connect timeout.
            conn.setConnectTimeout(60000);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream param = new DataOutputStream(bo);

            activity.writeRequestHeader(param, 130);
            out = activity.sendRequest(conn, param, bo);


            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("response error");
            }

            in = new DataInputStream(conn.getInputStream());
            // With status 0, one byte is skipped and a string follows. An empty string or any
            // other status only refreshes the account view.
            if(in.read() == 0) {
                in.read();
                String message = in.readUTF();
                if("".equals(message)) {
                    activity.updateAccountView();
                }
                else {
                    activity.showMessageDialog(activity.dialogTitle, message, 1300, activity.buttonLabel, null, true, false);
                }
            }
            else {
                activity.updateAccountView();
            }
        }
        catch(Exception e) {
            // Errors are only logged here; no dialog is shown.
            Log.e("FlexionActivity", "unsubscribe error", e);
        }
        finally {
            try{if(out != null) out.close();} catch(Exception e) {}
            try{if(in != null) in.close();} catch(Exception e) {}
            try{if(conn != null) conn.disconnect();} catch(Exception e) {}
            // The progress dialog is dismissed on every path.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

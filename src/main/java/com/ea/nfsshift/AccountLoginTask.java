package com.ea.nfsshift;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AccountLoginTask implements Runnable {
    final FlexionActivity activity;
    AccountLoginTask(FlexionActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Logs in first when the token or user id is missing. A login failure shows the error
        // dialog and returns before any request.
        if(activity.authToken == null || activity.userId == 0) {
            try{activity.login(activity.progressDialog);} catch(Exception e) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                activity.showMessageDialog(activity.dialogTitle, activity.errorMessage, 1004, activity.buttonLabel, null, true, false);
                return;
            }
        }
        OutputStream out = null;
        HttpURLConnection conn  = null;
        DataInputStream in = null;
        try {
            URL url = new URL(activity.serverUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(60000);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream param = new DataOutputStream(bo);

            activity.writeRequestHeader(param, 140);
            out = activity.sendRequest(conn, param, bo);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("response error");
            }

            in = new DataInputStream(conn.getInputStream());
            // On status 0 the reply is read in fixed order: status byte, skipped long, name,
            // skipped long, linked name, detail, message. Other statuses leave the fields
            // unchanged but still refresh the view.
            if(in.read() == 0) {
                activity.accountStatus = in.read();
                in.readLong();
                activity.accountName = in.readUTF();
                in.readLong();
                activity.linkedAccountName = in.readUTF();
                activity.accountDetail = in.readUTF();

                activity.accountMessage = in.readUTF();
            }
            activity.updateAccountView();
        }
        catch(Exception e) {
            Log.e("FlexionActivity", "account error", e);
            // Unlike an unsubscribe, a failed request here shows the error dialog.
            activity.showMessageDialog(activity.dialogTitle, activity.errorMessage, 1004, activity.buttonLabel, null, true, false);
        }
        finally {
            try{if(out != null) out.close();} catch(Exception e) {}
            try{if(in != null) in.close();} catch(Exception e) {}
            try{if(conn != null) conn.disconnect();} catch(Exception e) {}
            // Dismissed on every path, including failures.
            if(activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

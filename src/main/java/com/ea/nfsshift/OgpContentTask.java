package com.ea.nfsshift;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class OgpContentTask  implements Runnable {
    final FlexionActivity activity;
    final String content;
    OgpContentTask(FlexionActivity activity, String content) {
        this.activity = activity;
        this.content = content;
    }

    public void run() {
        // Same login step as the account task: a failure shows the error dialog and sends no
        // request.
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

            activity.writeRequestHeader(param, 210);
            // After the header the body holds the content, an empty string, then width plus 8 and
            // the height. A null content throws here and ends in the error dialog.
            param.writeUTF(content);
            param.writeUTF("");
            // writeShort keeps only the low 16 bits. A width of 480 and a height of 800 are sent
            // as 488 and 800.
            param.writeShort(activity.viewWidth + 8);
            param.writeShort(activity.viewHeight);
            out = activity.sendRequest(conn, param, bo);


            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("response error");
            }

            in = new DataInputStream(conn.getInputStream());
            if(in.read() == 0) {
                String pageUrl = in.readUTF();
                // An empty URL means there is nothing to fetch, but displayOgpContent still runs.
                if(!"".equals(pageUrl)) {
                    activity.currentContent = activity.fetchUrl(pageUrl);
                    activity.visitedUrls.add(pageUrl);
                    // The page opens directly only for the initial request, which has empty
                    // content.
                    if("".equals(content)) activity.showOgpPage(pageUrl, activity.currentContent);
                }
            }
            activity.displayOgpContent();
        }
        catch(Exception e) {
            Log.e("FlexionActivity", "ogp content error", e);
            activity.showMessageDialog(activity.dialogTitle, activity.errorMessage, 1004, activity.buttonLabel, null, true, false);
        }
        finally {
            try{if(out != null) out.close();} catch(Exception e) {}
            try{if(in != null) in.close();} catch(Exception e) {}
            try{if(conn != null) conn.disconnect();} catch(Exception e) {}
            if(activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

package com.ea.nfsshift;

import android.util.Log;

class OgpActionTask implements Runnable {
    final FlexionActivity activity;
    final String action;
    OgpActionTask(FlexionActivity activity, String action) {
        this.activity = activity;
        this.action = action;
    }

    public void run() {
        try {
            // Matched by substring. doCancel= closes the dialog, doSubmit= submits the form, and
            // anything else is fetched as a URL.
            if(action.indexOf("doCancel=") != -1) {
                if (activity.ogpDialog != null) {
                    activity.ogpDialog.dismiss();
                    activity.ogpDialog = null;
                }
            }
            else if(action.indexOf("doSubmit=") != -1) {
                int result = activity.submitForm(action);
                // A result of -1 triggers one more submit, and that second result is not checked.
                if(result == -1) {
                    activity.submitForm(action);
                }
            }
            else {
                String page = activity.fetchUrl(action);
                if(page == null)
                    page = activity.fetchUrl(action);
                activity.reload(page);
            }
        }
        catch(Exception e) {
            Log.e("FlexionActivity", "action ogp error", e);
            activity.showMessageDialog(activity.dialogTitle, activity.errorMessage, 1103, activity.buttonLabel, null, true, false);
        }
        finally {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
        }
    }
}

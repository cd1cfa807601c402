package com.ea.nfsshift;

class RefreshTask implements Runnable {
    final FlexionActivity activity;
    RefreshTask(FlexionActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // result stays -1 when login is skipped or throws. openOgp then runs unless login returned
        // a positive value.
        FlexionActivity.refreshRequested = false;
        int result = -1;
        if(activity.authToken == null || activity.userId == 0 || activity.accountInfo == null) {
            try{result = activity.login(activity.progressDialog);} catch(Exception e) {
                activity.authToken = null;
            }
        }
        if(result <= 0) {
            activity.openOgp(activity.progressDialog);
        }
    }
}

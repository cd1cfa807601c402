package com.ea.nfsshift;

import android.os.Bundle;

import com.cp.app.MainActivity;

public class Main extends MainActivity {
    public void onCreate(Bundle savedInstanceState) {
        // On failed verification the superclass method still runs, as the lifecycle requires, and
        // then the activity finishes.
        if (!FlexionActivity.verifyOnCreate(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        if (!FlexionActivity.verifyOnResume(this)) {
            super.onResume();
            finish();
            return;
        }
        super.onResume();
    }

    public void onDestroy() {
        if (!FlexionActivity.verifyOnDestroy(this)) {
            super.onDestroy();
            finish();
            return;
        }
        super.onDestroy();
    }
}

/*
 * Wraps one button-dialog request (message, title, buttons, cancelable flag) in a Runnable, so it
 * can be queued for another thread and later shown through the shared activity instance.
 */
package com.ea.nfsshift;

import android.widget.Button;

class DialogShowTask implements Runnable {
    final FlexionActivity activity;
    final String message;
    final String title;
    final Button[] buttons;
    final boolean cancelable;

    DialogShowTask(FlexionActivity activity, String message, String title, Button[] buttons, boolean cancelable) {
        this.activity = activity;
        this.message = message;
        this.title = title;
        this.buttons = buttons;
        this.cancelable = cancelable;
    }

    @Override
    public void run() {
        FlexionActivity.instance.displayButtonDialog(this.message, this.title, this.buttons, this.cancelable);
    }
}

package com.ea.nfsshift;

class ShutdownTask implements Runnable {
    final FlexionActivity activity;
    ShutdownTask(FlexionActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Uses the static instance, not the activity passed to the constructor.
        FlexionActivity.instance.shutdown();
    }
}

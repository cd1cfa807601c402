package com.ea.nfsshift;

import android.graphics.drawable.GradientDrawable;

class ApplyStyleTask implements Runnable {
    final FlexionActivity activity;
    ApplyStyleTask(FlexionActivity activity) {
        this.activity = activity;
    }

    /**
     * Touches views, so it has to run on the UI thread.
     */
    public void run() {
        activity.rootView.setBackgroundColor(activity.backgroundColor);
        if (activity.headerView != null) {
            // Seven stops from bottom to top, with the outer color at both ends.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { activity.gradientOuterColor, activity.gradientInnerColor, activity.gradientInnerColor, activity
                    .gradientLowColor, activity.gradientHighColor, activity.gradientInnerColor, activity.gradientOuterColor });
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gd.setCornerRadius(2.0F);
            activity.headerView.setBackgroundDrawable(gd);
        }
    }
}

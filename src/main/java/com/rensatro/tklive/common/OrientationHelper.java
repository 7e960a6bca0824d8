/*
 * Locks the held activity to landscape or portrait through setRequestedOrientation; a change may
 * recreate the activity unless it handles the configuration change itself.
 */
package com.rensatro.tklive.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class OrientationHelper {

    private final Activity activity;

    public OrientationHelper(Activity activity) {
        this.activity = activity;
    }

    public void toLandscape() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void toPortrait() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}

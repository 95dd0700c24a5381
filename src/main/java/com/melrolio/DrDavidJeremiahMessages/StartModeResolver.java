package com.melrolio.DrDavidJeremiahMessages;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads how an activity is launched.
 */
final class StartModeResolver {
    private StartModeResolver() {
    }

    /** The activity's launch mode from its manifest entry, -1 when it cannot be read. */
    static int resolve(Context context) {
        try {
            // The context must be an Activity, or the cast throws ClassCastException; flags 0 asks
            // for no extra info.
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException ex) {
            return -1;
        }
    }
}

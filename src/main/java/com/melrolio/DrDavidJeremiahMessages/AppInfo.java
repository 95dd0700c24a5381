package com.melrolio.DrDavidJeremiahMessages;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app and its screens read from the manifest.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The application label. The label does not depend on the theme, so themeId is not read. */
    static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The activity's theme from its manifest entry, else the application theme. */
    static int getThemeId(Context context) {
        try {
            // getThemeResource falls back to the application theme when the entry has none.
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException ex) {
            // Reached when the activity has no manifest entry.
            return context.getApplicationInfo().theme;
        }
    }
}

package com.de.mellavo.launcher.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class DefaultLauncherHelper {
    private DefaultLauncherHelper() {
    }

    /** Opens the system screen where the user picks the default home app. */
    public static void openDefaultLauncherSettings(Context context) {
        // NEW_TASK lets a context that is not an activity, such as the application, start this
        // screen.
        context.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

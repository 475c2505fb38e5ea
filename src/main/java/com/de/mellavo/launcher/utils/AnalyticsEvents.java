/*
 * Wraps the launcher dialogs' Firebase analytics events behind static methods, so the event and
 * parameter names sit in one place. Only the choice event carries a parameter.
 */
package com.de.mellavo.launcher.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The analytics events of the launcher's dialogs.
 */
public final class AnalyticsEvents {
    private AnalyticsEvents() {
    }

    public static void logSetDefaultLauncherShown(FirebaseAnalytics analytics) {
        analytics.logEvent("set_default_launcher_shown", null);
    }

    public static void logSetDefaultLauncherChoice(FirebaseAnalytics analytics, boolean doIt) {
        // The boolean is logged under set_default; the other events pass null, meaning no
        // parameters.
        Bundle params = new Bundle();
        params.putBoolean("set_default", doIt);
        analytics.logEvent("set_default_launcher_choice", params);
    }

    public static void logSortDialogShown(FirebaseAnalytics analytics) {
        analytics.logEvent("sort_dialog_shown", null);
    }

    public static void logAlphabeticalSortSelected(FirebaseAnalytics analytics) {
        analytics.logEvent("sort_alphabetical_selected", null);
    }

    public static void logInstallDateSortSelected(FirebaseAnalytics analytics) {
        analytics.logEvent("sort_install_date_selected", null);
    }
}

/*
 * Static setters that store injected dependencies straight into LauncherApplication's
 * package-private fields, which is why this class must stay in the same package.
 */
package com.de.mellavo.launcher;

import com.google.gson.Gson;

import de.mellavo.preferences.CloudBackedPreferences;
import de.mellavo.preferences.GeneralPreferences;
import jovic.milan.other.EventBus;

public final class LauncherApplicationInjector {
    // #################### Injected properties ####################

    public static void injectAppSettings(LauncherApplication application,
                                         CloudBackedPreferences appSettings) {
        // Each method only assigns; nothing checks for null or a repeated call, so the last value
        // passed wins.
        application.appSettings = appSettings;
    }

    public static void injectPreferences(LauncherApplication application,
                                         GeneralPreferences preferences) {
        application.preferences = preferences;
    }

    public static void injectEventBus(LauncherApplication application,
                                      EventBus eventBus) {
        application.eventBus = eventBus;
    }

    public static void injectGson(LauncherApplication application,
                                  Gson gson) {
        application.gson = gson;
    }
}

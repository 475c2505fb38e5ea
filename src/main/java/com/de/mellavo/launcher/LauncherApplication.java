/*
 * Application entry point that receives its preferences, event bus and Gson by dependency
 * injection and then sets up app-wide behaviour on startup. onCreate stores itself as the static
 * instance and flags a cold start. It then creates the icon handler and subscribes to bus events
 * that apply themes and drive the onboarding steps. Last, it may launch onboarding and registers
 * for push. Other classes reach the injected objects through getInstance() and the getters, which
 * only hold values once onCreate has run.
 */
package com.de.mellavo.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.launcher3.icons.IconsHandler;
import com.crashlytics.android.Crashlytics;
import com.de.mellavo.launcher.injection.ApplicationComponent;
import com.de.mellavo.launcher.theming.ThemeManager;
import com.de.mellavo.launcher.utils.DefaultLauncherHelper;
import com.google.gson.Gson;
import com.dalravo.milanjovic.pushnotifications.PushNotifier;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;

import io.reactivex.functions.Consumer;

import de.mellavo.SettingsOpener;
import de.mellavo.preferences.CloudBackedPreferences;
import de.mellavo.preferences.GeneralPreferences;
import de.mellavo.theme_store.details.SetThemeEvent;
import de.mellavo.theme_store.onboarding.OnboardingActivity;
import de.mellavo.theme_store.settings_screen.SettingsActivity2;
import jovic.milan.other.EventBus;

public class LauncherApplication extends DaggerApplication implements SettingsOpener {
    // #################### Variables ####################

    private static LauncherApplication instance;

    /**
     * Package-private rather than private so LauncherApplicationInjector in the same package can
     * assign these fields; they stay null until injection.
     */
    CloudBackedPreferences appSettings;
    GeneralPreferences preferences;
    EventBus eventBus;
    Gson gson;

    // #################### Public properties ####################

    // Indicates if this launch is a cold start.
    public boolean coldStart = false;

    // #################### Instance methods ####################

    @Override
    public void onCreate() {
        // Must come first: DaggerApplication performs injection here, and the lines below
        // dereference preferences, eventBus and appSettings.
        super.onCreate();

        // getInstance() returns null until this line runs.
        instance = this;

        // Check if this launch is a cold start and set property
        long currentElapsedTime = SystemClock.elapsedRealtime();
        // True when uptime since boot exceeds the stored value by more than a minute; e.g. stored
        // 10,000 ms and current 75,000 ms gives 75,000 > 70,000, so a cold start.
        coldStart = currentElapsedTime > preferences.getLastBootElapsedTime() + 60 * 1000;

        IconsHandler.create(this, preferences);

        // Listen for theme changes and change theme when appropriate
        eventBus.observe(SetThemeEvent.class).subscribe(new Consumer<SetThemeEvent>() {
            @Override
            public void accept(SetThemeEvent setThemeEvent) throws Exception {
                applyThemeEvent(setThemeEvent);
            }

            public void applyThemeEvent(SetThemeEvent setThemeEvent) throws Exception {
                long themeId = setThemeEvent.getThemeId();
                Crashlytics.log(Log.INFO, "LauncherApplication",
                        "Heard SetThemeEvent for theme with ID " + themeId
                                + " and re-applying set to " + setThemeEvent.isReApplying() + '.');
                // Only fetches the existing handler, which IconsHandler.create set up earlier in
                // onCreate; a null result makes the event a no-op after logging.
                IconsHandler iconsHandler = IconsHandler.getDontCreate();

                // This shouldn't be the case.
                if (iconsHandler == null) {
                    Crashlytics.log(Log.INFO, "LauncherApplication",
                            "IconsHandler instance shouldn't be NULL when initiating a theme " +
                            "setting.");
                    return;
                }

                // Check if we're using the default theme or an actual one and set the
                // appropriate value in the icons handler
                if (themeId == -1) {
                    ThemeManager.resetTheme();
                    iconsHandler.switchThemeToDefault();
                } else {
                    // Any ID other than -1 is stored in ThemeManager first, then icons load from a
                    // built-in or external theme, passing on whether this is a re-application.
                    ThemeManager.setTheme(themeId);
                    if (setThemeEvent.isBuiltIn()) {
                        iconsHandler.switchThemeToBuiltIn(themeId, setThemeEvent.isReApplying());
                    } else {
                        iconsHandler.switchThemeToExternal(themeId, setThemeEvent.isReApplying());
                    }
                }
            }
        });

        // Onboarding asks for notification access and to become the default launcher
        eventBus.observe(OnboardingActivity.AdvanceEvent.class).subscribe(new Consumer<OnboardingActivity.AdvanceEvent>() {
            @Override
            public void accept(OnboardingActivity.AdvanceEvent advanceEvent) throws Exception {
                // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required; the
                // same holds for the onboarding launch below.
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        eventBus.observe(OnboardingActivity.FinishEvent.class).subscribe(new Consumer<OnboardingActivity.FinishEvent>() {
            @Override
            public void accept(OnboardingActivity.FinishEvent finishEvent) throws Exception {
                DefaultLauncherHelper.openDefaultLauncherSettings(LauncherApplication.this);
            }
        });
        // Onboarding is launched on every process start while this preference stays true.
        if (preferences.getShowOnboarding()) {
            startActivity(new Intent(this, OnboardingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Register for push notifications
        PushNotifier.RegistrationHelper.registerDevice(this, appSettings.getPushToken());
    }

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        // DaggerApplication uses the built component to inject this instance, filling the fields
        // above.
        return ApplicationComponent.builder().application(this).build();
    }

    // #################### Interface: SettingsOpener ####################

    @Override
    public void openSettings(Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the caller must pass an Activity context.
        context.startActivity(new Intent(context, SettingsActivity2.class));
    }

    // #################### Instance properties ####################

    public CloudBackedPreferences getAppSettings() {
        // Like the other getters, this returns null if read before injection in onCreate.
        return appSettings;
    }

    public GeneralPreferences getPreferences() {
        return preferences;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Gson getGson() {
        return gson;
    }

    // #################### Companion object ####################

    public static LauncherApplication getInstance() {
        // Static access point used by dialogs such as SortAppsDialog; null until onCreate runs.
        return instance;
    }
}

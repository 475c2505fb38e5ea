package com.de.mellavo.launcher.injection;

import dagger.android.AndroidInjector;
import de.mellavo.theme_store.onboarding.OnboardingActivity;

/**
 * Declares the Android injector subcomponent for an {@link OnboardingActivity}.
 */
public abstract class OnboardingActivityModule {
    /**
     * This injector subcomponent injects an OnboardingActivity; its Builder produces the injector.
     */
    public interface OnboardingActivitySubcomponent extends AndroidInjector<OnboardingActivity> {
        abstract class Builder extends AndroidInjector.Builder<OnboardingActivity> {}
    }
}

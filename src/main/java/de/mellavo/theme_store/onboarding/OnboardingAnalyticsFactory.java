/*
 * Supplies FirebaseAnalytics for the onboarding screen by passing the OnboardingActivity from its
 * provider to OnboardingModule.provideAnalytics. get goes through the provider-taking
 * createAnalytics, which resolves the activity on each call and forwards it to the activity-taking
 * createAnalytics.
 */
package de.mellavo.theme_store.onboarding;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class OnboardingAnalyticsFactory implements Factory<FirebaseAnalytics> {
  private final OnboardingModule module;

  private final Provider<OnboardingActivity> activityProvider;

  public OnboardingAnalyticsFactory(OnboardingModule module,
      Provider<OnboardingActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public FirebaseAnalytics get() {
    return createAnalytics(module, activityProvider);
  }

  public static FirebaseAnalytics createAnalytics(OnboardingModule module,
      Provider<OnboardingActivity> activityProvider) {
    return createAnalytics(module, activityProvider.get());
  }

  /**
   * Static shortcut to the constructor; the activity is not resolved until get.
   */
  public static OnboardingAnalyticsFactory create(OnboardingModule module,
      Provider<OnboardingActivity> activityProvider) {
    return new OnboardingAnalyticsFactory(module, activityProvider);
  }

  public static FirebaseAnalytics createAnalytics(OnboardingModule module,
      OnboardingActivity activity) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        module.provideAnalytics(activity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

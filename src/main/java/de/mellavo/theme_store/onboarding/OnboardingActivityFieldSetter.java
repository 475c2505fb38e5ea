/*
 * Static setters that write the onboarding activity's dependencies straight into its
 * package-visible fields: the slides adapter, general preferences, analytics and event bus.
 */
package de.mellavo.theme_store.onboarding;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.mellavo.preferences.GeneralPreferences;
import jovic.milan.other.EventBus;

public final class OnboardingActivityFieldSetter {
  /**
   * The adapter lands in the bottomSheetSlidesViewPagerAdapter field; no setter checks for null or
   * for a prior value.
   */
  public static void injectSlidesAdapter(OnboardingActivity instance,
      SlidesPagerAdapter slidesAdapter) {
    instance.bottomSheetSlidesViewPagerAdapter = slidesAdapter;
  }

  public static void injectGeneralPreferences(OnboardingActivity instance,
      GeneralPreferences generalPreferences) {
    instance.generalPreferences = generalPreferences;
  }

  public static void injectAnalytics(OnboardingActivity instance,
      FirebaseAnalytics analytics) {
    instance.firebaseAnalytics = analytics;
  }

  public static void injectEventBus(OnboardingActivity instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }
}

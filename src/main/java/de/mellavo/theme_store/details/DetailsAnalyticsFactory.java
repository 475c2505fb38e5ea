/*
 * Supplies the FirebaseAnalytics for the details screen by handing the DetailsActivity from its
 * provider to DetailsModule.provideAnalytics and rejecting a null result. get, the provider-taking
 * createAnalytics and the activity-taking createAnalytics form a chain, each resolving one more
 * layer before the module is called.
 */
package de.mellavo.theme_store.details;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DetailsAnalyticsFactory implements Factory<FirebaseAnalytics> {
  private final DetailsModule module;

  private final Provider<DetailsActivity> activityProvider;

  public DetailsAnalyticsFactory(DetailsModule module,
      Provider<DetailsActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public FirebaseAnalytics get() {
    return createAnalytics(module, activityProvider);
  }

  public static FirebaseAnalytics createAnalytics(DetailsModule module,
      Provider<DetailsActivity> activityProvider) {
    return createAnalytics(module, activityProvider.get());
  }

  public static DetailsAnalyticsFactory create(DetailsModule module,
      Provider<DetailsActivity> activityProvider) {
    return new DetailsAnalyticsFactory(module, activityProvider);
  }

  /**
   * Throws NullPointerException with the given message if provideAnalytics returns null, so
   * callers never receive null.
   */
  public static FirebaseAnalytics createAnalytics(DetailsModule module,
      DetailsActivity activity) {
    return Preconditions.checkNotNull(
        module.provideAnalytics(activity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Builds the SlidesPagerAdapter for onboarding by resolving the OnboardingActivity and EventBus
 * from their providers and passing them to OnboardingModule.providePresenter. get calls the
 * provider-taking createPresenter, which resolves both providers on each call, activity first, and
 * forwards the values to the value-taking createPresenter.
 */
package de.mellavo.theme_store.onboarding;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import jovic.milan.other.EventBus;

public final class OnboardingPresenterFactory implements Factory<SlidesPagerAdapter> {
  private final OnboardingModule module;

  private final Provider<OnboardingActivity> activityProvider;

  private final Provider<EventBus> eventBusProvider;

  /**
   * Only keeps the providers; nothing is resolved at construction.
   */
  public OnboardingPresenterFactory(OnboardingModule module,
      Provider<OnboardingActivity> activityProvider,
      Provider<EventBus> eventBusProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public SlidesPagerAdapter get() {
    return createPresenter(module, activityProvider, eventBusProvider);
  }

  public static SlidesPagerAdapter createPresenter(OnboardingModule module,
      Provider<OnboardingActivity> activityProvider,
      Provider<EventBus> eventBusProvider) {
    return createPresenter(module, activityProvider.get(), eventBusProvider.get());
  }

  public static OnboardingPresenterFactory create(OnboardingModule module,
      Provider<OnboardingActivity> activityProvider,
      Provider<EventBus> eventBusProvider) {
    return new OnboardingPresenterFactory(module, activityProvider, eventBusProvider);
  }

  public static SlidesPagerAdapter createPresenter(OnboardingModule module,
      OnboardingActivity activity,
      EventBus eventBus) {
    // Rejects a null adapter from the module with a NullPointerException carrying this message, so
    // get never returns null.
    return Preconditions.checkNotNull(
        module.providePresenter(activity, eventBus),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

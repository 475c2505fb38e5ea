/*
 * Builds the DetailsInteractor for the details screen by passing ten dependencies, resolved from
 * their providers, to DetailsModule.providePresenter and refusing a null result. The instance
 * holds the module and providers captured by create. get forwards them to the static
 * provider-taking createPresenter, which calls get on each provider and hands the values to the
 * value-taking createPresenter, which finally calls the module. Nothing is cached here: every get
 * call resolves all providers again, so whether the activity, repository and other dependencies
 * are shared or fresh depends on the providers passed in.
 */
package de.mellavo.theme_store.details;

import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import de.mellavo.theme_store.ViewModelFactory;
import de.mellavo.theme_store.data.StoreRepository;
import de.mellavo.theme_store.data.api.ThemeDataSource;
import de.mellavo.theme_store.billing.InAppBillingInteractor;
import de.mellavo.theme_store.store.FirebaseAuthInteractor;
import de.mellavo.preferences.GeneralPreferences;
import de.mellavo.preferences.CloudBackedPreferences;
import jovic.milan.other.EventBus;

/**
 * Implements Dagger's Factory, so it can stand wherever a Provider<DetailsInteractor> is expected.
 */
public final class DetailsPresenterFactory implements Factory<DetailsInteractor> {
  private final DetailsModule module;

  private final Provider<DetailsActivity> activityProvider;

  /**
   * The provider fields keep the constructor's order, and that same order is used when resolving
   * and when calling providePresenter. A new dependency must therefore go at the same position in
   * every signature and call.
   */
  private final Provider<ThemeDataSource> statisticsApiServiceProvider;

  private final Provider<ViewModelFactory> viewModelFactoryProvider;

  private final Provider<StoreRepository> dataRepositoryProvider;

  private final Provider<GeneralPreferences> generalPreferencesProvider;

  private final Provider<CloudBackedPreferences> cloudBackedPreferencesProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<InAppBillingInteractor> billingInteractorProvider;

  private final Provider<FirebaseAuthInteractor> firebaseAuthInteractorProvider;

  public DetailsPresenterFactory(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<ThemeDataSource> statisticsApiServiceProvider,
      Provider<ViewModelFactory> viewModelFactoryProvider,
      Provider<StoreRepository> dataRepositoryProvider,
      Provider<GeneralPreferences> generalPreferencesProvider,
      Provider<CloudBackedPreferences> cloudBackedPreferencesProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> eventBusProvider,
      Provider<InAppBillingInteractor> billingInteractorProvider,
      Provider<FirebaseAuthInteractor> firebaseAuthInteractorProvider) {
    // Only stores references; no provider is called at construction, so no dependency is created
    // until get runs.
    this.module = module;
    this.activityProvider = activityProvider;
    this.statisticsApiServiceProvider = statisticsApiServiceProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.dataRepositoryProvider = dataRepositoryProvider;
    this.generalPreferencesProvider = generalPreferencesProvider;
    this.cloudBackedPreferencesProvider = cloudBackedPreferencesProvider;
    this.authProvider = authProvider;
    this.eventBusProvider = eventBusProvider;
    this.billingInteractorProvider = billingInteractorProvider;
    this.firebaseAuthInteractorProvider = firebaseAuthInteractorProvider;
  }

  @Override
  public DetailsInteractor get() {
    // Passes the provider objects rather than their values, leaving resolution to the overload
    // below.
    return createPresenter(module,
        activityProvider,
        statisticsApiServiceProvider,
        viewModelFactoryProvider,
        dataRepositoryProvider,
        generalPreferencesProvider,
        cloudBackedPreferencesProvider,
        authProvider,
        eventBusProvider,
        billingInteractorProvider,
        firebaseAuthInteractorProvider);
  }

  public static DetailsInteractor createPresenter(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<ThemeDataSource> statisticsApiServiceProvider,
      Provider<ViewModelFactory> viewModelFactoryProvider,
      Provider<StoreRepository> dataRepositoryProvider,
      Provider<GeneralPreferences> generalPreferencesProvider,
      Provider<CloudBackedPreferences> cloudBackedPreferencesProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> eventBusProvider,
      Provider<InAppBillingInteractor> billingInteractorProvider,
      Provider<FirebaseAuthInteractor> firebaseAuthInteractorProvider) {
    // Java evaluates these arguments left to right, so the providers are queried in declaration
    // order, activity first. If one throws, the later ones are never called and the module is not
    // reached.
    return createPresenter(module,
        activityProvider.get(),
        statisticsApiServiceProvider.get(),
        viewModelFactoryProvider.get(),
        dataRepositoryProvider.get(),
        generalPreferencesProvider.get(),
        cloudBackedPreferencesProvider.get(),
        authProvider.get(),
        eventBusProvider.get(),
        billingInteractorProvider.get(),
        firebaseAuthInteractorProvider.get());
  }

  /**
   * Static entry point that wraps the providers in a new factory; it does no work beyond the
   * constructor.
   */
  public static DetailsPresenterFactory create(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<ThemeDataSource> statisticsApiServiceProvider,
      Provider<ViewModelFactory> viewModelFactoryProvider,
      Provider<StoreRepository> dataRepositoryProvider,
      Provider<GeneralPreferences> generalPreferencesProvider,
      Provider<CloudBackedPreferences> cloudBackedPreferencesProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> eventBusProvider,
      Provider<InAppBillingInteractor> billingInteractorProvider,
      Provider<FirebaseAuthInteractor> firebaseAuthInteractorProvider) {
    return new DetailsPresenterFactory(module,
        activityProvider,
        statisticsApiServiceProvider,
        viewModelFactoryProvider,
        dataRepositoryProvider,
        generalPreferencesProvider,
        cloudBackedPreferencesProvider,
        authProvider,
        eventBusProvider,
        billingInteractorProvider,
        firebaseAuthInteractorProvider);
  }

  /**
   * Takes already-built values, so a caller holding instances can obtain the interactor without
   * any providers.
   */
  public static DetailsInteractor createPresenter(DetailsModule module,
      DetailsActivity activity,
      ThemeDataSource statisticsApiService,
      ViewModelFactory viewModelFactory,
      StoreRepository dataRepository,
      GeneralPreferences generalPreferences,
      CloudBackedPreferences cloudBackedPreferences,
      FirebaseAuth auth,
      EventBus eventBus,
      InAppBillingInteractor billingInteractor,
      FirebaseAuthInteractor firebaseAuthInteractor) {
    // Preconditions.checkNotNull throws a NullPointerException carrying the message below when
    // providePresenter returns null, so the result handed to callers is never null.
    return Preconditions.checkNotNull(
        module.providePresenter(activity,
            statisticsApiService,
            viewModelFactory,
            dataRepository,
            generalPreferences,
            cloudBackedPreferences,
            auth,
            eventBus,
            billingInteractor,
            firebaseAuthInteractor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

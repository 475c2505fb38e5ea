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
 * Builds a DetailsInteractor through DetailsModule.providePresenter. Every call to get asks each
 * provider again, so nothing is cached here; scoping, if any, comes from the providers passed in.
 */
public final class DetailsPresenterFactory implements Factory<DetailsInteractor> {
  private final DetailsModule module;

  private final Provider<DetailsActivity> activityProvider;

  private final Provider<ThemeDataSource> repositoryProvider;

  private final Provider<ViewModelFactory> controllerProvider;

  private final Provider<StoreRepository> dataRepositoryProvider;

  private final Provider<GeneralPreferences> clientProvider;

  private final Provider<CloudBackedPreferences> serviceProvider;

  private final Provider<FirebaseAuth> authProvider;

  /**
   * Despite its name this provider yields the EventBus; names here do not match their types, so
   * wire by type, not by name.
   */
  private final Provider<EventBus> preferencesProvider;

  private final Provider<InAppBillingInteractor> configProvider;

  private final Provider<FirebaseAuthInteractor> storeProvider;

  public DetailsPresenterFactory(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<ThemeDataSource> repositoryProvider,
      Provider<ViewModelFactory> controllerProvider,
      Provider<StoreRepository> dataRepositoryProvider,
      Provider<GeneralPreferences> clientProvider,
      Provider<CloudBackedPreferences> serviceProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> preferencesProvider,
      Provider<InAppBillingInteractor> configProvider,
      Provider<FirebaseAuthInteractor> storeProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
    this.repositoryProvider = repositoryProvider;
    this.controllerProvider = controllerProvider;
    this.dataRepositoryProvider = dataRepositoryProvider;
    this.clientProvider = clientProvider;
    this.serviceProvider = serviceProvider;
    this.authProvider = authProvider;
    this.preferencesProvider = preferencesProvider;
    this.configProvider = configProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DetailsInteractor get() {
    // Delegates to the static overload so the injector and direct callers share one construction
    // path.
    return createPresenter(module,
        activityProvider,
        repositoryProvider,
        controllerProvider,
        dataRepositoryProvider,
        clientProvider,
        serviceProvider,
        authProvider,
        preferencesProvider,
        configProvider,
        storeProvider);
  }

  /**
   * Resolves all ten providers in the listed order before the module is called, so any provider
   * failure surfaces before providePresenter runs.
   */
  public static DetailsInteractor createPresenter(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<ThemeDataSource> repositoryProvider,
      Provider<ViewModelFactory> controllerProvider,
      Provider<StoreRepository> dataRepositoryProvider,
      Provider<GeneralPreferences> clientProvider,
      Provider<CloudBackedPreferences> serviceProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> preferencesProvider,
      Provider<InAppBillingInteractor> configProvider,
      Provider<FirebaseAuthInteractor> storeProvider) {
    // The argument order must match providePresenter's parameter order exactly; several are
    // distinct types, but reordering the two FirebaseAuth-related or preference types would not
    // compile, while a swap in the module signature would be caught only by type.
    return createPresenter(module,
        activityProvider.get(),
        repositoryProvider.get(),
        controllerProvider.get(),
        dataRepositoryProvider.get(),
        clientProvider.get(),
        serviceProvider.get(),
        authProvider.get(),
        preferencesProvider.get(),
        configProvider.get(),
        storeProvider.get());
  }

  /**
   * Static entry point that only wraps the providers; no provider is called until get.
   */
  public static DetailsPresenterFactory create(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<ThemeDataSource> repositoryProvider,
      Provider<ViewModelFactory> controllerProvider,
      Provider<StoreRepository> dataRepositoryProvider,
      Provider<GeneralPreferences> clientProvider,
      Provider<CloudBackedPreferences> serviceProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> preferencesProvider,
      Provider<InAppBillingInteractor> configProvider,
      Provider<FirebaseAuthInteractor> storeProvider) {
    return new DetailsPresenterFactory(module,
        activityProvider,
        repositoryProvider,
        controllerProvider,
        dataRepositoryProvider,
        clientProvider,
        serviceProvider,
        authProvider,
        preferencesProvider,
        configProvider,
        storeProvider);
  }

  /**
   * Calls the module directly with resolved values. A null result from providePresenter throws
   * NullPointerException with the given message instead of being returned.
   */
  public static DetailsInteractor createPresenter(DetailsModule module,
      DetailsActivity activity,
      ThemeDataSource repository,
      ViewModelFactory controller,
      StoreRepository dataRepository,
      GeneralPreferences client,
      CloudBackedPreferences service,
      FirebaseAuth auth,
      EventBus preferences,
      InAppBillingInteractor config,
      FirebaseAuthInteractor store) {
    return Preconditions.checkNotNull(
        module.providePresenter(activity,
            repository,
            controller,
            dataRepository,
            client,
            service,
            auth,
            preferences,
            config,
            store),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

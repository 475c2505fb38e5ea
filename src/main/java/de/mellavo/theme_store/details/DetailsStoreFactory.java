/*
 * Produces the FirebaseAuthInteractor for the details screen by resolving the activity,
 * FirebaseAuth, EventBus and StoreRepository from their providers and passing them to
 * DetailsModule.provideStore. get delegates to the provider-taking createStore, which resolves
 * each provider once per call and hands the values to the value-taking createStore, where a null
 * from the module is rejected. No instance is kept between calls.
 */
package de.mellavo.theme_store.details;

import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import de.mellavo.theme_store.data.StoreRepository;
import de.mellavo.theme_store.store.FirebaseAuthInteractor;
import jovic.milan.other.EventBus;

public final class DetailsStoreFactory implements Factory<FirebaseAuthInteractor> {
  private final DetailsModule module;

  private final Provider<DetailsActivity> activityProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<StoreRepository> dataRepositoryProvider;

  /**
   * Stores the providers without calling them, so nothing is built until get.
   */
  public DetailsStoreFactory(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> eventBusProvider,
      Provider<StoreRepository> dataRepositoryProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
    this.authProvider = authProvider;
    this.eventBusProvider = eventBusProvider;
    this.dataRepositoryProvider = dataRepositoryProvider;
  }

  @Override
  public FirebaseAuthInteractor get() {
    return createStore(module,
        activityProvider,
        authProvider,
        eventBusProvider,
        dataRepositoryProvider);
  }

  public static FirebaseAuthInteractor createStore(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> eventBusProvider,
      Provider<StoreRepository> dataRepositoryProvider) {
    // The providers are resolved left to right in this order, which matches provideStore's
    // parameter order.
    return createStore(module,
        activityProvider.get(),
        authProvider.get(),
        eventBusProvider.get(),
        dataRepositoryProvider.get());
  }

  /**
   * Static shortcut to the constructor.
   */
  public static DetailsStoreFactory create(DetailsModule module,
      Provider<DetailsActivity> activityProvider,
      Provider<FirebaseAuth> authProvider,
      Provider<EventBus> eventBusProvider,
      Provider<StoreRepository> dataRepositoryProvider) {
    return new DetailsStoreFactory(module,
        activityProvider,
        authProvider,
        eventBusProvider,
        dataRepositoryProvider);
  }

  /**
   * checkNotNull throws NullPointerException with the message if provideStore returns null;
   * otherwise the module's object is returned unchanged.
   */
  public static FirebaseAuthInteractor createStore(DetailsModule module,
      DetailsActivity activity,
      FirebaseAuth auth,
      EventBus eventBus,
      StoreRepository dataRepository) {
    return Preconditions.checkNotNull(
        module.provideStore(activity, auth, eventBus, dataRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

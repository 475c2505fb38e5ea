/*
 * Wires the launcher's objects by hand, in the shape of a Dagger component. The constructor wraps
 * each app-wide ApplicationModule method in a DoubleCheck provider, so each object is built on its
 * first get() and reused after that. inject fills LauncherApplication's fields and its activity
 * injector, a class-keyed map. When an activity injects itself, its factory sets that activity's
 * fields and builds the fragment map its fragments then look up. Objects from the feature modules
 * are new on each injection, while the provider-held ones are shared by every screen.
 */
package com.de.mellavo.launcher.injection;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.widget.GridLayoutManager;

import com.de.mellavo.launcher.LauncherApplication;
import com.de.mellavo.launcher.LauncherApplicationInjector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import dagger.android.AndroidInjector;
import dagger.android.DaggerActivity_MembersInjector;
import dagger.android.DaggerAppCompatPreferenceActivity;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.android.support.DaggerFragment_MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import de.mellavo.preferences.CloudBackedPreferences;
import de.mellavo.preferences.GeneralPreferences;
import de.mellavo.theme_store.ViewModelFactory;
import de.mellavo.theme_store.billing.InAppBillingInteractor;
import de.mellavo.theme_store.data.StoreRepository;
import de.mellavo.theme_store.data.api.ThemeApi;
import de.mellavo.theme_store.data.api.ThemeDataSource;
import de.mellavo.theme_store.data.local.AppDatabase;
import de.mellavo.theme_store.data.local.BannerPreferences;
import de.mellavo.theme_store.details.DetailsActivity;
import de.mellavo.theme_store.details.DetailsActivityFieldSetter;
import de.mellavo.theme_store.details.DetailsAnalyticsFactory;
import de.mellavo.theme_store.details.DetailsModule;
import de.mellavo.theme_store.details.DetailsPresenterFactory;
import de.mellavo.theme_store.details.DetailsStoreFactory;
import de.mellavo.theme_store.details.imprint.ImprintActivity;
import de.mellavo.theme_store.onboarding.OnboardingActivity;
import de.mellavo.theme_store.onboarding.OnboardingActivityFieldSetter;
import de.mellavo.theme_store.onboarding.OnboardingAnalyticsFactory;
import de.mellavo.theme_store.onboarding.OnboardingModule;
import de.mellavo.theme_store.onboarding.OnboardingPresenterFactory;
import de.mellavo.theme_store.settings_screen.SettingsActivity2;
import de.mellavo.theme_store.settings_screen.SettingsFragment;
import de.mellavo.theme_store.settings_screen.SettingsModule;
import de.mellavo.theme_store.store.FirebaseAuthInteractor;
import de.mellavo.theme_store.store.StoreActivity;
import de.mellavo.theme_store.store.StoreModule;
import de.mellavo.theme_store.store.content.ImprintFragment;
import de.mellavo.theme_store.store.content.ImprintModule;
import de.mellavo.theme_store.store.my_themes.MyThemesFragment;
import de.mellavo.theme_store.store.my_themes.MyThemesModule;
import de.mellavo.theme_store.store.official_licensed_partners_screen.OfficialLicensedPartnersFragment;
import de.mellavo.theme_store.store.official_licensed_partners_screen.OfficialLicensedPartnersModule;
import de.mellavo.theme_store.store.see_all.SeeAllFactory;
import de.mellavo.theme_store.store.see_all.SeeAllFragment;
import de.mellavo.theme_store.store.start_screen.StartScreenFragment;
import de.mellavo.theme_store.store.start_screen.StartScreenModule;
import jovic.milan.other.EventBus;

/**
 * The application's component, written by hand where Dagger would generate it. It creates each
 * app-wide object once, when it is first needed, injects the application, and serves the
 * injectors of the activities and fragments.
 */
public final class ApplicationComponent implements AndroidInjector<LauncherApplication> {
    /**
     * Feature modules are held for the component's life, but what they return is not wrapped in a
     * provider, so each injection gets new objects from them.
     */
    private final ApplicationModule module = new ApplicationModule();
    private final SettingsModule settingsModule = new SettingsModule();
    private final DetailsModule detailsModule = new DetailsModule();
    private final ImprintModule imprintModule = new ImprintModule();
    private final StoreModule storeModule = new StoreModule();
    private final OnboardingModule onboardingModule = new OnboardingModule();
    private final StartScreenModule startScreenModule = new StartScreenModule();
    private final SeeAllFactory seeAllFactory = new SeeAllFactory();
    private final MyThemesModule myThemesModule = new MyThemesModule();
    private final OfficialLicensedPartnersModule partnersModule = new OfficialLicensedPartnersModule();

    /**
     * Each provider is a DoubleCheck: the first get() builds the object under a lock, and every
     * later get() returns that same instance.
     */
    private final Provider<Gson> gsonProvider;
    private final Provider<EventBus> eventBusProvider;
    private final Provider<GeneralPreferences> generalPreferencesProvider;
    private final Provider<CloudBackedPreferences> cloudBackedPreferencesProvider;
    private final Provider<FirebaseAuth> firebaseAuthProvider;
    private final Provider<ThemeApi> themeApiProvider;
    private final Provider<ThemeDataSource> themeDataSourceProvider;
    private final Provider<AppDatabase> appDatabaseProvider;
    private final Provider<BannerPreferences> bannerPreferencesProvider;
    private final Provider<StoreRepository> storeRepositoryProvider;
    private final Provider<ViewModelFactory> viewModelFactoryProvider;

    /**
     * Fields are assigned in dependency order. A lambda reads the other providers by simple name,
     * and Java allows that for a final field only once it is definitely assigned, so gsonProvider
     * must come before themeApiProvider and the ones after it.
     */
    private ApplicationComponent(final LauncherApplication application) {
        gsonProvider = DoubleCheck.provider(module::provideGson);
        eventBusProvider = DoubleCheck.provider(module::provideEventBus);
        generalPreferencesProvider = DoubleCheck.provider(() -> module.provideGeneralPreferences(application));
        cloudBackedPreferencesProvider = DoubleCheck.provider(() -> module.provideCloudBackedPreferences(application));
        firebaseAuthProvider = DoubleCheck.provider(module::provideFirebaseAuth);
        // ThemeApi and ThemeDataSource each get their own Retrofit from the module, but both use
        // the one shared Gson.
        themeApiProvider = DoubleCheck.provider(() -> module.provideThemeApi(gsonProvider.get()));
        themeDataSourceProvider = DoubleCheck.provider(() -> module.provideThemeDataSource(gsonProvider.get()));
        appDatabaseProvider = DoubleCheck.provider(() -> module.provideAppDatabase(application));
        bannerPreferencesProvider = DoubleCheck.provider(
                () -> module.provideBannerPreferences(application, gsonProvider.get()));
        // Example: if nothing was requested before, the first storeRepositoryProvider.get() builds
        // Gson, ThemeApi, AppDatabase, BannerPreferences and FirebaseAuth, then the repository.
        // Later calls return the cached repository and build nothing.
        storeRepositoryProvider = DoubleCheck.provider(() -> module.provideStoreRepository(application,
                gsonProvider.get(), themeApiProvider.get(), appDatabaseProvider.get(),
                bannerPreferencesProvider.get(), firebaseAuthProvider.get()));
        viewModelFactoryProvider = DoubleCheck.provider(() -> module.provideViewModelFactory(application,
                eventBusProvider.get(), generalPreferencesProvider.get(), cloudBackedPreferencesProvider.get(),
                storeRepositoryProvider.get()));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Sets the application's own fields first, then its five dispatching injectors. Only the
     * activity injector has factories, so a fragment, service, receiver or content provider
     * injected through the application finds an empty map. injectSetInjected runs last, once every
     * injector is in place.
     */
    @Override
    public void inject(LauncherApplication instance) {
        LauncherApplicationInjector.injectAppSettings(instance, cloudBackedPreferencesProvider.get());
        LauncherApplicationInjector.injectPreferences(instance, generalPreferencesProvider.get());
        LauncherApplicationInjector.injectEventBus(instance, eventBusProvider.get());
        LauncherApplicationInjector.injectGson(instance, gsonProvider.get());
        DaggerApplication_MembersInjector.injectActivityInjector(instance,
                ApplicationComponent.<Activity>dispatching(activityInjectors()));
        DaggerApplication_MembersInjector.injectFragmentInjector(instance, dispatching(none()));
        DaggerApplication_MembersInjector.injectServiceInjector(instance, dispatching(none()));
        DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(instance, dispatching(none()));
        DaggerApplication_MembersInjector.injectContentProviderInjector(instance, dispatching(none()));
        DaggerApplication_MembersInjector.injectSetInjected(instance);
    }

    /**
     * Builds the map the application's activity injector dispatches on, so an activity whose class
     * is not a key cannot be injected. Each value is a Provider of a Factory, and the Factory,
     * given the activity, returns the AndroidInjector that does the work. These lambdas ignore
     * that activity argument and inject the instance handed to the injector.
     */
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> activityInjectors() {
        Map<Class<?>, Provider<AndroidInjector.Factory<?>>> injectors = new HashMap<>();
        // SettingsActivity2 gets only its fragment injector, so the SettingsFragment it shows can
        // inject itself; no other field of the activity is set.
        injectors.put(SettingsActivity2.class, () -> (AndroidInjector.Factory<SettingsActivity2>) activity -> instance ->
                DaggerAppCompatPreferenceActivity.injectFragmentInjector(instance,
                        ApplicationComponent.<Fragment>dispatching(settingsFragmentInjectors())));
        injectors.put(DetailsActivity.class,
                () -> (AndroidInjector.Factory<DetailsActivity>) activity -> this::injectDetailsActivity);
        // Imprint and onboarding go through subcomponent builders, and the constructor reference
        // makes a fresh builder on each lookup.
        injectors.put(ImprintActivity.class, ImprintActivitySubcomponentBuilder::new);
        injectors.put(OnboardingActivity.class, OnboardingActivitySubcomponentBuilder::new);
        injectors.put(StoreActivity.class,
                () -> (AndroidInjector.Factory<StoreActivity>) activity -> this::injectStoreActivity);
        return injectors;
    }

    /**
     * Runs each time a StoreActivity injects itself. Its four fragment factories are registered
     * first. The auth interactor and slides adapter are then built fresh for this activity from
     * storeModule, while the view-model factory, event bus, auth and preferences are the shared
     * app-wide ones.
     */
    private void injectStoreActivity(StoreActivity instance) {
        Map<Class<?>, Provider<AndroidInjector.Factory<?>>> fragments = new HashMap<>();
        fragments.put(StartScreenFragment.class,
                () -> (AndroidInjector.Factory<StartScreenFragment>) fragment -> this::injectStartScreenFragment);
        fragments.put(SeeAllFragment.class,
                () -> (AndroidInjector.Factory<SeeAllFragment>) fragment -> this::injectSeeAllFragment);
        fragments.put(MyThemesFragment.class,
                () -> (AndroidInjector.Factory<MyThemesFragment>) fragment -> this::injectMyThemesFragment);
        fragments.put(OfficialLicensedPartnersFragment.class,
                () -> (AndroidInjector.Factory<OfficialLicensedPartnersFragment>) fragment -> this::injectPartnersFragment);
        injectFragmentInjectors(instance, fragments);
        instance.setFirebaseAuthInteractor(storeModule.provideAuthInteractor(instance, firebaseAuthProvider.get(),
                eventBusProvider.get(), storeRepositoryProvider.get()));
        instance.setStoreSlidesAdapter(storeModule.provideStoreSlidesAdapter(instance, eventBusProvider.get()));
        instance.setViewModelFactory(viewModelFactoryProvider.get());
        instance.setEventBus(eventBusProvider.get());
        instance.setFirebaseAuth(firebaseAuthProvider.get());
        instance.setGeneralPreferences(generalPreferencesProvider.get());
    }

    private void injectStartScreenFragment(StartScreenFragment instance) {
        // The empty child map means a fragment nested in this one finds no factory when it injects
        // itself; the three fragments below follow the same rule.
        DaggerFragment_MembersInjector.injectChildFragmentInjector(instance, dispatching(none()));
        // This one FirebaseAnalytics is handed to the fragment, its adapter dependencies and its
        // refresh listener, so all three log through the same object.
        FirebaseAnalytics analytics = startScreenModule.provideFirebaseAnalytics(instance);
        instance.setFirebaseAnalytics(analytics);
        instance.setAdapterDependencies(startScreenModule.createAdapterDependencies(
                startScreenModule.createLayoutInflater(instance), startScreenModule.createRecycledViewPool(),
                eventBusProvider.get(), analytics));
        instance.setLayoutManager(startScreenModule.createLayoutManager(instance));
        instance.setOnRefreshListener(startScreenModule.createRefreshListener(instance, analytics));
        instance.setViewModelFactory(viewModelFactoryProvider.get());
    }

    private void injectSeeAllFragment(SeeAllFragment instance) {
        DaggerFragment_MembersInjector.injectChildFragmentInjector(instance, dispatching(none()));
        FirebaseAnalytics analytics = seeAllFactory.provideFirebaseAnalytics(instance);
        // The layout manager is built once, then passed to the item decoration and also set on the
        // fragment. The spacing is therefore worked out against the same grid the list uses, and
        // analytics is shared the same way.
        GridLayoutManager layoutManager = seeAllFactory.createLayoutManager(instance);
        instance.setStoreItemsRecyclerAdapterFactory(seeAllFactory.createAdapterFactory(
                seeAllFactory.provideLayoutInflater(instance), analytics));
        instance.setGridSpacingItemDecoration(seeAllFactory.createItemDecoration(instance, layoutManager));
        instance.setOnRefreshListener(seeAllFactory.createRefreshListener(instance, analytics));
        instance.setFirebaseAnalytics(analytics);
        instance.setViewModelFactory(viewModelFactoryProvider.get());
        instance.setLayoutManager(layoutManager);
    }

    private void injectMyThemesFragment(MyThemesFragment instance) {
        DaggerFragment_MembersInjector.injectChildFragmentInjector(instance, dispatching(none()));
        FirebaseAnalytics analytics = myThemesModule.provideFirebaseAnalytics(instance);
        // As in injectSeeAllFragment, one layout manager serves both the fragment and its spacing
        // decoration.
        GridLayoutManager layoutManager = myThemesModule.provideLayoutManager(instance);
        instance.setViewModelFactory(viewModelFactoryProvider.get());
        instance.setLayoutManager(layoutManager);
        instance.setFirebaseAnalytics(analytics);
        instance.setOnRefreshListener(myThemesModule.provideRefreshListener(instance, analytics));
        instance.setGridSpacingItemDecoration(myThemesModule.provideItemDecoration(instance, layoutManager));
        instance.setDownloadedStoreItemsRecyclerAdapterFactory(myThemesModule.provideAdapterFactory(
                myThemesModule.provideLayoutInflater(instance), analytics));
    }

    private void injectPartnersFragment(OfficialLicensedPartnersFragment instance) {
        DaggerFragment_MembersInjector.injectChildFragmentInjector(instance, dispatching(none()));
        FirebaseAnalytics analytics = partnersModule.provideFirebaseAnalytics(instance);
        instance.setViewModelFactory(viewModelFactoryProvider.get());
        // Both eventBusProvider.get() calls here return the same app-wide bus, so the fragment and
        // its adapter factory use one bus.
        instance.setEventBus(eventBusProvider.get());
        instance.setFirebaseAnalytics(analytics);
        instance.setPartnersRecyclerAdapterFactory(partnersModule.providePartnersRecyclerAdapterFactory(
                partnersModule.provideLayoutInflater(instance), eventBusProvider.get(), analytics));
        instance.setPartnersEdgePaddingItemDecoration(partnersModule.provideEdgePaddingItemDecoration(instance));
        instance.setPartnersLayoutManager(partnersModule.provideLinearLayoutManager(instance));
    }

    private void injectDetailsActivity(DetailsActivity instance) {
        // auth, authInteractor and billingInteractor are each made once per injection. Each is
        // passed both to the activity's own fields and to the presenter, so the screen and its
        // presenter act on the same objects.
        FirebaseAuth auth = firebaseAuthProvider.get();
        FirebaseAuthInteractor authInteractor = DetailsStoreFactory.createStore(detailsModule, instance, auth,
                eventBusProvider.get(), storeRepositoryProvider.get());
        // The billing interactor needs ThemeApi, so if it was not requested before, this call
        // builds it and its Retrofit.
        InAppBillingInteractor billingInteractor = detailsModule.provideBillingInteractor(instance,
                themeApiProvider.get(), auth);
        // DetailsActivity registers no support fragments, so any fragment of it that injects
        // itself finds no factory.
        injectFragmentInjectors(instance, none());
        DetailsActivityFieldSetter.injectFirebaseAuthInteractor(instance, authInteractor);
        DetailsActivityFieldSetter.injectAnalytics(instance, DetailsAnalyticsFactory.createAnalytics(detailsModule, instance));
        DetailsActivityFieldSetter.injectAuth(instance, auth);
        DetailsActivityFieldSetter.injectInAppBillingInteractor(instance, billingInteractor);
        DetailsActivityFieldSetter.injectGeneralPreferences(instance, generalPreferencesProvider.get());
        DetailsActivityFieldSetter.injectViewModelFactory(instance, viewModelFactoryProvider.get());
        DetailsActivityFieldSetter.injectInteractor(instance, DetailsPresenterFactory.createPresenter(detailsModule,
                instance, themeDataSourceProvider.get(), viewModelFactoryProvider.get(), storeRepositoryProvider.get(),
                generalPreferencesProvider.get(), cloudBackedPreferencesProvider.get(), auth, eventBusProvider.get(),
                billingInteractor, authInteractor));
        DetailsActivityFieldSetter.injectGson(instance, gsonProvider.get());
    }

    /** The imprint screen's injector, through the subcomponent that ImprintActivityModule declares. */
    private final class ImprintActivitySubcomponentBuilder extends ImprintActivityModule.ImprintActivitySubcomponent.Builder {
        /**
         * The instance is not kept; the subcomponent built below injects whatever instance it is
         * handed.
         */
        @Override
        public void seedInstance(ImprintActivity instance) {
        }

        @Override
        public ImprintActivityModule.ImprintActivitySubcomponent build() {
            // The returned subcomponent gives the activity a support-fragment injector holding
            // only ImprintFragment, whose factory calls injectImprintFragment.
            return instance -> injectFragmentInjectors(instance, Collections.singletonMap(ImprintFragment.class,
                    () -> (AndroidInjector.Factory<ImprintFragment>) fragment -> ApplicationComponent.this::injectImprintFragment));
        }
    }

    /** The onboarding's injector, through the subcomponent that OnboardingActivityModule declares. */
    private final class OnboardingActivitySubcomponentBuilder extends OnboardingActivityModule.OnboardingActivitySubcomponent.Builder {
        @Override
        public void seedInstance(OnboardingActivity instance) {
        }

        @Override
        public OnboardingActivityModule.OnboardingActivitySubcomponent build() {
            // Each injection builds a new presenter, handed to injectSlidesAdapter, and new
            // analytics for this activity, while the preferences and event bus are the shared
            // ones.
            return instance -> {
                DaggerActivity_MembersInjector.injectFragmentInjector(instance, dispatching(none()));
                OnboardingActivityFieldSetter.injectSlidesAdapter(instance,
                        OnboardingPresenterFactory.createPresenter(onboardingModule, instance, eventBusProvider.get()));
                OnboardingActivityFieldSetter.injectGeneralPreferences(instance, generalPreferencesProvider.get());
                OnboardingActivityFieldSetter.injectAnalytics(instance,
                        OnboardingAnalyticsFactory.createAnalytics(onboardingModule, instance));
                OnboardingActivityFieldSetter.injectEventBus(instance, eventBusProvider.get());
            };
        }
    }

    private void injectImprintFragment(ImprintFragment instance) {
        DaggerFragment_MembersInjector.injectChildFragmentInjector(instance, dispatching(none()));
        // Only the analytics is set on this fragment.
        instance.setFirebaseAnalytics(imprintModule.provideFirebaseAnalytics(instance));
    }

    /** Fills a DaggerAppCompatActivity's injectors of its support and framework fragments. */
    private static void injectFragmentInjectors(DaggerAppCompatActivity instance,
                                                Map<Class<?>, Provider<AndroidInjector.Factory<?>>> supportFragments) {
        // Framework fragments always get the empty map here, so only classes keyed in
        // supportFragments can inject themselves through this activity.
        DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(instance, dispatching(supportFragments));
        DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(instance, dispatching(none()));
    }

    /**
     * A new singleton map is made for each SettingsActivity2 injection. Its factory builds a fresh
     * presenter, backed by the shared store repository, and fresh analytics for every
     * SettingsFragment it injects.
     */
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> settingsFragmentInjectors() {
        return Collections.singletonMap(SettingsFragment.class,
                () -> (AndroidInjector.Factory<SettingsFragment>) fragment -> instance -> {
                    instance.setPresenter(settingsModule.providePresenter(instance, storeRepositoryProvider.get()));
                    instance.setAnalytics(settingsModule.provideAnalytics(instance));
                });
    }

    /**
     * Wraps a class-keyed factory map in a DispatchingAndroidInjector, passing three further empty
     * maps. T is picked by the caller, so one map type serves activities, fragments and the rest.
     */
    private static <T> DispatchingAndroidInjector<T> dispatching(
            Map<Class<?>, Provider<AndroidInjector.Factory<?>>> injectors) {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(injectors,
                Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * An immutable empty map, used wherever a kind of component has nothing to inject.
     */
    private static Map<Class<?>, Provider<AndroidInjector.Factory<?>>> none() {
        return Collections.emptyMap();
    }

    /**
     * application() must be called before build().
     */
    public static final class Builder {
        private LauncherApplication application;

        public Builder application(LauncherApplication application) {
            // Null is rejected here, and build() checks again, so a builder whose application()
            // was never called throws a NullPointerException instead of making a component.
            this.application = Preconditions.checkNotNull(application);
            return this;
        }

        public ApplicationComponent build() {
            return new ApplicationComponent(Preconditions.checkNotNull(application));
        }
    }
}

/*
 * Builds the app-wide objects that ApplicationComponent hands out. Each method makes a new
 * instance on every call; the component wraps each one in a DoubleCheck provider, and that is what
 * makes each object exist once. Methods that take Gson, ThemeApi or the other objects receive them
 * from those providers, so they share the component's single instances.
 */
package com.de.mellavo.launcher.injection

import android.arch.persistence.room.Room
import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.api.ThemeApi
import de.mellavo.theme_store.data.api.ThemeDataSource
import de.mellavo.theme_store.data.local.AppDatabase
import de.mellavo.preferences.CloudBackedPreferences
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.ViewModelFactory
import de.mellavo.theme_store.data.local.BannerPreferences
import jovic.milan.other.EventBus
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the app-wide objects, once each, for the application component.
 */
@Module
class ApplicationModule {

    @Provides
    fun provideGson() = Gson()

    @Provides
    fun provideEventBus() = EventBus()

    @Provides
    fun provideGeneralPreferences(context: Context) = GeneralPreferences(context)

    @Provides
    fun provideCloudBackedPreferences(context: Context) = CloudBackedPreferences(context)

    @Provides
    fun provideFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * ThemeApi and ThemeDataSource each build their own Retrofit through themeBackend, with the
     * same base address and the same Gson.
     */
    @Provides
    fun provideThemeApi(gson: Gson): ThemeApi = themeBackend(gson).create(ThemeApi::class.java)

    @Provides
    fun provideThemeDataSource(gson: Gson): ThemeDataSource = themeBackend(gson).create(ThemeDataSource::class.java)

    @Provides
    fun provideAppDatabase(context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.NAME).build()

    @Provides
    fun provideBannerPreferences(context: Context, gson: Gson) = BannerPreferences(context, gson)

    @Provides
    fun provideStoreRepository(context: Context, gson: Gson, themeApi: ThemeApi, appDatabase: AppDatabase,
                               bannerPreferences: BannerPreferences, firebaseAuth: FirebaseAuth) =
        StoreRepository(context, gson, themeApi, appDatabase, bannerPreferences, firebaseAuth)

    @Provides
    fun provideViewModelFactory(context: Context, eventBus: EventBus, generalPreferences: GeneralPreferences,
                                cloudBackedPreferences: CloudBackedPreferences, storeRepository: StoreRepository) =
        ViewModelFactory(context, eventBus, generalPreferences, cloudBackedPreferences, storeRepository)

    /** The theme store's backend, which serves the theme API and the statistics. */
    private fun themeBackend(gson: Gson): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("theme.backend.url", "https://theme-backend.example/"))
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
}

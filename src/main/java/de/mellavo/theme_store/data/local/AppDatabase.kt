package de.mellavo.theme_store.data.local

import android.arch.persistence.room.RoomDatabase

/**
 * The theme store's cache. Room's builder creates AppDatabase_Impl, written by hand beside it.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun partnerStructDao(): PartnerDao

    abstract fun themeDetailsDao(): ThemeDetailsDao

    abstract fun themeStateDao(): ThemeStateDao

    abstract fun storeItemDao(): StoreItemDao

    abstract fun storeItemToTypeMappingDao(): StoreItemToTypeMappingDao

    abstract fun storeItemToCategoryMappingDao(): StoreItemToCategoryMappingDao

    abstract fun categoryDao(): CategoryDao

    companion object {
        /**
         * Room uses this as the file name, so changing it opens a new, empty cache file.
         */
        const val NAME = "theme_store.db"
    }
}

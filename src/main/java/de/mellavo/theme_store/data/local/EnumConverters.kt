package de.mellavo.theme_store.data.local

import android.arch.persistence.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.StoreItemToTypeMapping
import de.mellavo.theme_store.data.models.ThemeState

/**
 * This class provides the functionality to convert enum's and other objects to a String representation in the Room
 * database it is used by the [TypeConverters] annotation.
 */
class EnumConverters{

    private val gson: Gson = GsonBuilder().create()

    /**
     * Enums are stored by name. Reordering constants is harmless, but renaming one breaks existing
     * rows, because valueOf throws IllegalArgumentException for an unknown name.
     */
    @TypeConverter
    fun fromStoreItemType(value: StoreItem.Type): String = value.name

    @TypeConverter
    fun toStoreItemType(value: String): StoreItem.Type = StoreItem.Type.valueOf(value)

    @TypeConverter
    fun fromThemeStatus(value: ThemeState.Status): String = value.name

    @TypeConverter
    fun toThemeStatus(value: String): ThemeState.Status = ThemeState.Status.valueOf(value)

    @TypeConverter
    fun fromDownloadedVia(value: StoreItemToTypeMapping.DownloadedViaType): String = value.name

    @TypeConverter
    fun toDownloadedVia(value: String): StoreItemToTypeMapping.DownloadedViaType = StoreItemToTypeMapping.DownloadedViaType.valueOf(value)

}

/*
 * Declares the writes on the store item to type mapping rows: insert a batch, clear one type, or
 * clear all.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import de.mellavo.theme_store.data.models.StoreItemToTypeMapping

@Dao
interface StoreItemToTypeMappingDao {

    fun deleteByType(type: StoreItemToTypeMapping.DownloadedViaType)

    fun insertAll(mappings: List<StoreItemToTypeMapping>)

    fun deleteAll()
}

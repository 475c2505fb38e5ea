/*
 * Declares deletes and a batch insert for the item-to-category rows;
 * StoreItemToCategoryMappingDaoImpl carries them out.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import de.mellavo.theme_store.data.models.StoreItemToCategoryMapping

@Dao
interface StoreItemToCategoryMappingDao {

    fun deleteByCategory(categoryId: Long)

    fun insertAll(mappings: List<StoreItemToCategoryMapping>)

    fun deleteAll()
}

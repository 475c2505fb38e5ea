/*
 * Links cached store items to a category; extract makes one link per item, in list order, all with
 * the given categoryId.
 */
package de.mellavo.theme_store.data.models

import android.arch.persistence.room.Entity

/**
 * A cached store item listed in a category.
 */
@Entity(tableName = "store_items_to_category_mapping")
data class StoreItemToCategoryMapping(var storeItemId: Long = -1, var categoryId: Long = -1) {
    companion object {
        fun extract(categoryId: Long, storeItems: List<StoreItem>): List<StoreItemToCategoryMapping> =
            storeItems.map { StoreItemToCategoryMapping(it.id, categoryId) }
    }
}

package de.mellavo.theme_store.data.models

import android.arch.persistence.room.Entity

/**
 * A cached store item and the list it came with: purchased, featured or a partner's.
 */
@Entity(tableName = "store_items_to_type_mapping")
data class StoreItemToTypeMapping(var storeItemId: Long = -1, var type: DownloadedViaType = DownloadedViaType.FEATURED) {

    enum class DownloadedViaType { PURCHASED, FEATURED, PARTNER }

    companion object {
        /**
         * Tags every item with the same type. An empty list gives no mappings.
         */
        fun extract(storeItems: List<StoreItem>, type: DownloadedViaType): List<StoreItemToTypeMapping> =
            storeItems.map { StoreItemToTypeMapping(it.id, type) }
    }
}

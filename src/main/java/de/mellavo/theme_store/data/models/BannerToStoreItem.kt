/*
 * Wraps a StoreItem as a list item with its own id. Two of these have equal contents only when
 * their ids match and StoreItem.isContentsEqual accepts their items.
 */
package de.mellavo.theme_store.data.models

import jovic.milan.widget.recycler_view.MultiTypeAdapter

data class BannerToStoreItem(val id: Long, val storeItem: StoreItem) : MultiTypeAdapter.ListItem {
    fun isContentsEqual(other: BannerToStoreItem): Boolean {
        if (id != other.id) return false
        if (!storeItem.isContentsEqual(other.storeItem)) return false
        return true
    }

    override fun getItemType(): Int = 400
}

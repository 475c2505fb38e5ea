/*
 * Describes a banner that, as a MultiTypeAdapter list item, carries an action together with a
 * title, subtitle and image URL. It can also be compared with another banner field by field.
 */
package de.mellavo.theme_store.data.models

import jovic.milan.widget.recycler_view.MultiTypeAdapter

data class BannerToAction(
    val id: Long,
    val action: Action,
    val title: String,
    val subTitle: String,
    val imageUrl: String
) : MultiTypeAdapter.ListItem {
    /**
     * Each constant's type string is the same as its own name.
     */
    enum class Action(val type: String) {
        LICENSED_PARTNERS("LICENSED_PARTNERS")
    }

    fun isContentsEqual(other: BannerToAction): Boolean {
        if (id != other.id) return false
        if (action != other.action) return false
        if (title != other.title) return false
        if (subTitle != other.subTitle) return false
        if (imageUrl != other.imageUrl) return false
        return true
    }

    override fun getItemType(): Int = 300
}

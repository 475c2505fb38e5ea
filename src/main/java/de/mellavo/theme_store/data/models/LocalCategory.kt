/*
 * Holds a category of LocalStoreItem entries that serves both as a MultiTypeAdapter list item and
 * as a Parcelable. It can be built from a Category plus a separate list of local items, taking
 * only the category's id and name. Parceling writes the id, name and items in the order the
 * private constructor reads them, so both sides must change together.
 */
package de.mellavo.theme_store.data.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Comparator
import jovic.milan.util.CollectionUtils
import jovic.milan.util.SimpleParcelable
import jovic.milan.util.readTypedItems
import jovic.milan.widget.recycler_view.MultiTypeAdapter

data class LocalCategory(var id: Long = -1, var name: String = "", val items: List<LocalStoreItem> = emptyList()) : MultiTypeAdapter.ListItem, SimpleParcelable {

    /**
     * The Category's own items are dropped, and only the given list is stored.
     */
    constructor(category: Category, items: List<LocalStoreItem>) : this(category.id, category.name, items)

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<LocalCategory> = object : Parcelable.Creator<LocalCategory> {
            override fun createFromParcel(source: Parcel): LocalCategory = LocalCategory(source)
            override fun newArray(size: Int): Array<LocalCategory?> = arrayOfNulls(size)
        }
    }

    private constructor(source: Parcel) : this(source.readLong(), source.readString()!!, source.readTypedItems(LocalStoreItem.CREATOR))

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeTypedList(items)
    }

    /**
     * Differs from the 300 and 400 that the banner models return.
     */
    override fun getItemType(): Int = 200

    fun isContentsEqual(other: LocalCategory): Boolean {
        if (id != other.id) return false
        if (name != other.name) return false
        // The comparator reports 0 only for items whose contents are equal
        if (!CollectionUtils.contentsEqual(items, other.items, Comparator { o1, o2 ->
                    if (o1.isContentsEqual(o2)) 0
                    else -1
                })) return false
        return true
    }
}

/*
 * Holds a named category of store items that can be sent through a Parcel and compared by content.
 * writeToParcel writes the id, name and item list in the same order that the private Parcel
 * constructor reads them back, so the two must change together.
 */
package de.mellavo.theme_store.data.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Comparator
import jovic.milan.util.CollectionUtils
import jovic.milan.util.SimpleParcelable
import jovic.milan.util.readTypedItems

data class Category(var id: Long = -1, var name: String = "", var items: List<StoreItem> = emptyList()) : SimpleParcelable {

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel): Category = Category(source)
            override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
        }
    }

    /**
     * Throws if the parcel yields a null name; writeToParcel never writes one, because name is
     * non-null.
     */
    private constructor(source: Parcel) : this(source.readLong(), source.readString()!!, source.readTypedItems(StoreItem.CREATOR))

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeTypedList(items)
    }

    /**
     * Stops at the first field that differs. The items are checked last, through CollectionUtils.
     */
    fun isContentsEqual(other: Category): Boolean {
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

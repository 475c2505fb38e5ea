/*
 * Holds one listed theme as a store_items row and as a Parcelable. It has the fields of
 * LocalStoreItem except categoryId, which LocalStoreItem.convert adds. Parcels carry the type as
 * its constant name and purchased as 1 or 0, and the parcel constructor reads the ten fields back
 * in the same order.
 */
package de.mellavo.theme_store.data.models

import android.arch.persistence.room.Entity
import android.os.Parcel
import android.os.Parcelable
import jovic.milan.util.SimpleParcelable

/**
 * A theme as the store lists it; cached in the store_items table.
 */
@Entity(tableName = "store_items")
data class StoreItem(
    var id: Long = -1,
    var name: String? = null,
    var type: Type = Type.NORMAL,
    var partnerId: Long = -1,
    var homeScreenImageUrl: String? = null,
    var bannerImageUrl: String? = null,
    var rating: Float = 0f,
    var purchased: Boolean = false,
    var currency: String? = null,
    var price: Int = 0
) : SimpleParcelable {

    /**
     * Parcels store the constant's name, so renaming a constant makes older parcels unreadable by
     * valueOf.
     */
    enum class Type { NORMAL, ANIMATED, PERSONALIZED, BUILT_IN }

    /**
     * Type.valueOf throws IllegalArgumentException on an unknown name, and the !! throws on a null
     * one.
     */
    private constructor(source: Parcel) : this(source.readLong(), source.readString(), Type.valueOf(source.readString()!!),
        source.readLong(), source.readString(), source.readString(), source.readFloat(), source.readInt() != 0,
        source.readString(), source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeString(type.name)
        writeLong(partnerId)
        writeString(homeScreenImageUrl)
        writeString(bannerImageUrl)
        writeFloat(rating)
        writeInt(if (purchased) 1 else 0)
        writeString(currency)
        writeInt(price)
    }

    /**
     * True only when all ten constructor fields are equal.
     */
    fun isContentsEqual(other: StoreItem): Boolean = this == other

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<StoreItem> = object : Parcelable.Creator<StoreItem> {
            override fun createFromParcel(source: Parcel): StoreItem = StoreItem(source)
            override fun newArray(size: Int): Array<StoreItem?> = arrayOfNulls(size)
        }
    }
}

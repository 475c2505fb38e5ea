/*
 * Holds a store item together with the category it was shown under, and passes it between screens
 * as a Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, with the type as its enum name and purchased as 1 or 0. convert turns a page of
 * StoreItem objects into these by copying each field and stamping all of them with one categoryId.
 */
package de.mellavo.theme_store.data.models

import android.os.Parcel
import android.os.Parcelable
import jovic.milan.util.SimpleParcelable

/**
 * A store item as the screens show it, with the category it was listed in (-1 when it was not
 * listed in a category). Also read straight from store_items rows.
 */
data class LocalStoreItem(
    var id: Long = -1,
    var name: String? = null,
    var type: StoreItem.Type = StoreItem.Type.NORMAL,
    var partnerId: Long = -1,
    var categoryId: Long = -1,
    var homeScreenImageUrl: String? = null,
    var bannerImageUrl: String? = null,
    var rating: Float = 0f,
    var purchased: Boolean = false,
    var currency: String? = null,
    var price: Int = 0
) : SimpleParcelable {

    /**
     * Read order must match writeToParcel; a new field goes at the same position in both. valueOf
     * throws on a name that is no Type constant, and the !! throws if that string is null.
     */
    private constructor(source: Parcel) : this(source.readLong(), source.readString(),
        StoreItem.Type.valueOf(source.readString()!!), source.readLong(), source.readLong(), source.readString(),
        source.readString(), source.readFloat(), source.readInt() != 0, source.readString(), source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeString(type.name)
        writeLong(partnerId)
        writeLong(categoryId)
        writeString(homeScreenImageUrl)
        writeString(bannerImageUrl)
        writeFloat(rating)
        // Parcels have no boolean writer here, so true is stored as 1 and read back as any nonzero
        // int.
        writeInt(if (purchased) 1 else 0)
        writeString(currency)
        writeInt(price)
    }

    /**
     * Data class equality: items match only when all eleven fields, categoryId included, are
     * equal.
     */
    fun isContentsEqual(other: LocalStoreItem): Boolean = this == other

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<LocalStoreItem> = object : Parcelable.Creator<LocalStoreItem> {
            override fun createFromParcel(source: Parcel): LocalStoreItem = LocalStoreItem(source)
            override fun newArray(size: Int): Array<LocalStoreItem?> = arrayOfNulls(size)
        }

        /**
         * Example: convert(7, [a, b]) gives two items carrying a's and b's fields, each with
         * categoryId 7; an empty list gives an empty list.
         */
        fun convert(categoryId: Long, items: List<StoreItem>): List<LocalStoreItem> = items.map {
            LocalStoreItem(it.id, it.name, it.type, it.partnerId, categoryId, it.homeScreenImageUrl,
                it.bannerImageUrl, it.rating, it.purchased, it.currency, it.price)
        }
    }
}

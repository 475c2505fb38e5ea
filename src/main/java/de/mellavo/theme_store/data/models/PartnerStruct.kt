/*
 * Carries a partner's id, name, image url and motto, both as a Room entity and as a Parcelable
 * handed between screens. The parcel constructor reads the four fields back in the order
 * writeToParcel writes them.
 */
package de.mellavo.theme_store.data.models

import android.arch.persistence.room.Entity
import android.os.Parcel
import android.os.Parcelable
import jovic.milan.util.SimpleParcelable

/**
 * An official licensed partner whose themes the store sells.
 */
@Entity
data class PartnerStruct(var id: Long = -1, var name: String? = null, var imageUrl: String? = null, var motto: String? = null) : SimpleParcelable {

    /**
     * A change to this order must be made in writeToParcel as well, or fields arrive swapped.
     */
    private constructor(source: Parcel) : this(source.readLong(), source.readString(), source.readString(), source.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeString(imageUrl)
        writeString(motto)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PartnerStruct> = object : Parcelable.Creator<PartnerStruct> {
            override fun createFromParcel(source: Parcel): PartnerStruct = PartnerStruct(source)
            override fun newArray(size: Int): Array<PartnerStruct?> = arrayOfNulls(size)
        }
    }
}

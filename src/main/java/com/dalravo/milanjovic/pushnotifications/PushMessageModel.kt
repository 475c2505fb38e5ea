/*
 * Carries the four text fields of a push message and is Parcelable, so it can travel as an Intent
 * extra from the fetch receiver to LoadImageIntentService. Fields are written and read in the same
 * fixed order: title, description, image url, then action url. writeToParcel and the private
 * constructor must keep that order in step, or the values land in the wrong fields.
 */
package com.dalravo.milanjovic.pushnotifications

import android.os.Parcel
import android.os.Parcelable
import jovic.milan.util.SimpleParcelable

data class PushMessageModel(val titleText: String? = "",
                       val descriptionText: String? = "",
                       val imageUrl: String? = "",
                       val actionUrl: String? = ""): SimpleParcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(titleText)
        dest.writeString(descriptionText)
        dest.writeString(imageUrl)
        dest.writeString(actionUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushMessageModel> = object : Parcelable.Creator<PushMessageModel> {
            override fun createFromParcel(source: Parcel): PushMessageModel = PushMessageModel(source)

            // The framework fills the null slots of this array itself.
            override fun newArray(size: Int): Array<PushMessageModel?> = arrayOfNulls(size)
        }
    }
}

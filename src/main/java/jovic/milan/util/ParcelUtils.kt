package jovic.milan.util

import android.os.Parcel
import android.os.Parcelable

/** Reads a list written with [Parcel.writeTypedList]. */
fun <T> Parcel.readTypedItems(creator: Parcelable.Creator<T>): List<T> = createTypedArrayList(creator) ?: emptyList()

package jovic.milan.util

import android.os.Parcelable

/**
 * A Parcelable whose implementers only write their fields; no file descriptors are parceled.
 */
interface SimpleParcelable : Parcelable {
    /**
     * Zero means no file descriptors. An implementer that writes one must override this.
     */
    override fun describeContents(): Int = 0
}

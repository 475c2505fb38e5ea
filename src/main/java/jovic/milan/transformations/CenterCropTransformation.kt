/*
 * Centre-crops to outWidth × outHeight through Glide's TransformationUtils. It takes no
 * parameters, so every instance is equal to every other, the hash comes from the ID alone and the
 * cache key is the ID bytes alone.
 */
package jovic.milan.transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/** Scales the bitmap to fill the target size and crops what overflows, keeping the centre. */
class CenterCropTransformation : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
            TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)

    /**
     * Nothing else varies, so the ID alone tells this transformation's cached results apart.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update(ID_BYTES)

    override fun equals(other: Any?) = other is CenterCropTransformation

    override fun hashCode() = ID.hashCode()

    private companion object {
        const val ID = "jovic.milan.transformations.CenterCropTransformation"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}

package jovic.milan.transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Crops the bitmap to the requested size around its centre, scaled just enough to cover it (the
 * centre crop of glide-transformations' CropTransformation without arguments).
 */
class CropTransformation : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
            TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update(ID_BYTES)

    override fun equals(other: Any?) = other is CropTransformation

    override fun hashCode() = ID.hashCode()

    private companion object {
        const val ID = "jovic.milan.transformations.CropTransformation"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}

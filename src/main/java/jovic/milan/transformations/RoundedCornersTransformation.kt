/*
 * Rounds corners through Glide's TransformationUtils, keeping the bitmap's size. The radius is the
 * only parameter, and the cache key, equals and hashCode all depend on it, so different radii
 * never share a cached result.
 */
package jovic.milan.transformations

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/** Rounds the bitmap's corners with a radius of [radiusPx] pixels, leaving them transparent. */
class RoundedCornersTransformation(private val radiusPx: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
            TransformationUtils.roundedCorners(pool, toTransform, radiusPx)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // The radius goes in as four big-endian bytes after the ID.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radiusPx).array())
    }

    override fun equals(other: Any?) = other is RoundedCornersTransformation && other.radiusPx == radiusPx

    /**
     * Built from the ID and radius, so it agrees with equals.
     */
    override fun hashCode() = ID.hashCode() * 31 + radiusPx

    private companion object {
        const val ID = "jovic.milan.transformations.RoundedCornersTransformation"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}

package de.mellavo.theme_store.details

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Crops a horizontal band of a theme's image, for the details screen's wide images.
 */
abstract class BandTransformation(private val id: String, private val top: Float, private val height: Float) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The band is at least one row high, because createBitmap rejects a height of zero. The
        // requested outWidth and outHeight are not used, and the band keeps the source's full
        // width.
        val bandHeight = Math.max(1, (toTransform.height * height).toInt())
        // Clamping keeps the band inside the bitmap. On a 1000-pixel image, top 0.9 with height
        // 0.2 starts at 800, not 900.
        val bandTop = Math.min((toTransform.height * top).toInt(), toTransform.height - bandHeight)
        return Bitmap.createBitmap(toTransform, 0, bandTop, toTransform.width, bandHeight)
    }

    /**
     * The id keys Glide's disk cache. Give each subclass its own id, and change it when top or
     * height change, or bands cached with the old values are served.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update(id.toByteArray())

    /**
     * Instances of one subclass count as equal, which agrees with hashCode taken from the id.
     */
    override fun equals(other: Any?) = other?.javaClass == javaClass

    override fun hashCode() = id.hashCode()
}

/** The bottom band of the home screen, the part the buy button's background shows. */
class BuyButtonTransformation : BandTransformation("de.mellavo.theme_store.details.BuyButtonTransformation", 0.8f, 0.2f)

/** The upper half of the home screen, faded in behind the title. */
class HomeScreenTransformation : BandTransformation("de.mellavo.theme_store.details.HomeScreenTransformation", 0f, 0.5f)

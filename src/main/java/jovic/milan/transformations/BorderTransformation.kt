/*
 * Copies the source into a pooled ARGB bitmap of the same size and strokes a rounded rectangle
 * over it; outWidth and outHeight play no part. The disk cache key, equals and hashCode all come
 * from radius, width and colour, so Glide reuses a result only when all three match.
 */
package jovic.milan.transformations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorInt
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Draws a border of [borderWidth] pixels in [borderColor] along the bitmap's edge, with corners
 * rounded by [cornerRadius] (matching images rounded with the same radius).
 */
class BorderTransformation(
        private val cornerRadius: Int,
        private val borderWidth: Int,
        @ColorInt private val borderColor: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val canvas = Canvas(result)
        // A null paint copies the source pixels unchanged.
        canvas.drawBitmap(toTransform, 0f, 0f, null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth.toFloat()
        paint.color = borderColor
        // A stroke is centred on its path, so insetting by half the width keeps the whole border
        // inside: width 4 on 100×100 gives the rect 2..98 and a stroke covering 0..100.
        val inset = borderWidth / 2f
        val bounds = RectF(inset, inset, result.width - inset, result.height - inset)
        canvas.drawRoundRect(bounds, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        // Detaches the canvas from the result before it is handed back.
        canvas.setBitmap(null)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // Twelve bytes hold the three 4-byte ints, in the order radius, width, colour.
        messageDigest.update(ByteBuffer.allocate(12).putInt(cornerRadius).putInt(borderWidth).putInt(borderColor).array())
    }

    override fun equals(other: Any?) = other is BorderTransformation &&
            other.cornerRadius == cornerRadius && other.borderWidth == borderWidth && other.borderColor == borderColor

    /**
     * Built from the same fields as equals, so equal instances hash alike.
     */
    override fun hashCode() = ((ID.hashCode() * 31 + cornerRadius) * 31 + borderWidth) * 31 + borderColor

    private companion object {
        const val ID = "jovic.milan.transformations.BorderTransformation"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}

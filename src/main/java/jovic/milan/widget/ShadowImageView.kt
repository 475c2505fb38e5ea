package jovic.milan.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

/**
 * A soft coloured shadow under an image: the image's bitmap (load it through [glideTarget]) drawn
 * half transparent, a little narrower and lower than the view's padded area, so it shows below
 * the image placed over it.
 */
class ShadowImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var bitmap: Bitmap? = null
    /**
     * Alpha 0x80 is 128 of 255, about half opacity.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG).apply { alpha = SHADOW_ALPHA }
    private val bounds = RectF()

    /** Receives the shadow's bitmap, sized to this view. */
    val glideTarget: Target<Bitmap> = object : CustomViewTarget<ShadowImageView, Bitmap>(this) {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = setBitmap(resource)

        override fun onLoadFailed(errorDrawable: Drawable?) = setBitmap(null)

        // Drops the bitmap on clear, so the view never draws one that Glide has reused or
        // recycled.
        override fun onResourceCleared(placeholder: Drawable?) = setBitmap(null)
    }

    private fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shadow = bitmap ?: return
        val width = (width - paddingLeft - paddingRight).toFloat()
        val height = (height - paddingTop - paddingBottom).toFloat()
        // Nothing is drawn when the padding leaves no area.
        if (width <= 0 || height <= 0) return
        val insetX = width * INSET_FRACTION
        val offsetY = height * OFFSET_FRACTION
        // A padded area of 100 by 100 gives bounds 6 to 94 across and 4 to 104 down. The lower 4
        // px fall into the bottom padding.
        bounds.set(paddingLeft + insetX, paddingTop + offsetY, paddingLeft + width - insetX, paddingTop + height + offsetY)
        // A null source rect draws the whole bitmap stretched to the bounds, without keeping its
        // aspect ratio.
        canvas.drawBitmap(shadow, null as Rect?, bounds, paint)
    }

    private companion object {
        const val SHADOW_ALPHA = 0x80
        const val INSET_FRACTION = 0.06f
        const val OFFSET_FRACTION = 0.04f
    }
}

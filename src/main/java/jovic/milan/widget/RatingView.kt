/*
 * Builds five star images in a row once, and on every setRating call switches each one between the
 * platform's filled and empty star drawables.
 */
package jovic.milan.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/** A row of five stars, as many of them filled as the rating (0 to 5). */
class RatingView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val stars = List(STAR_COUNT) { ImageView(context) }

    init {
        orientation = HORIZONTAL
        stars.forEach { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }
        setRating(0)
    }

    /**
     * A star is filled when its index is below rating, so 3 fills stars 0 to 2; 0 or less leaves
     * all empty, and 5 or more fills all.
     */
    fun setRating(rating: Int) = stars.forEachIndexed { index, star ->
        star.setImageResource(if (index < rating) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    private companion object {
        const val STAR_COUNT = 5
    }
}

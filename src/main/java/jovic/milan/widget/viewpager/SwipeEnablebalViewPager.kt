package jovic.milan.widget.viewpager

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager that takes swipes only in [allowedSwipeDirection], the way the finger moves (LEFT
 * goes on to the next page, RIGHT back); NONE takes none, leaving touches to the pages' own views.
 * [setCurrentItem] moves it whatever the direction.
 */
class SwipeEnablebalViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    enum class SwipeDirection { ALL, LEFT, RIGHT, NONE }

    var allowedSwipeDirection = SwipeDirection.ALL

    private var downX = 0f

    override fun onInterceptTouchEvent(event: MotionEvent) = isSwipeAllowed(event) && super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent) = isSwipeAllowed(event) && super.onTouchEvent(event)

    private fun isSwipeAllowed(event: MotionEvent): Boolean {
        when (allowedSwipeDirection) {
            SwipeDirection.ALL -> return true
            SwipeDirection.NONE -> return false
            else -> Unit
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) downX = event.x
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return true
        val dx = event.x - downX
        return if (allowedSwipeDirection == SwipeDirection.LEFT) dx <= 0 else dx >= 0
    }
}

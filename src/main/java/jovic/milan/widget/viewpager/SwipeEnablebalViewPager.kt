package jovic.milan.widget.viewpager

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A ViewPager whose swipes can be switched off: with [allowedSwipeDirection] NONE it takes none,
 * leaving touches to the pages' own views. [setCurrentItem] moves it either way.
 */
class SwipeEnablebalViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    enum class SwipeDirection { ALL, NONE }

    var allowedSwipeDirection = SwipeDirection.ALL

    /**
     * Returning false leaves touches to the pages' children.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = allowedSwipeDirection == SwipeDirection.ALL && super.onInterceptTouchEvent(event)

    /**
     * Returning false ignores the gesture, so the pager never drags. setCurrentItem still moves
     * it.
     */
    override fun onTouchEvent(event: MotionEvent) = allowedSwipeDirection == SwipeDirection.ALL && super.onTouchEvent(event)
}

package jovic.milan.widget.recycler_view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/** A LinearLayoutManager whose scrolling can be switched off with [isScrollEnabled]. */
class ScrollingEnableableLinearLayoutManager(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    var isScrollEnabled = true

    override fun canScrollVertically() = isScrollEnabled && super.canScrollVertically()

    override fun canScrollHorizontally() = isScrollEnabled && super.canScrollHorizontally()
}

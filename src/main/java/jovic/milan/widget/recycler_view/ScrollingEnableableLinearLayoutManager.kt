package jovic.milan.widget.recycler_view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/** The LinearLayoutManager that the store's lists are laid out with. */
class ScrollingEnableableLinearLayoutManager(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout)

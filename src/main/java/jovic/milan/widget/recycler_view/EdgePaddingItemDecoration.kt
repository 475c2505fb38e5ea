package jovic.milan.widget.recycler_view

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** Pads a list at its ends by [paddingPx]: above the first item and below the last, each where [edges] says so. */
class EdgePaddingItemDecoration(
        private val paddingPx: Int,
        private val edges: PaddingEdges
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view being removed has no adapter position and gets no offset.
        if (position == RecyclerView.NO_POSITION) return
        val isFirst = position == 0
        // itemCount includes pending changes. A one-item list gets both paddings.
        val isLast = position == state.itemCount - 1
        outRect.set(
                0,
                if (isFirst && edges.top) paddingPx else 0,
                0,
                if (isLast && edges.bottom) paddingPx else 0)
    }
}

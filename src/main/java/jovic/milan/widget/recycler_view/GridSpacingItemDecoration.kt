package jovic.milan.widget.recycler_view

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Spaces the cells of [layoutManager]'s grid evenly: [spacingPx] between cells, [edgePx] along
 * the grid's outer edges, every column (and row) taking the same share so the cells stay equal.
 * Cells spanning several columns are honoured.
 */
class GridSpacingItemDecoration(
        private val layoutManager: GridLayoutManager,
        private val spacingPx: Int,
        private val edgePx: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spans = layoutManager.spanCount
        val lookup = layoutManager.spanSizeLookup
        val first = lookup.getSpanIndex(position, spans)
        val last = first + lookup.getSpanSize(position) - 1
        // Each column's share of the row's spacing: left(c) + right(c) == share for every c.
        val share = (2 * edgePx + (spans - 1) * spacingPx) / spans.toFloat()
        // With 3 spans, spacing 10 and edge 20, the share is 20. The columns get start/end 20/0,
        // 10/10 and 0/20, so each gap is 10 and each edge 20. Rounding may shift 1 px.
        val start = Math.round(edgePx + first * (spacingPx - share))
        val end = Math.round(share - edgePx - last * (spacingPx - share))
        val row = lookup.getSpanGroupIndex(position, spans)
        // The first row gets the edge above it. Every other row gets the spacing above it and
        // nothing below.
        val before = if (row == 0) edgePx else spacingPx
        // The last row is the group of the last item. It gets the edge below it.
        val after = if (row == lookup.getSpanGroupIndex(state.itemCount - 1, spans)) edgePx else 0
        // A horizontal grid swaps the axes: rows become columns.
        if (layoutManager.orientation == GridLayoutManager.VERTICAL) outRect.set(start, before, end, after)
        else outRect.set(before, start, after, end)
    }
}

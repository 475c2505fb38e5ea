package jovic.milan.widget.recycler_view

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for more items ([onLoadMore]) while the user scrolls forward with the last item of
 * [adapter] (nearly) in view. Pages are counted by item count: each new count reached at the end
 * is the next page; a count smaller than before (the list was reloaded) starts again at page 1.
 * It may be called several times for one page, so the receiver ignores requests while it loads.
 */
abstract class EndlessRecyclerViewScrollListener(
        private val layoutManager: LinearLayoutManager,
        private val adapter: RecyclerView.Adapter<*>
) : RecyclerView.OnScrollListener() {

    private var page = 0
    /**
     * Starting at -1 makes the first non-empty total count as a new page.
     */
    private var pageTotal = -1
    private var previousTotal = 0

    /**
     * [page] is the page asked for (from 1), [previousTotal] the item count when the page before
     * was asked for (0 for the first).
     */
    abstract fun onLoadMore(page: Int, lastVisibleItem: Int, visibleItemCount: Int, firstVisibleItem: Int,
                            totalItemCount: Int, previousTotal: Int)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val forward = if (layoutManager.orientation == LinearLayoutManager.VERTICAL) dy > 0 else dx > 0
        val total = adapter.itemCount
        val last = layoutManager.findLastVisibleItemPosition()
        // With 20 items, the listener fires once the last visible position is 17 or more. Backward
        // scrolls and empty lists never ask for more.
        if (!forward || total == 0 || last < total - 1 - VISIBLE_THRESHOLD) return
        // The list shrank, so it was reloaded and counting restarts at page 1 with previousTotal
        // 0.
        if (total < pageTotal) {
            page = 0
            pageTotal = -1
        }
        // An unchanged total repeats the same page. For example, 20 items give page 1 with
        // previousTotal 0, then 40 items give page 2 with previousTotal 20.
        if (total != pageTotal) {
            previousTotal = maxOf(pageTotal, 0)
            pageTotal = total
            page++
        }
        onLoadMore(page, last, layoutManager.childCount, layoutManager.findFirstVisibleItemPosition(), total, previousTotal)
    }

    private companion object {
        /** How many items before the last one count as "near the end". */
        const val VISIBLE_THRESHOLD = 2
    }
}

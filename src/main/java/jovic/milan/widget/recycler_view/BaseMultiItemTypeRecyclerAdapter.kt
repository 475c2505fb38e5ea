package jovic.milan.widget.recycler_view

import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView

/**
 * A RecyclerView adapter over rows of several kinds: each row says its kind, which is the view
 * type the subclass creates and binds holders for.
 */
abstract class BaseMultiItemTypeRecyclerAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /** A row that says which kind of row it is. */
    interface BaseModel {
        fun getItemType(): Int
    }

    protected val items = ArrayList<BaseModel>()

    fun getItem(position: Int): BaseModel = items[position]

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].getItemType()

    /**
     * Replaces the rows. With [animate], only the changes are notified (rows are matched with
     * equals), so the list animates them; otherwise the whole list is redrawn.
     */
    fun updateListItems(newItems: ArrayList<BaseModel>, animate: Boolean) {
        if (!animate) {
            items.clear()
            // Copies the elements, so later changes to the caller's list don't reach the adapter.
            items.addAll(newItems)
            notifyDataSetChanged()
            return
        }
        // The diff runs on the calling thread against the old items, so the replacement must come
        // after it.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = items.size

            override fun getNewListSize() = newItems.size

            // Rows are matched by equals. A row whose equals result changes counts as a removal
            // plus an insertion.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = items[oldPosition] == newItems[newPosition]

            // Rows matched as the same are never notified as changed.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = true
        })
        items.clear()
        items.addAll(newItems)
        // Dispatched after the new items are in place, because the adapter reads them when
        // notified.
        diff.dispatchUpdatesTo(this)
    }
}

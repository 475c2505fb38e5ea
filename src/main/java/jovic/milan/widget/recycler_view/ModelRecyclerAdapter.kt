package jovic.milan.widget.recycler_view

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A RecyclerView adapter over a list of models, one row each: the subclass creates the holders,
 * and each holder binds the model of its row.
 */
abstract class ModelRecyclerAdapter<T, VH : ModelRecyclerAdapter.ModelViewHolder<T>> : RecyclerView.Adapter<VH>() {

    /** The rows' models; a subclass changes them and notifies the changes itself. */
    val items: MutableList<T> = ArrayList()

    /**
     * Holders are reused for other rows, so bind must set every view it changes.
     */
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    /** A row's views, showing one model at a time. */
    abstract class ModelViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(model: T)
    }
}

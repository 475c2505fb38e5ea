package jovic.milan.widget.viewpager

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup

/**
 * A pager adapter over a list of models, one page each: the subclass creates each page's view and
 * its holder, which binds the page's model. The holder is the pager's key object for the page.
 */
abstract class ViewHolderPagerAdapter<T, VH : ViewHolderPagerAdapter.ViewHolder<T>>(
        private val data: List<T>
) : PagerAdapter() {

    /** The page's view, not yet attached: the adapter adds it to [pager]. */
    abstract fun createView(position: Int, pager: ViewPager): View

    /** The page's holder; [viewType] is the page's position. */
    abstract fun createViewHolder(view: View, viewType: Int): VH

    fun getItem(position: Int): T = data[position]

    /**
     * The list is read directly, never copied.
     */
    override fun getCount() = data.size

    /**
     * Every call creates a new view and holder. Pages are never reused.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = createView(position, container as ViewPager)
        container.addView(view)
        // The holder is the page's key. destroyItem and isViewFromObject cast it back, so it must
        // be this adapter's ViewHolder. It binds after its view is attached.
        return createViewHolder(view, position).also { it.bind(getItem(position)) }
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
            container.removeView((item as ViewHolder<*>).itemView)

    /**
     * The holder's view is matched by identity, not by equals.
     */
    override fun isViewFromObject(view: View, item: Any) = (item as ViewHolder<*>).itemView === view

    /** A page's views, showing one model. */
    abstract class ViewHolder<T>(val itemView: View) {
        abstract fun bind(model: T)
    }
}

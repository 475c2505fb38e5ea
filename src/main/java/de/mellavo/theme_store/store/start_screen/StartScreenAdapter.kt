/*
 * Turns the start screen's flat item list into rows. The view type picks a layout, and for
 * featured and category rows it also builds a horizontal nested list, once per holder. Binding
 * then fills the row according to the item's runtime class. All nested lists share one recycled
 * view pool, so their item views can move between rows. Tapping a category's see-all or an action
 * banner posts that item on the event bus, while a theme banner starts the details screen itself.
 */
package de.mellavo.theme_store.store.start_screen

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.BannerToStoreItem
import de.mellavo.theme_store.data.models.LocalCategory
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.details.DetailsActivity
import jovic.milan.other.EventBus
import jovic.milan.other.ImageLoader
import jovic.milan.widget.recycler_view.MultiTypeAdapter

/**
 * The start screen's list: the featured themes (a list), then rows by their item type: banners
 * and categories. A category's see-all and a banner's tap go out on the event bus, for the store
 * to open the screen they lead to; a theme banner opens that theme's details.
 */
class StartScreenAdapter(private val inflater: LayoutInflater,
                         private val recycledViewPool: RecyclerView.RecycledViewPool,
                         private val eventBus: EventBus,
                         private val firebaseAnalytics: FirebaseAnalytics) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by setItems and never changed in place; rows are rebound only when
     * setItems runs.
     */
    private var items: List<Any?> = emptyList()

    fun setItems(items: List<Any?>) {
        this.items = items
        // Rebinds every row with no diffing, so each nested list gets its models again even if
        // nothing changed.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Items that are not a ListItem fall back to FEATURED; onBindViewHolder treats such an item as
     * the featured List. Any ListItem type other than the three constants gets the theme-banner
     * layout.
     */
    override fun getItemViewType(position: Int) = (items[position] as? MultiTypeAdapter.ListItem)?.getItemType() ?: FEATURED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            FEATURED -> R.layout.store_featured_row
            CATEGORY -> R.layout.store_category_row
            BANNER_TO_ACTION -> R.layout.store_banner_action
            else -> R.layout.store_banner_store_item
        }
        val view = inflater.inflate(layout, parent, false)
        when (viewType) {
            // The nested adapter is made here only, so binding looks it up through the row's
            // RecyclerView and casts it. Those casts hold only while these layouts and adapters
            // match the view type.
            FEATURED -> horizontalList(view, R.id.featuredRecyclerView, FeaturedAdapter(view.context.applicationContext, inflater, firebaseAnalytics))
            CATEGORY -> horizontalList(view, R.id.categoryRecyclerView, StoreItemsRecyclerAdapter(inflater, firebaseAnalytics))
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // Dispatch goes by the item's class, not by its view type, so the two must lead to the
        // same layout; otherwise the findViewById lookups below find nothing.
        when (val item = items[position]) {
            is LocalCategory -> {
                view.findViewById<TextView>(R.id.categoryNameText).text = item.name
                // Listeners are set again on every bind, replacing the ones left from the item
                // this holder showed before.
                view.findViewById<View>(R.id.seeAllButton).setOnClickListener { eventBus.post(item) }
                (view.findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter as StoreItemsRecyclerAdapter).setModels(item.items, false)
            }
            is BannerToAction -> {
                banner(view, item.imageUrl, item.title)
                view.findViewById<TextView>(R.id.bannerSubTitleText).text = item.subTitle
                view.setOnClickListener { eventBus.post(item) }
            }
            is BannerToStoreItem -> {
                banner(view, item.storeItem.bannerImageUrl, item.storeItem.name)
                view.setOnClickListener {
                    // convert gets the one banner theme with -1L; single() throws unless exactly
                    // one item comes back. The banner image is the shared element.
                    DetailsActivity.Extras(LocalStoreItem.convert(-1L, listOf(item.storeItem)).single())
                            .startWithSharedElement(it.context as Activity, view.findViewById(R.id.bannerImage))
                }
            }
            else -> (view.findViewById<RecyclerView>(R.id.featuredRecyclerView).adapter as FeaturedAdapter)
                    .replaceModels(item as List<LocalStoreItem>, false)
        }
    }

    private fun horizontalList(row: View, id: Int, adapter: RecyclerView.Adapter<*>) {
        row.findViewById<RecyclerView>(id).also {
            it.layoutManager = LinearLayoutManager(row.context, LinearLayoutManager.HORIZONTAL, false)
            // Sharing the pool lets the featured and category lists reuse each other's item views
            // instead of each inflating its own.
            it.setRecycledViewPool(recycledViewPool)
            it.adapter = adapter
        }
    }

    private fun banner(view: View, imageUrl: String?, title: String?) {
        view.findViewById<TextView>(R.id.bannerTitleText).text = title
        // Loads through the application context, so the request follows the app's lifecycle rather
        // than the activity's.
        ImageLoader.with(view.context.applicationContext).load(imageUrl)
                .placeholder(R.drawable.theme_image_placeholder)
                .into(view.findViewById<ImageView>(R.id.bannerImage))
    }

    companion object {
        /**
         * These values only need to differ from each other and from every value getItemType
         * returns, or rows would get the wrong layout.
         */
        private const val FEATURED = 100
        private const val CATEGORY = 200
        private const val BANNER_TO_ACTION = 300
    }
}

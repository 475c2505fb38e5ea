/*
 * Shows featured store items as horizontal banner cards in a RecyclerView and opens the details
 * screen when a card is tapped. The adapter sizes each card from the list's measured width and
 * hands the shared analytics instance to every view holder. Each holder loads the item's banner
 * URL twice: once transformed into the banner ImageView, and once as a raw bitmap into the shadow
 * view's target. On recycle, the holder clears both loads. replaceModels swaps the backing items,
 * either with an id-keyed DiffUtil diff or with a full refresh.
 */
package de.mellavo.theme_store.store.start_screen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.Analytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.details.DetailsActivity
import jovic.milan.other.ImageLoader
import jovic.milan.other.GlideOptions
import jovic.milan.transformations.CropTransformation
import jovic.milan.widget.ShadowImageView
import jovic.milan.widget.recycler_view.ModelRecyclerAdapter

/**
 * applicationContext is only read during construction, to resolve two dimensions, and is not kept
 * as a field.
 */
class FeaturedAdapter(
        applicationContext: Context,
        private val inflater: LayoutInflater,
        private val analytics: FirebaseAnalytics) : ModelRecyclerAdapter<LocalStoreItem, FeaturedAdapter.FeaturedViewHolder>() {

    private val horizontalMargin: Int = applicationContext.resources.getDimensionPixelSize(R.dimen.store_featured_item_horizontal_margins)

    private val horizontalShrink: Int = applicationContext.resources.getDimensionPixelSize(R.dimen.store_featured_item_horizontal_shrink)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeaturedViewHolder = createHolder(parent, viewType)

    override fun onViewRecycled(holder: FeaturedViewHolder) {
        recycleHolder(holder)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): FeaturedViewHolder {
        val view = this.inflater.inflate(R.layout.store_featured_item, parent, false)
        // Each card is the list width minus the shrink amount, with equal side margins
        val params = view.layoutParams as RecyclerView.LayoutParams
        // For example, if the parent measures 1080 px and the shrink dimension is 120 px, each
        // card is 960 px wide, plus the margin on each side.
        params.width = parent.measuredWidth - this.horizontalShrink
        params.leftMargin = this.horizontalMargin
        params.rightMargin = this.horizontalMargin
        view.layoutParams = params
        return FeaturedViewHolder(view, this.analytics)
    }

    fun recycleHolder(holder: FeaturedViewHolder) {
        holder.unbind()
    }

    fun replaceModels(newModels: List<LocalStoreItem>, animate: Boolean) {
        // Dispatch a computed diff only when animating over an existing list
        if (animate && items.size > 0) {
            // The old items are copied so that the diff callback compares against a fixed snapshot
            // while items is cleared and refilled.
            val oldList = ArrayList(items)
            // Passing true lets DiffUtil report moved items as moves rather than as removals and
            // insertions.
            val diffResult = DiffUtil.calculateDiff(ModelDiffCallback(oldList, newModels), true)
            diffResult.dispatchUpdatesTo(this)
            items.clear()
            items.addAll(newModels)
        } else {
            items.clear()
            items.addAll(newModels)
            notifyDataSetChanged()
        }
    }

    private class ModelDiffCallback(private val oldModels: ArrayList<LocalStoreItem>, private val newModels: List<LocalStoreItem>) : DiffUtil.Callback() {
        override fun getOldListSize() = oldModels.size

        override fun getNewListSize() = newModels.size

        /**
         * Two items count as the same entry when their ids match, even if their other fields
         * differ.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = newModels[newItemPosition].id == oldModels[oldItemPosition].id

        /**
         * When ids match but isContentsEqual is false, the diff reports a change for that
         * position.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int)
                = newModels[newItemPosition].isContentsEqual(oldModels[oldItemPosition])
    }

    class FeaturedViewHolder(private val view: View, private val analytics: FirebaseAnalytics) : ModelRecyclerAdapter.ModelViewHolder<LocalStoreItem>(view), View.OnClickListener {

        /**
         * The crop and rounded-corner transformation is built once per holder and reused on every
         * bind.
         */
        private val imageTransformation = MultiTransformation<Bitmap>(
                CropTransformation(),
                RoundedCorners(view.context.resources.getDimensionPixelSize(R.dimen.store_item_image_rounded_corners_radius)))

        /**
         * bind sets this value and onClick reads it.
         */
        private var model: LocalStoreItem? = null

        init {
            view.setOnClickListener(this)
        }

        override fun bind(model: LocalStoreItem) {
            this.model = model
            ImageLoader.with(view.context.applicationContext)
                    .load(model.bannerImageUrl)
                    .placeholder(R.drawable.item_featured_bkg_placeholder)
                    .apply(GlideOptions.bitmapTransform(imageTransformation))
                    .into(view.findViewById<ImageView>(R.id.bannerImage))
            // The same URL is loaded again as a plain Bitmap, without the transformation, into the
            // shadow view's Glide target.
            ImageLoader.with(view.context.applicationContext)
                    .asBitmap()
                    .load(model.bannerImageUrl)
                    .into(view.findViewById<ShadowImageView>(R.id.shadowView).glideTarget)
            // The transition name comes from the model and is set on the same banner view that
            // onClick passes as the shared element.
            ViewCompat.setTransitionName(view.findViewById<ImageView>(R.id.bannerImage), model.toString())
        }

        /**
         * Both requests are cleared so that a pending load from an earlier item cannot land in a
         * reused view.
         */
        fun unbind() {
            ImageLoader.with(view.context.applicationContext)
                    .clear(view.findViewById<ImageView>(R.id.bannerImage))
            ImageLoader.with(view.context.applicationContext)
                    .clear(view.findViewById<ShadowImageView>(R.id.shadowView).glideTarget)
        }

        override fun onClick(v: View?) {
            // The selection is logged before the details activity starts, and the clicked view's
            // context is cast to Activity to launch it.
            Analytics.logItemSelected(analytics, model!!)
            DetailsActivity.Extras(model!!).startWithSharedElement(v!!.context as Activity, view.findViewById<ImageView>(R.id.bannerImage))
        }
    }
}

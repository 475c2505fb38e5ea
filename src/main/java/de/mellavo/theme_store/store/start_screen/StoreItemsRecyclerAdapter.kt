/*
 * Shows LocalStoreItem models as store cards in a RecyclerView, inflating store_theme_item for
 * each view holder. setItems and setModels replace the inherited items list, either by diffing
 * against a copy of the old list or by a full data-set change. Each ThemeItemViewHolder shows one
 * item's name, rating, price or purchased label, and image. A click on a holder logs the selection
 * and opens DetailsActivity with the image as a shared element. Recycled holders clear their image
 * load.
 */
package de.mellavo.theme_store.store.start_screen

import android.app.Activity
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.firebase.analytics.FirebaseAnalytics

import de.mellavo.theme_store.Analytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.details.DetailsActivity

import jovic.milan.util.price.PriceFormatter
import jovic.milan.other.ImageLoader
import jovic.milan.widget.recycler_view.ModelRecyclerAdapter
import jovic.milan.widget.recycler_view.ModelRecyclerAdapter.ModelViewHolder

class StoreItemsRecyclerAdapter(
	private val inflater: LayoutInflater,
	private val analytics: FirebaseAnalytics
) : ModelRecyclerAdapter<LocalStoreItem, StoreItemsRecyclerAdapter.ThemeItemViewHolder>() {

	/**
	 * Clearing the image here stops a pending load for an old item from landing in a view that is
	 * reused for another item.
	 */
	override fun onViewRecycled( holder: ThemeItemViewHolder ) {
		holder.recycle()
	}

	override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ): ThemeItemViewHolder {
		val view = inflater.inflate( R.layout.store_theme_item, parent, false )
		return ThemeItemViewHolder( view, analytics )
	}

	/**
	 * Always asks for animation, but the very first fill still takes the full-refresh path because
	 * items is empty then.
	 */
	fun setItems( newModels: List<LocalStoreItem> ) = setModels( newModels, true )

	fun setModels( newModels: List<LocalStoreItem>, animate: Boolean ) {
		// With animation off or an empty current list, diffing is skipped and the whole list is
		// rebound at once.
		if( animate && items.size > 0 ) {
			// Animate the change by diffing against a copy of the current items
			val oldModels = ArrayList( items )

			// The diff runs on the calling thread; passing true turns on move detection, so
			// reordered items animate as moves.
			DiffUtil.calculateDiff( ModelDiffCallback( oldModels, newModels ), true ).dispatchUpdatesTo( this )
			items.clear()
			items.addAll( newModels )
		}
		else {
			items.clear()
			items.addAll( newModels )
			notifyDataSetChanged()
		}
	}

	private class ModelDiffCallback(
		private val oldModels: List<LocalStoreItem>,
		private val newModels: List<LocalStoreItem>
	) : DiffUtil.Callback() {

		override fun getOldListSize() = oldModels.count()

		override fun getNewListSize() = newModels.count()

		/**
		 * Items are matched by id, so an item with the same id but a new price counts as a change
		 * rather than a removal plus an insert.
		 */
		override fun areItemsTheSame( oldItemPosition: Int, newItemPosition: Int ) =
			newModels[newItemPosition].id == oldModels[oldItemPosition].id

		override fun areContentsTheSame( oldItemPosition: Int, newItemPosition: Int ) =
			newModels[newItemPosition].isContentsEqual( oldModels[oldItemPosition] )
	}

	class ThemeItemViewHolder(
		view: View,
		private val analytics: FirebaseAnalytics
	) : ModelViewHolder<LocalStoreItem>( view ), View.OnClickListener {

		override fun onClick( v: View? ) {
			// item is null until the first bind, so clicks before that do nothing; other item
			// types are ignored, and v's context must be an Activity or the cast fails.
			item?.let {
				if( it.type == StoreItem.Type.NORMAL || it.type == StoreItem.Type.ANIMATED || it.type == StoreItem.Type.PERSONALIZED ) {
					Analytics.logItemSelected( analytics, it )

					DetailsActivity.Extras( it )
						.startWithSharedElement( v!!.context as Activity, itemView.findViewById<ImageView>( R.id.bkgImage ) )
				}
			}
		}

		/**
		 * Set on each bind and read by onClick, so a click always acts on the latest bound model.
		 */
		private var item: LocalStoreItem? = null

		override fun bind( model: LocalStoreItem ) {
			item = model

			itemView.findViewById<TextView>( R.id.titleText ).text = model.name
			// One decimal place in the default locale, for example a rating of 4 shows as "4.0".
			itemView.findViewById<TextView>( R.id.ratingText ).text = "%.1f".format( model.rating )
			if( model.purchased ) {
				itemView.findViewById<TextView>( R.id.priceText ).text = itemView.context.getString( R.string.Purchased )
			}
			else {
				// The price amount is formatted first and then combined with the item's currency.
				itemView.findViewById<TextView>( R.id.priceText ).text =
					PriceFormatter.format( model.currency, PriceFormatter.formatAmount( model.price ) )
			}

			// The placeholder shows until the image loads, and corners are rounded by the radius
			// from dimension resources.
			ImageLoader.with( itemView.context.applicationContext )
				.load( model.homeScreenImageUrl )
				.placeholder( R.drawable.theme_image_placeholder )
				.transform(
					RoundedCorners(
						itemView.context.resources
							.getDimensionPixelSize( R.dimen.store_item_image_rounded_corners_radius )
					)
				)
				.into( itemView.findViewById<ImageView>( R.id.bkgImage ) )
			// Each image gets a transition name from its model, which the shared-element start in
			// onClick depends on.
			ViewCompat.setTransitionName( itemView.findViewById<ImageView>( R.id.bkgImage ), model.toString() )
		}

		fun recycle() {
			ImageLoader.with( itemView.context.applicationContext ).clear( itemView.findViewById<ImageView>( R.id.bkgImage ) )
		}

		/**
		 * Both the card and its image forward clicks to onClick, so a tap on either opens the
		 * details.
		 */
		init {
			this.itemView.setOnClickListener( this )
			this.itemView.findViewById<ImageView>( R.id.bkgImage ).setOnClickListener( this )
		}
	}
}

/*
 * Shows locally stored themes as a list of cards, each bound from a pair of theme state and local
 * store item. Callers pass whole lists to setItems, and the diff callback matches rows by store
 * item id and compares both halves to decide which rows to rebind. Each holder remembers the pair
 * it last showed; tapping its card, image or button logs the selection and opens the details
 * screen with the image as the shared element.
 */
package de.mellavo.theme_store.store.my_themes

import android.app.Activity
import android.support.v4.view.ViewCompat
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.Analytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.StoreItem
import de.mellavo.theme_store.data.models.ThemeState
import de.mellavo.theme_store.details.DetailsActivity
import jovic.milan.other.ImageLoader

class DownloadedStoreItemsRecyclerAdapter(
  private val layoutInflater: LayoutInflater,
  private val firebaseAnalytics: FirebaseAnalytics
) : ListAdapter<Pair<ThemeState, LocalStoreItem>, DownloadedStoreItemsRecyclerAdapter.ThemeViewHolder>(diffCallback) {

  /**
   * Hands the list to ListAdapter, which diffs it against the current list off the main thread and
   * then dispatches row changes.
   */
  fun setItems(items: List<Pair<ThemeState, LocalStoreItem>>) = submitList(items)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
    val view = layoutInflater.inflate(R.layout.item_downloaded_theme, parent, false)
    return ThemeViewHolder(view, firebaseAnalytics)
  }

  override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
    holder.bind(getItem(position))
  }

  class ThemeViewHolder(
    private val view: View,
    private val firebaseAnalytics: FirebaseAnalytics
  ) : RecyclerView.ViewHolder(view), View.OnClickListener {

    /**
     * Set by bind and read by onClick, so a tap acts on whatever pair this recycled holder last
     * showed; it is null before the first bind.
     */
    private var item: Pair<ThemeState, LocalStoreItem>? = null

    /**
     * Row, image and apply button share one handler, so pressing the button opens the details
     * screen rather than applying the theme here.
     */
    init {
      view.setOnClickListener(this)
      itemView.findViewById<ImageView>(R.id.bkgImage).setOnClickListener(this)
      itemView.findViewById<Button>(R.id.applyButton).setOnClickListener(this)
    }

    fun bind(model: Pair<ThemeState, LocalStoreItem>) {
      item = model
      itemView.findViewById<TextView>(R.id.titleText).also {
        it.text = model.second.name
      }

      // APPLIED and DOWNLOADING disable the button, while DOWNLOADED and NOT_DOWNLOADED enable it
      // with Apply or Download text; any other status leaves the button as the recycled view last
      // had it.
      if (model.first.status == ThemeState.Status.APPLIED) {
        itemView.findViewById<Button>(R.id.applyButton).also {
          it.isEnabled = false
          it.text = itemView.context.getString(R.string.Applied)
        }
      } else if (model.first.status == ThemeState.Status.DOWNLOADED) {
        itemView.findViewById<Button>(R.id.applyButton).also {
          it.isEnabled = true
          it.text = itemView.context.getString(R.string.Apply)
        }
      } else if (model.first.status == ThemeState.Status.DOWNLOADING) {
        itemView.findViewById<Button>(R.id.applyButton).also {
          it.isEnabled = false
          it.text = itemView.context.getString(R.string.Downloading)
        }
      } else if (model.first.status == ThemeState.Status.NOT_DOWNLOADED) {
        itemView.findViewById<Button>(R.id.applyButton).also {
          it.isEnabled = true
          it.text = itemView.context.getString(R.string.Download)
        }
      }

      itemView.findViewById<ImageView>(R.id.bkgImage).also {
        ImageLoader.with(itemView.context.applicationContext)
          .load(model.second.homeScreenImageUrl)
          .thumbnail(0.1f)
          .placeholder(R.drawable.theme_image_placeholder)
          .into(it)
      }

      // Naming the image after the pair's string form gives each row its own name for the
      // shared-element transition that onClick starts.
      ViewCompat.setTransitionName(itemView.findViewById<ImageView>(R.id.bkgImage), model.toString())
    }

    override fun onClick(v: View?) {
      val type = item?.second?.type
      // A null item yields a null type, which matches none of the three, so taps before binding or
      // on other item types do nothing.
      if (type != StoreItem.Type.NORMAL && type != StoreItem.Type.ANIMATED && type != StoreItem.Type.PERSONALIZED) {
        return
      }

      val storeItem = item!!.second
      Analytics.logItemSelected(firebaseAnalytics, storeItem)

      val extras = DetailsActivity.Extras(storeItem)
      // The cast needs the row's context to be an Activity, which startWithSharedElement takes.
      val activity = v!!.context as Activity

      val storeViewImage = itemView.findViewById<ImageView>(R.id.bkgImage)
      extras.startWithSharedElement(activity, storeViewImage)
    }
  }

  companion object {
    private val diffCallback = object : DiffUtil.ItemCallback<Pair<ThemeState, LocalStoreItem>>() {
      // Ids alone decide identity, so a theme going from DOWNLOADED to APPLIED keeps its row, and
      // areContentsTheSame reports the change so that row is rebound in place.
      override fun areItemsTheSame(
        oldItem: Pair<ThemeState, LocalStoreItem>,
        newItem: Pair<ThemeState, LocalStoreItem>
      ) = oldItem.second.id == newItem.second.id

      override fun areContentsTheSame(
        oldItem: Pair<ThemeState, LocalStoreItem>,
        newItem: Pair<ThemeState, LocalStoreItem>
      ): Boolean {
        return newItem.first.isContentsEqual(oldItem.first)
          && newItem.second.isContentsEqual(oldItem.second)
      }
    }
  }

}

/*
 * Turns a mixed list of header and partner models into rows. The item type picks the holder:
 * HEADER gets a plain holder over the header layout with nothing to bind, any other type a
 * PartnerViewHolder. Binding fills a partner row with name, motto and image and sets a click
 * listener that logs an analytics event, then posts a PartnerSelectedEvent, which StoreActivity
 * answers by opening that partner's see-all screen.
 */
package de.mellavo.theme_store.store.official_licensed_partners_screen

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.R
import de.mellavo.theme_store.data.models.PartnerStruct
import jovic.milan.other.EventBus
import jovic.milan.other.ImageLoader
import jovic.milan.widget.recycler_view.BaseMultiItemTypeRecyclerAdapter

/**
 * The licensed partners screen's list: a header, then one row per partner. A tap on a partner goes
 * out on the event bus, for the store to show that partner's themes.
 */
class PartnersRecyclerAdapter(private val inflater: LayoutInflater,
                              private val eventBus: EventBus,
                              private val firebaseAnalytics: FirebaseAnalytics)
    : BaseMultiItemTypeRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Holds no fields, so every HeaderItem equals any other and all share one hash.
     */
    class HeaderItem : BaseModel {
        override fun getItemType() = HEADER

        override fun equals(other: Any?) = other is HeaderItem

        override fun hashCode() = HEADER
    }

    /**
     * Equality comes from the data class: two items match when their partners are equal.
     */
    data class PartnerItem(val partner: PartnerStruct) : BaseModel {
        override fun getItemType() = PARTNER
    }

    /** A partner was tapped. */
    data class PartnerSelectedEvent(val partner: PartnerStruct)

    /**
     * Only HEADER is tested, so any other view type becomes a partner row; the header holder is
     * anonymous and has no bind step.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == HEADER) object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_partners_header, parent, false)) {}
            else PartnerViewHolder(inflater.inflate(R.layout.item_partner, parent, false))

    /**
     * Header holders fail the safe cast and are skipped; for a partner holder the model is cast to
     * PartnerItem, which throws if the model list and item types disagree.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? PartnerViewHolder)?.bind((getItem(position) as PartnerItem).partner)
    }

    private inner class PartnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(partner: PartnerStruct) {
            itemView.findViewById<TextView>(R.id.partnerNameText).text = partner.name
            itemView.findViewById<TextView>(R.id.partnerMottoText).text = partner.motto
            // The placeholder drawable stands in for the partner image until it loads.
            ImageLoader.with(itemView.context.applicationContext).load(partner.imageUrl)
                    .placeholder(R.drawable.theme_image_placeholder)
                    .into(itemView.findViewById<ImageView>(R.id.partnerImage))
            // Set on each bind, replacing the listener left from the item a recycled row showed
            // before, so a tap reports the partner bound last.
            itemView.setOnClickListener {
                // Logged before the event is posted, with no parameters.
                firebaseAnalytics.logEvent("licensed_partner_selected", null)
                eventBus.post(PartnerSelectedEvent(partner))
            }
        }
    }

    companion object {
        /**
         * View type codes; onCreateViewHolder tells the two apart only by HEADER.
         */
        private const val HEADER = 100
        private const val PARTNER = 101
    }
}

/*
 * Builds Firebase Analytics events for the theme store: each method names one event and packs its
 * parameters into a Bundle. Theme events share the item_id and item_name parameters made by
 * theme(), and a method adds its own keys on top, so every theme event can be grouped by item.
 */
package de.mellavo.theme_store

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import de.mellavo.theme_store.data.models.LocalStoreItem
import de.mellavo.theme_store.data.models.ThemeDetails
import de.mellavo.theme_store.events.ImageEvents

/**
 * The theme store's analytics events.
 */
object Analytics {
    /**
     * The enum constant's name is the event name, and the event carries no parameters.
     */
    fun logEvent(analytics: FirebaseAnalytics, event: ImageEvents) = analytics.logEvent(event.name, null)

    fun logDescriptionToggle(analytics: FirebaseAnalytics, expanded: Boolean) =
        analytics.logEvent("details_description_toggle", Bundle().apply { putBoolean("expanded", expanded) })

    /**
     * The rating is added to the bundle theme() returns, so the event holds item_id, item_name and
     * rating.
     */
    fun logThemeRated(analytics: FirebaseAnalytics, details: ThemeDetails, rating: Int) =
        analytics.logEvent("theme_rated", theme(details).apply { putInt("rating", rating) })

    fun logRatingCancelled(analytics: FirebaseAnalytics, details: ThemeDetails) =
        analytics.logEvent("theme_rating_cancelled", theme(details))

    fun logPurchaseStarted(analytics: FirebaseAnalytics, details: ThemeDetails, source: PurchaseSource) =
        analytics.logEvent("theme_purchase_started", theme(details).apply { putString("source", source.name) })

    fun logSamsungThemeStoreOpened(analytics: FirebaseAnalytics, details: ThemeDetails) =
        analytics.logEvent("samsung_theme_store_opened", theme(details))

    fun logDownloadStarted(analytics: FirebaseAnalytics, details: ThemeDetails) =
        analytics.logEvent("theme_download_started", theme(details))

    fun logThemeApplied(analytics: FirebaseAnalytics, details: ThemeDetails) =
        analytics.logEvent("theme_applied", theme(details))

    /**
     * Uses the same item_id and item_name keys as theme(), read from a store list item instead of
     * the theme details.
     */
    fun logItemSelected(analytics: FirebaseAnalytics, item: LocalStoreItem) =
        analytics.logEvent("store_item_selected", Bundle().apply {
            putLong("item_id", item.id)
            putString("item_name", item.name)
        })

    fun logLoadMore(analytics: FirebaseAnalytics, screen: String) =
        analytics.logEvent("load_more", Bundle().apply { putString("screen", screen) })

    private fun theme(details: ThemeDetails) = Bundle().apply {
        putLong("item_id", details.id)
        putString("item_name", details.name)
    }
}

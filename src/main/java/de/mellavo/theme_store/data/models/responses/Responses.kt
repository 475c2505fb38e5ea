/*
 * Carries the data of three replies: a download url, the rating count and average after a rating,
 * and the store's banners, categories and featured items.
 */
package de.mellavo.theme_store.data.models.responses

import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.BannerToStoreItem
import de.mellavo.theme_store.data.models.Category
import de.mellavo.theme_store.data.models.StoreItem

data class DownloadUrlResponse(val downloadUrl: String)

data class GiveRatingResponse(val ratingCount: Int, val averageRating: Float)

/**
 * Either banner may be absent; the category and featured lists are non-null.
 */
data class StoreItemsResponse(
    val firstBanner: BannerToAction?,
    val secondBanner: BannerToStoreItem?,
    val categories: List<Category>,
    val featured: List<StoreItem>
)

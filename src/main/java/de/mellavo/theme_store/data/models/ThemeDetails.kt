package de.mellavo.theme_store.data.models

import android.arch.persistence.room.Entity

/**
 * Everything the details screen shows of a theme; cached in the ThemeDetails table. Image urls
 * not known yet are empty, which the screen loads as no image.
 */
@Entity
class ThemeDetails() {
    var id: Long = -1
    var name: String? = null
    var description: String? = null
    var copyright: String? = null
    var homeScreenWallpaperImageUrl: String? = ""
    var lockScreenImageUrl: String? = ""
    var homeScreenImageUrl: String? = ""
    var iconPackImageUrl: String? = ""
    var logoImageUrl: String? = ""
    var currency: String? = null
    var googleIabSku: String? = null
    var samsungThemePackage: String? = null
    var samsungContentId: String? = null
    var partnerId: Long = -1
    var numberOfDownloads: Int = 0
    var numberOfRatings: Int = 0
    var userRating: Int = 0
    var averageRating: Float = 0f
    var price: Int = 0
    var purchased: Boolean = false
    var useSamsungThemeStore: Boolean = false
    var type: StoreItem.Type = StoreItem.Type.NORMAL

    /** What the list already knows of the theme, shown until its details arrive. */
    constructor(storeItem: LocalStoreItem) : this() {
        id = storeItem.id
        name = storeItem.name
        homeScreenImageUrl = storeItem.homeScreenImageUrl
        partnerId = storeItem.partnerId
        averageRating = storeItem.rating
        purchased = storeItem.purchased
        currency = storeItem.currency
        price = storeItem.price
        type = storeItem.type
    }
}

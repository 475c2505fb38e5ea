package de.mellavo.theme_store.events

/**
 * The analytics events of a tap on one of the details screen's images.
 */
class ImageEvents private constructor(val name: String) {
    /**
     * The constructor is private, so only these three names can exist.
     */
    companion object {
        fun lockScreen() = ImageEvents("details_lock_screen_image")

        fun homeScreen() = ImageEvents("details_home_screen_image")

        fun iconPack() = ImageEvents("details_icon_pack_image")
    }
}

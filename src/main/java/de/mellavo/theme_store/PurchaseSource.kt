package de.mellavo.theme_store

/** Where a purchase is started from, as analytics reports it. */
enum class PurchaseSource {
    DETAILS_SCREEN;

    companion object {
        /**
         * Always DETAILS_SCREEN, because it is the only constant.
         */
        fun current() = DETAILS_SCREEN
    }
}

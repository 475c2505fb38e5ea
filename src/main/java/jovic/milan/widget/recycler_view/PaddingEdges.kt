package jovic.milan.widget.recycler_view

/** Which ends of a list [EdgePaddingItemDecoration] pads. */
class PaddingEdges(val top: Boolean, val bottom: Boolean) {
    /**
     * vertical() pads both ends. Construct PaddingEdges directly to pad only one.
     */
    companion object {
        /** Above the first item and below the last. */
        @JvmStatic
        fun vertical() = PaddingEdges(top = true, bottom = true)
    }
}

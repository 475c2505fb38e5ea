package jovic.milan.widget.recycler_view

/** Which edges of a list [EdgePaddingItemDecoration] pads. */
class PaddingEdges(
        val left: Boolean = false,
        val top: Boolean = false,
        val right: Boolean = false,
        val bottom: Boolean = false
) {
    companion object {
        /** Above the first item and below the last. */
        @JvmStatic
        fun vertical() = PaddingEdges(top = true, bottom = true)
    }
}

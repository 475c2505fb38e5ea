package jovic.milan.widget.recycler_view

/**
 * Lists that mix kinds of rows in one adapter.
 */
interface MultiTypeAdapter {
    /** A row that says which kind of row it is; each kind has its own number. */
    interface ListItem {
        fun getItemType(): Int
    }
}

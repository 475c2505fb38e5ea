package jovic.milan.lifecycle

/** What a list screen shows: its progress, an error text or the loaded items. */
sealed class ViewState {
    class Loading : ViewState()

    class Error(val message: String?) : ViewState()

    /**
     * Any item type is accepted, and an empty list is still a Success rather than an Error.
     */
    class Success(val items: List<*>) : ViewState()
}

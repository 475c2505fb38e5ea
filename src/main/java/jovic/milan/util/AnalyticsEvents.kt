package jovic.milan.util

/** Analytics event names shared by the screens. */
enum class AnalyticsEvents(private val eventName: String) {
    LOGIN("login");

    /**
     * This string is what analytics receives, so renaming the constant leaves it unchanged.
     */
    fun eventName(): String = eventName
}

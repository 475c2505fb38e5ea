package de.mellavo.preferences

import android.content.Context
import de.mellavo.sorting.SortOrder
import java.util.UUID

/**
 * Settings that follow the user to a new device through the backup: the ids this installation is
 * known by, the apps' sort order, and what the settings screen shows.
 */
class CloudBackedPreferences(context: Context) {
    /**
     * Values stored under an earlier file name are not read after a rename.
     */
    private val prefs = context.getSharedPreferences("de.mellavo.common.cloud_backed_preferences", Context.MODE_PRIVATE)

    /** The id the push backend knows this installation by; made on first use. */
    val pushToken: String
        get() = id("pref_push_token")

    var sortOrder: SortOrder
        get() = SortOrder.valueOf(prefs.getString("pref_sort_order", SortOrder.ALPHABETICALLY.name)!!)
        set(order) = prefs.edit().putString("pref_sort_order", order.name).apply()

    /** The id the store's statistics know this user by; made on first use. */
    fun userId(): String = id("pref_user_id")

    fun isMeteredDownloadAllowed(): Boolean = prefs.getBoolean("pref_metered_download_allowed", true)

    /**
     * A random UUID is stored on the first read, so later reads return the same id.
     */
    private fun id(key: String): String = prefs.getString(key, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
}

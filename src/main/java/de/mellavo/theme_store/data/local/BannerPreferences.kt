/*
 * Keeps two banners in a private SharedPreferences file as Gson JSON strings. Each getter parses
 * the stored string, each setter serialises the new value, and assigning null removes the key.
 */
package de.mellavo.theme_store.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import de.mellavo.theme_store.data.models.BannerToAction
import de.mellavo.theme_store.data.models.BannerToStoreItem

class BannerPreferences(context: Context, private val gson: Gson) {

    companion object {
        private const val secondBannerKey = "PREF_KEY_SECOND_BANNER"
        private const val firstBannerKey = "PREF_KEY_FIRST_BANNER"

        private const val prefsName = "de.mellavo.theme_store.data.store_preferences"
    }

    /** shared preferences */
    private val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * A single editor is created once and reused by both setters. Each write is applied
     * asynchronously with apply.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    var secondBanner: BannerToStoreItem?
    get() = when {
        // contains is checked first, so a missing key yields null without calling Gson.
        prefs.contains(secondBannerKey) -> gson.fromJson(prefs.getString(secondBannerKey, null), BannerToStoreItem::class.java)
        else -> null
    }

    set(item) = when(item) {
        null -> editor.remove(secondBannerKey).apply()
        else -> editor.putString(secondBannerKey, gson.toJson(item)).apply()
    }

    var firstBanner: BannerToAction?
    get() = when {
        prefs.contains(firstBannerKey) -> gson.fromJson(prefs.getString(firstBannerKey, null), BannerToAction::class.java)
        else -> null
    }

    set(action) = when(action) {
        null -> editor.remove(firstBannerKey).apply()
        else -> editor.putString(
            firstBannerKey, gson.toJson(action)).apply()
    }
}

/*
 * Stores the registration flag and the user id in a private SharedPreferences file. registerDevice
 * writes the id and reads the flag, RegisterSuccessAction sets the flag, and
 * PushNotificationsFetchReceiver reads the id.
 */
package com.dalravo.milanjovic.pushnotifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences for push notification registration data.
 */
class PushPreferences(context: Context) {
    private val prefs: SharedPreferences
    /**
     * One editor is kept for the object's lifetime, and each setter commits through apply, which
     * saves asynchronously.
     */
    private val editor: SharedPreferences.Editor

    var isRegistered: Boolean
        get() = prefs.getBoolean(registeredKey, false)
        set(registered) {
            editor.putBoolean(registeredKey, registered).apply()
        }

    var userId: String
        get() = prefs.getString("pref_user_id", "")
        set(userId) {
            editor.putString("pref_user_id", userId).apply()
        }

    init {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        editor = prefs.edit()
    }

    companion object {
        private const val prefsName = "com.example.pushnotifications.preferences"

        private const val registeredKey = "pref_registered"
    }
}

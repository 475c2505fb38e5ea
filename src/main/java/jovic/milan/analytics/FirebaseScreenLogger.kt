package jovic.milan.analytics

import android.os.Bundle
import android.support.v4.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics

/** The screen-level analytics events: screen views, refreshes, button events, drawer and user state. */
object FirebaseScreenLogger {

    /** A screen view of [fragment], under [screenName]. */
    @JvmStatic
    fun logScreenView(analytics: FirebaseAnalytics, fragment: Fragment, screenName: String) =
            analytics.logEvent("screen_view", Bundle().apply {
                // The name the caller gives, which several classes may share.
                putString("screen_name", screenName)
                // The runtime class's simple name, so each fragment subclass logs its own name.
                putString("screen_class", fragment.javaClass.simpleName)
            })

    /** A pull-to-refresh on [screenName]. */
    @JvmStatic
    fun logRefresh(analytics: FirebaseAnalytics, screenName: String) =
            analytics.logEvent("refresh", screen(screenName))

    /** An [event] (a button, a choice) on [screenName]. */
    @JvmStatic
    fun logScreenEvent(analytics: FirebaseAnalytics, screenName: String, event: String) =
            analytics.logEvent(event, screen(screenName))

    /** The user is signed in; [state] says how (e.g. AnalyticsEvents.LOGIN). */
    @JvmStatic
    fun setUser(analytics: FirebaseAnalytics, state: String) =
            analytics.logEvent("user_state", Bundle().apply { putString("state", state) })

    /** The user is signed out. */
    @JvmStatic
    fun clearUser(analytics: FirebaseAnalytics) =
            analytics.logEvent("user_state", Bundle().apply { putString("state", "signed_out") })

    /** The navigation drawer on [screenName] was opened or closed. */
    @JvmStatic
    fun logDrawerState(analytics: FirebaseAnalytics, screenName: String, open: Boolean) =
            analytics.logEvent(if (open) "drawer_opened" else "drawer_closed", screen(screenName))

    /**
     * Refreshes, screen events and drawer events carry only the screen name; the event name says
     * what happened.
     */
    private fun screen(screenName: String) = Bundle().apply { putString("screen_name", screenName) }
}

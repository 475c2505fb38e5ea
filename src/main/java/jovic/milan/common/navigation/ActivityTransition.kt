package jovic.milan.common.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewCompat
import android.view.View

/**
 * A screen's start arguments that can open it with a shared-element transition. The shared
 * element's transition name travels in the intent, so the opened screen can give it to its view.
 */
interface ActivityTransition {

    /** The intent that opens the screen with these arguments. */
    fun createIntent(context: Context): Intent

    /** Starts the screen for a result, with [intentFlags] added, moving [sharedElement] into it. */
    fun startWithTransition(activity: Activity, intentFlags: Int, requestCode: Int, sharedElement: View) {
        // The flags are added to whatever createIntent set, not put in their place.
        val intent = createIntent(activity).addFlags(intentFlags)
        // The options are null when the view has no transition name; the screen then starts
        // without a transition.
        ActivityCompat.startActivityForResult(activity, intent, requestCode, transitionOptions(activity, intent, sharedElement))
    }

    /** Starts the screen, moving [sharedElement] into it. */
    fun start(activity: Activity, sharedElement: View) {
        val intent = createIntent(activity)
        ActivityCompat.startActivity(activity, intent, transitionOptions(activity, intent, sharedElement))
    }

    companion object {
        /**
         * The intent extra that carries the shared element's transition name.
         */
        private const val EXTRA_TRANSITION_NAME = "jovic.milan.extra.TRANSITION_NAME"

        /** True when the screen was started with a shared element. */
        @JvmStatic
        fun hasTransitionName(intent: Intent): Boolean = intent.hasExtra(EXTRA_TRANSITION_NAME)

        /** The shared element's transition name, null when there was none. */
        @JvmStatic
        fun getTransitionName(intent: Intent): String? = intent.getStringExtra(EXTRA_TRANSITION_NAME)

        /** Puts the transition name into [intent]; a view without one is started without a transition. */
        private fun transitionOptions(activity: Activity, intent: Intent, sharedElement: View) =
                ViewCompat.getTransitionName(sharedElement)?.let {
                    // The name is put into the intent while the options are built, which happens
                    // before the start call uses the intent.
                    intent.putExtra(EXTRA_TRANSITION_NAME, it)
                    // The shared element's transition name is its own, so the opened screen must
                    // give its view the same name.
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElement, it).toBundle()
                }
    }
}

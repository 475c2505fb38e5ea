package jovic.milan.util

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

object ToolbarUtils {
    /** Makes [toolbar] the activity's action bar, with the Up arrow shown. */
    @JvmStatic
    fun setUp(activity: AppCompatActivity, toolbar: Toolbar) {
        activity.setSupportActionBar(toolbar)
        // Must follow setSupportActionBar, because supportActionBar is read after it. These calls
        // are skipped if it is null.
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
    }
}

package jovic.milan.util

import android.app.Activity

/**
 * Gives an empty string when the manifest declares no versionName.
 */
object AppInfo {
    /** The app's version name from its manifest. */
    @JvmStatic
    fun getVersionName(activity: Activity?): String =
        activity!!.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
}

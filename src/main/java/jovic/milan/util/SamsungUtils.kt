package jovic.milan.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Checks whether themes can be sent to Samsung's own theme store. */
object SamsungUtils {
    private const val THEME_STORE_PACKAGE = "com.samsung.android.themestore"

    /** True on a device made by Samsung. */
    @JvmStatic
    fun isSamsungDevice(): Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /** True when Samsung's theme store app is installed. */
    @JvmStatic
    fun isThemeStoreInstalled(context: Context): Boolean = try {
        // Flags 0: only the package's presence matters. A missing package throws
        // NameNotFoundException.
        context.packageManager.getPackageInfo(THEME_STORE_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        // Only the not-found case means "not installed". Other exceptions propagate.
        false
    }
}

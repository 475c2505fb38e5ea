package jovic.milan.utils

import android.content.Context
import android.os.Build

object LocaleUtils {
    /** The language the user reads the app in, as a lowercase ISO 639 code such as "en". */
    @JvmStatic
    fun getLocale(context: Context): String {
        val configuration = context.resources.configuration
        // Before N only the single locale field exists. From N on, the user's first preferred
        // locale is used.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0] else configuration.locale
        return locale.language
    }
}

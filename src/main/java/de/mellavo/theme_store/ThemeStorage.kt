package de.mellavo.theme_store

import android.content.Context
import java.io.File

/**
 * Theme files live in the app's internal storage, under filesDir.
 */
object ThemeStorage {
    /** Where each theme's files are extracted, in a folder named by its id. */
    @JvmStatic
    fun themesDirectory(context: Context): File = File(context.filesDir, "themes")
}

package de.mellavo.theme_store

import android.content.Context
import android.util.Log
import de.mellavo.preferences.GeneralPreferences
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.models.ThemeState
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import jovic.milan.util.FileUtils

/**
 * Deletes, in the background, the files left of themes that are no longer downloaded, as after an
 * uninstall or a failed download; the applied theme keeps its files.
 */
object ThemeCleaner {
    fun clean(context: Context, preferences: GeneralPreferences, repository: StoreRepository) {
        Completable.fromAction {
            // Only folders named by a number count as themes, and anything else is left alone. If
            // the directory is missing, listFiles gives null, and orEmpty turns that into no work.
            val themes = ThemeStorage.themesDirectory(context).listFiles().orEmpty().filter { it.name.toLongOrNull() != null }
            val states = repository.getThemeStates(themes.map { it.name.toLong() }).associateBy { it.themeId }
            // A folder with no saved state is kept: states[...] is then null, and only the
            // NOT_DOWNLOADED status leads to deletion.
            themes.filter { states[it.name.toLong()]?.status == ThemeState.Status.NOT_DOWNLOADED }
                .filter { it.name.toLong() != preferences.getAppliedThemeId() }
                .forEach { FileUtils.deleteDirectory(it) }
        }.subscribeOn(Schedulers.io()).subscribe({}, { Log.e("ThemeCleaner", "Cleaning the themes failed", it) })
    }
}

package de.mellavo.theme_store

import android.content.Context
import com.crashlytics.android.Crashlytics
import de.mellavo.theme_store.data.StoreRepository
import de.mellavo.theme_store.data.models.ThemeState
import io.reactivex.schedulers.Schedulers

/**
 * A downloaded theme whose files are broken is reported, and marked not downloaded, so that the
 * details screen offers to download it again.
 */
object ThemeFileIntegrityErrorReporting {
    fun report(context: Context, repository: StoreRepository, themeId: Long) {
        // Logged as a non-fatal exception that names the theme id and the themes directory.
        Crashlytics.logException(IllegalStateException("The files of theme $themeId in ${ThemeStorage.themesDirectory(context)} are incomplete."))
        // The status change runs on an io thread, and this method returns before it is written.
        repository.setThemeStatus(themeId, ThemeState.Status.NOT_DOWNLOADED).subscribeOn(Schedulers.io()).subscribe()
    }
}

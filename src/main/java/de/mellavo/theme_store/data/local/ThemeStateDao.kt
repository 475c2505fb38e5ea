/*
 * Room access to per-theme download state. It offers a Flowable that re-emits a theme's row as the
 * table changes, a blocking lookup by a list of ids, and updates keyed by theme id or by download
 * id.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.IGNORE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.ThemeState

import io.reactivex.Flowable

@Dao
interface ThemeStateDao {

    @Query(value = "SELECT * FROM ThemeState WHERE themeId = :themeId")
    fun observe(themeId: Long): Flowable<ThemeState>

    @Query(value = "SELECT * FROM ThemeState WHERE themeId IN (:themeIds)")
    fun getByIds(themeIds: List<Long>): List<ThemeState>

    /**
     * IGNORE keeps an existing row with a conflicting key, so insert does not reset a theme's
     * stored state.
     */
    @Insert(onConflict = IGNORE)
    fun insert(state: ThemeState)

    @Query(
        value = "UPDATE ThemeState SET `status` = :status WHERE downloadId = :downloadId"
    )
    fun updateStatus(downloadId: Long, status: ThemeState.Status)

    @Query(
        value = "UPDATE ThemeState SET `status` = :status WHERE themeId = :themeId"
    )
    fun setStatus(themeId: Long, status: ThemeState.Status)

    @Query(
        value = "UPDATE ThemeState SET downloadId = :downloadId WHERE themeId = :themeId"
    )
    fun update(themeId: Long, downloadId: Long)

    /**
     * The status literals match the enum names that EnumConverters stores. For example, every
     * APPLIED row becomes DOWNLOADED.
     */
    @Query(value = "UPDATE ThemeState SET `status` = 'DOWNLOADED' WHERE `status` = 'APPLIED'")
    fun clearApplied()

}

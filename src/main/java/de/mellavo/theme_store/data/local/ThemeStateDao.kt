package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.ThemeState

import io.reactivex.Flowable

@Dao
interface ThemeStateDao {

    @Query(value = "SELECT * FROM theme_states WHERE id = :themeId")
    fun observe(themeId: Long): Flowable<ThemeState>

    @Query(value = "SELECT * FROM theme_states WHERE id IN (:themeIds)")
    fun getByIds(themeIds: List<Long>): List<ThemeState>

    @Insert(onConflict = REPLACE)
    fun insert(state: ThemeState)

    @Query(
        value = "UPDATE theme_states SET `status` = :status WHERE `status` IN (3, 4) AND id = :themeId"
    )
    fun updateStatus(themeId: Long, status: ThemeState.Status)

    @Query(
        value = "UPDATE theme_states SET `status` = :status WHERE id = :themeId"
    )
    fun setStatus(themeId: Long, status: ThemeState.Status)

    @Query(
        value = "UPDATE theme_states SET lastUsed = :lastUsed WHERE id = :themeId"
    )
    fun update(themeId: Long, lastUsed: Long)

    @Query(value = "DELETE FROM theme_states")
    fun clearApplied()

}

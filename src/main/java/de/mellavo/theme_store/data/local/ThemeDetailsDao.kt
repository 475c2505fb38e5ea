/*
 * Room access to cached theme details by id. It offers a Maybe lookup, a replacing insert,
 * in-place updates of the rating and purchased flag, a blocking purchase check and a full clear.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.ThemeDetails
import io.reactivex.Maybe

@Dao
interface ThemeDetailsDao {

    @Query(value = "SELECT * FROM ThemeDetails WHERE id = :themeId")
    fun getById(themeId: Long): Maybe<ThemeDetails>

    @Insert(onConflict = REPLACE)
    fun insert(details: ThemeDetails)

    /**
     * UPDATE OR IGNORE skips the change if it would break a constraint. A missing id changes
     * nothing.
     */
    @Query(
        value = "UPDATE OR IGNORE ThemeDetails SET averageRating = :average, numberOfRatings = :count, userRating = :rating WHERE id = :themeId"
    )
    fun updateRating(themeId: Long, rating: Int, count: Int, average: Float)

    @Query(
        value = "UPDATE OR IGNORE ThemeDetails SET purchased = :purchased WHERE id = :themeId"
    )
    fun setDownloaded(themeId: Long, purchased: Boolean)

    @Query(value = "DELETE FROM ThemeDetails")
    fun deleteAll()

    /**
     * COUNT(*) > 0 yields 1 or 0. It is true only when the row exists and purchased is stored as
     * 1.
     */
    @Query(
        value = "SELECT COUNT(*) > 0 FROM ThemeDetails WHERE id = :themeId AND purchased = 1"
    )
    fun isPurchased(themeId: Long): Boolean
}

package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.ThemeDetails
import io.reactivex.l

@Dao
interface ThemeDetailsDao {

    @Query(value = "SELECT * FROM store_items WHERE id = :themeId")
    fun observeById(themeId: Long): l<ThemeDetails>

    @Insert(onConflict = REPLACE)
    fun save(details: ThemeDetails)

    @Query(
        value = "UPDATE OR IGNORE details SET averageRating = :average, ratingCount = :count, ratingSum = :sum WHERE id = :themeId"
    )
    fun save(themeId: Long, sum: Int, count: Int, average: Float)

    @Query(
        value = "UPDATE OR IGNORE details SET purchased = :purchased WHERE id = :themeId"
    )
    fun setPurchased(themeId: Long, purchased: Boolean)

    @Query(value = "DELETE FROM details")
    fun clear()

    @Query(
        value = "SELECT COUNT(*) > 0 FROM details WHERE id = :themeId"
    )
    fun exists(themeId: Long): Boolean
}

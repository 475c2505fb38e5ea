/*
 * Room access to the categories table. It reads every category ordered by id and inserts a list,
 * replacing rows whose key already exists.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.Category
import io.reactivex.Maybe

@Dao
interface CategoryDao {

    @Query(value = "SELECT * FROM categories ORDER BY id ASC")
    fun getAll(): Maybe<List<Category>>

    @Insert(onConflict = REPLACE)
    fun insertAll(categories: List<Category>)

}

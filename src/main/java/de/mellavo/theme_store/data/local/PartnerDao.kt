/*
 * Room access to cached partners: all rows as a Single ordered by id, a replacing bulk insert, and
 * a delete of every row. REPLACE only overwrites rows with matching keys, so stale partners are
 * removed only through deleteAll.
 */
package de.mellavo.theme_store.data.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy.REPLACE
import android.arch.persistence.room.Query
import de.mellavo.theme_store.data.models.PartnerStruct

import io.reactivex.Single

@Dao
interface PartnerDao {

    @Query(
        value = "SELECT * FROM PartnerStruct ORDER BY id ASC"
    )
    fun getAll(): Single<List<PartnerStruct>>

    @Insert(onConflict = REPLACE)
    fun insertAll(partners: List<PartnerStruct>)

    @Query(value = "DELETE FROM PartnerStruct")
    fun deleteAll()

}

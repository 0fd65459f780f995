/*
 * Gives Room access to the holiday table: insert rows, read the whole table as a plain list or as
 * LiveData, or clear it.
 */
package com.fenbevik.n.calendar.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface JapanHolidayDao {

    /**
     * A row whose date key already exists is left unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(japanHoliday: JapanHolidayEntity)

    @Query("SELECT * FROM japan_holiday_table")
    fun getData(): List<JapanHolidayEntity>

    @Query("DELETE FROM japan_holiday_table")
    suspend fun deleteAllJapanHoliday()

    @Query("SELECT * FROM japan_holiday_table")
    fun getAllData(): LiveData<List<JapanHolidayEntity>>
}

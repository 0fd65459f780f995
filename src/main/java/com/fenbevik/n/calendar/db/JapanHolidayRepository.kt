/*
 * Gets the holiday DAO from AppDatabase once at construction and forwards single inserts and the
 * delete-all call to it unchanged.
 */
package com.fenbevik.n.calendar.db

import android.app.Application

class JapanHolidayRepository(app: Application) {
    private val mJapanHolidayDao: JapanHolidayDao

    init {
        val database = AppDatabase.getDatabase(app)
        mJapanHolidayDao = database.japanHolidayDao()
    }

    fun insert(japanHoliday: JapanHolidayEntity) {
        mJapanHolidayDao.insert(japanHoliday)
    }

    suspend fun deleteAllJapanHoliday() {
        mJapanHolidayDao.deleteAllJapanHoliday()
    }
}

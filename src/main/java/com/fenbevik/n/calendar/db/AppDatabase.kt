/*
 * Declares the Room database for events, templates/history and Japan holidays, and hands out one
 * shared instance. Callers get the DAOs through getDatabase, which builds the database lazily and
 * registers the step from schema version 1 to 2.
 */
package com.fenbevik.n.calendar.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [EventEntity::class, TemplatesHistoryEntity::class, JapanHolidayEntity::class], version = 2)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun calendarDao(): CalendarDao
    abstract fun japanHolidayDao(): JapanHolidayDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Adds the nullable xDateTimeZones column so that version 1 databases open at version 2
         * without losing their rows.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE EventEntity ADD xDateTimeZones TEXT")
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java, "app_db"
                    ).addMigrations(MIGRATION_1_2)
                        .build()
                }
            }
            return INSTANCE!!
        }
    }
}

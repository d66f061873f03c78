/*
 * Room database holding the Station table. It is exposed as one lazily built, process-wide
 * instance through getDatabase and released through destroyDatabaseInstance.
 */
package ru.aldenix.radio05.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import ru.aldenix.radio05.db.dao.StationDao;
import ru.aldenix.radio05.db.entity.Station;

@Database(entities = {Station.class}, version = 4, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract StationDao stationDao();

    private static AppDatabase INSTANCE;

    private static final String DB_NAME = "radio05.db";

    // The instance is built on the first call and reused afterwards. createFromAsset seeds a new
    // database file from the asset of the same name, and queries on the main thread are allowed. A
    // version change without a migration recreates the database instead of failing.
    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE =
                Room.databaseBuilder(context, AppDatabase.class, DB_NAME)
                    .createFromAsset(DB_NAME)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
        }

        return INSTANCE;
    }

    // Closes an open instance and clears the reference, so the next getDatabase call builds a
    // fresh one.
    public static void destroyDatabaseInstance() {
        if (INSTANCE != null && INSTANCE.isOpen()) {
            INSTANCE.close();
        }
        INSTANCE = null;
    }
}

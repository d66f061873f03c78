/*
 * Gives callers the station list as LiveData and moves every write off the main thread. Each write
 * is wrapped in a Runnable and passed to AsyncTask's static execute, which runs it on AsyncTask's
 * shared serial executor, so writes run one at a time in the order they were submitted. All reads
 * and writes go through the StationDao of the app database obtained in the constructor.
 */
package ru.aldenix.radio05.repository;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

import ru.aldenix.radio05.db.AppDatabase;
import ru.aldenix.radio05.db.dao.StationDao;
import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.util.AnalyticUtil;

public class StationRepository {

    private final StationDao stationDao;
    private final Context context;

    public StationRepository(Context context) {
        this.context = context;
        this.stationDao = AppDatabase.getDatabase(context).stationDao();
    }

    public LiveData<List<Station>> getAll() {
        return stationDao.getAll();
    }

    /**
     * Favorite flags already stored are read before the insert replaces the rows, then set on the
     * passed objects, which are written again with update. The caller's objects are changed.
     */
    public void upsert(final Station... stations) {
        Task.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background executor, so this read and the writes below see the
                // database in one sequence, with no other write from this repository in between.
                List<Long> favorites = stationDao.getFavoriteIds();
                stationDao.insert(stations);
                for (Station st : stations) {
                    if (favorites.contains(st.getId())) {
                        st.setIsFavorite(1);
                    }
                }
                stationDao.update(stations);
            }
        });
    }

    public void setFavorite(Station station, boolean isFavorite) {
        // The analytics event is sent on the calling thread before the write is queued, so it is
        // logged even if the later update fails.
        AnalyticUtil.selectContentEvent(context, "Радио", "Избранные", station.getName(), String.valueOf(station.getId()));
        Task.execute(new Runnable() {
            @Override
            public void run() {
                stationDao.setFavorite(station.getId(), isFavorite);
            }
        });
    }

    private static class Task extends AsyncTask<Runnable, Void, Void> {
        @Override
        protected Void doInBackground(Runnable... runnables) {
            for (Runnable r : runnables) {
                r.run();
            }
            return null;
        }
    }
}

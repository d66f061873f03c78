/*
 * Room queries over the Station table: an observable ordered list and an observable lookup by id
 * through LiveData, plus synchronous reads by id and of favorite ids. It also has writes for
 * insert, update and the favorite flag.
 */
package ru.aldenix.radio05.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import ru.aldenix.radio05.db.entity.Station;

@Dao
public interface StationDao {

    /**
     * Orders favorites first, then online before offline, then by name. The LiveData emits again
     * whenever the table changes.
     */
    @Query("select * from Station " +
        "order by is_favorite desc, is_offline asc, name asc")
    LiveData<List<Station>> getAll();

    @Query("select * from Station where id = :id")
    LiveData<Station> getById(long id);

    @Query("select * from Station where id = :id")
    Station getByIdSync(long id);

    @Query("select id from Station where is_favorite = 1")
    List<Long> getFavoriteIds();

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Station... stations);

    @Update
    void update(Station... stations);

    /**
     * Changes only the favorite column of the matching row. An id with no matching row updates
     * nothing.
     */
    @Query("update Station set is_favorite = :favorite where id = :stationId")
    void setFavorite(long stationId, boolean favorite);
}

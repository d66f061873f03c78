/*
 * Gives screens one station list as LiveData, taken from StationRepository once when the view
 * model is built. It passes upserts and favourite changes straight to that same repository.
 */
package ru.aldenix.radio05.view_model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.repository.StationRepository;

public class StationViewModel extends AndroidViewModel {

    private final StationRepository repository;
    private final LiveData<List<Station>> stations;

    public StationViewModel(@NonNull Application application) {
        super(application);
        repository = new StationRepository(application);
        // Fetched once here, so every getStations call returns the same LiveData object and all
        // observers share it.
        stations = repository.getAll();
    }

    public LiveData<List<Station>> getStations() {
        return stations;
    }

    public void upsert(Station... stations) {
        repository.upsert(stations);
    }

    public void setFavorite(Station station, boolean isFavorite) {
        repository.setFavorite(station, isFavorite);
    }
}

/*
 * Holds one song name and one station name as plain mutable fields with getters and setters.
 */
package ru.aldenix.radio05.model;

public class PlaylistItem {

    private String songName;
    private String stationName;

    public String getSongName() {
        return songName;
    }

    public String getStationName() {
        return stationName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }
}

/*
 * Room entity for one station, keyed by the id it is given, with a plain link and low, medium and
 * high quality links. Favourite state is an int where only 1 counts as favourite. Offline state is
 * a boolean that setOfflineAt derives from the offline_at text, but setIsOffline can also set it
 * directly.
 */
package ru.aldenix.radio05.db.entity;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A radio station as the stations endpoint gives it. A station with an offline_at time is
 * offline.
 */
@Entity
public class Station {

    @PrimaryKey
    private long id;
    private String name;
    private String link;
    @ColumnInfo(name = "low_link")
    private String lowLink;
    @ColumnInfo(name = "medium_link")
    private String mediumLink;
    @ColumnInfo(name = "high_link")
    private String highLink;
    private String type;
    private int position;
    private int published;
    @ColumnInfo(name = "return_song_info")
    private int returnSongInfo;
    @ColumnInfo(name = "offline_at")
    private String offlineAt;
    /**
     * Kept as an int column. getIsFavorite returns the raw value for Room, while isFavorite()
     * reduces it to a boolean.
     */
    @ColumnInfo(name = "is_favorite")
    private int isFavorite;
    @ColumnInfo(name = "is_offline")
    private boolean isOffline;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLowLink() {
        return lowLink;
    }

    public void setLowLink(String lowLink) {
        this.lowLink = lowLink;
    }

    public String getMediumLink() {
        return mediumLink;
    }

    public void setMediumLink(String mediumLink) {
        this.mediumLink = mediumLink;
    }

    public String getHighLink() {
        return highLink;
    }

    public void setHighLink(String highLink) {
        this.highLink = highLink;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPublished() {
        return published;
    }

    public void setPublished(int published) {
        this.published = published;
    }

    public int getReturnSongInfo() {
        return returnSongInfo;
    }

    public void setReturnSongInfo(int returnSongInfo) {
        this.returnSongInfo = returnSongInfo;
    }

    public String getOfflineAt() {
        return offlineAt;
    }

    public void setOfflineAt(String offlineAt) {
        this.offlineAt = offlineAt;
        // Null or "" gives false, and any other text gives true. A later setIsOffline call can
        // make the flag disagree with offlineAt.
        this.isOffline = !TextUtils.isEmpty(offlineAt);
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isFavorite() {
        // Only exactly 1 is favourite, so 0, 2 or -1 all read as not favourite.
        return isFavorite == 1;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }
}

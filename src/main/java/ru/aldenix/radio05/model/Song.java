package ru.aldenix.radio05.model;

import android.text.TextUtils;

/**
 * A song found by the music search, or the song on air: its artist, title and download link.
 */
public class Song {

    private String url;
    private String artist;
    private String title;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * "Artist - Title", or the title alone when there is no artist.
     */
    public String getFullName() {
        if (TextUtils.isEmpty(artist)) {
            return title;
        }
        return artist + " - " + title;
    }
}

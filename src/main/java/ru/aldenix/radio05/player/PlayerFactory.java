/*
 * Chooses a player implementation from the stored "player_type" preference: "exoplayer2" gives
 * ExoPlayer2, "default" gives DefaultPlayer, and any other value gives ExoPlayer.
 */
package ru.aldenix.radio05.player;

import android.content.Context;
import android.content.SharedPreferences;

import ru.aldenix.radio05.util.MainUtil;

/**
 * Фабрика плееров
 */
public class PlayerFactory {

    private static final String PLAYER_TYPE_DEFAULT = "default";
    private static final String PLAYER_TYPE_EXOPLAYER = "exoplayer";
    private static final String PLAYER_TYPE_EXOPLAYER2 = "exoplayer2";

    public static AbstractPlayer make(Context context) {
        SharedPreferences prefs = MainUtil.getShare(context);
        // A missing preference reads as "exoplayer" and falls through to the ExoPlayer default
        // below.
        String type = prefs.getString("player_type", PLAYER_TYPE_EXOPLAYER);

        if (PLAYER_TYPE_EXOPLAYER2.equals(type)) {
            return new ExoPlayer2(context);
        }
        if (PLAYER_TYPE_DEFAULT.equals(type)) {
            return new DefaultPlayer(context);
        }

        return new ExoPlayer(context);
    }
}

/*
 * Reads and writes player settings in the default SharedPreferences: a first-radio-play flag that
 * reads true until setFirstRadioPlay stores false, and a buffer length kept within a fixed range.
 */
package ru.aldenix.radio05.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtil {

    //первое воспроизведение радио
    private static final String FIRST_RADIO_PLAY = "first_radio_play";
    //минимальный буфер в секундах
    private static final String PLAYER_MIN_BUFFER_IN_SECONDS = "play_buffer_in_seconds";

    private static SharedPreferences getSharedPreferences(final Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    //минимальный буфер в секундах
    public static int getPlayerMinBufferSeconds(final Context c) {
        // Defaults to 3 seconds. A stored value outside 2 to 15 is clamped and written back, so 20
        // becomes 15 and 0 becomes 2, and later reads need no fix.
        int time = getSharedPreferences(c).getInt(PLAYER_MIN_BUFFER_IN_SECONDS, 3);
        if (time < 2 || time > 15) {
            time = (time < 2) ? 2 : 15;
            getSharedPreferences(c).edit().putInt(PLAYER_MIN_BUFFER_IN_SECONDS, time).apply();
        }
        return time;
    }

    public static boolean isFirstRadioPlay(final Context c) {
        return getSharedPreferences(c).getBoolean(FIRST_RADIO_PLAY, true);
    }

    public static void setFirstRadioPlay(final Context c) {
        getSharedPreferences(c).edit().putBoolean(FIRST_RADIO_PLAY, false).apply();
    }
}

/*
 * Static factories that call constructors added in Android 8.0 (API 26); each is annotated to
 * require that level, so callers must check the SDK version first, as PlayService does before
 * every call.
 */
package ru.aldenix.radio05.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ApiModelHelper {

    @RequiresApi(Build.VERSION_CODES.O)
    public static Notification.Builder createNotificationBuilder(Context c, String c_id) {
        return new Notification.Builder(c, c_id);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String c_id, CharSequence c_name, int importance) {
        return new NotificationChannel(c_id, c_name, importance);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}

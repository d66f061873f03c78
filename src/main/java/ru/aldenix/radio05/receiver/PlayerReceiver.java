package ru.aldenix.radio05.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.util.MainUtil;
import ru.aldenix.radio05.util.StationUtil;

/**
 * Ресивер для событий плеера
 */
public class PlayerReceiver extends BroadcastReceiver {

    /**
     * Static, so the flags survive between broadcasts even when each one gets a new receiver
     * instance.
     */
    private static boolean isHeadsetPaused = false,
                           isNetworkPaused = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Подключение гарнитуры
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Without the extra, state is -1 and neither branch runs.
            int state = intent.getIntExtra("state", -1);
            // An unplug sets the flag only when it pauses playback, and clears it otherwise, so
            // plugging back in resumes only that pause.
            if (state == 1 && isHeadsetPaused) { // Подключение гарнитуры
                if (RadioFragment.state != AbstractPlayer.State.STARTED) {
                    play(context);
                    isHeadsetPaused = false;
                }
            } else if (state == 0) { // Отключение гарнитуры
                isHeadsetPaused = RadioFragment.state == AbstractPlayer.State.STARTED;
                if (isHeadsetPaused) {
                    pause(context);
                }
            }
        }

        // Отключение наушников
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            if (RadioFragment.state == AbstractPlayer.State.STARTED) {
                pause(context);
            }
        }

        // Проверяем состояние сети
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Only a pause caused by losing the network sets isNetworkPaused, so only that pause
            // is resumed here.
            if (!MainUtil.isOnline(context) && RadioFragment.state == AbstractPlayer.State.STARTED) { // Соединения потеряно
                pause(context);
                isNetworkPaused = true;
            } else if (MainUtil.isOnline(context) && RadioFragment.state != AbstractPlayer.State.STARTED && isNetworkPaused) { // Соединение найдено
                play(context);
                isNetworkPaused = false;
            }
        }
    }

    private void play(Context context) {
        StationUtil.resumeRadio(context);
    }

    private void pause(Context context) {
        StationUtil.pauseRadio(context);
    }
}

/*
 * Runs as a foreground service that plays one radio station stream at a time and keeps its
 * notification, audio focus, Wi-Fi lock and song title in step with playback. Intents with a PLAY,
 * PAUSE, RECEIVER_SONG_INFO or CLOSE_SERVICE action arrive in onStartCommand. PLAY loads the
 * station from the database, picks a stream link by the quality preference and prepares the player
 * asynchronously, and the player's prepared callback then requests focus and starts playing. While
 * playing, a single-thread scheduler polls a web endpoint for the current song, and the result
 * updates the notification and goes to the UI by local broadcast. Other components learn of
 * changes through these broadcasts and the player state copied into RadioFragment.
 */
package ru.aldenix.radio05.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.db.AppDatabase;
import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.player.PlayerFactory;
import ru.aldenix.radio05.receiver.PlayerReceiver;
import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.PreferencesUtil;

public class PlayService extends LifecycleService implements AudioManager.OnAudioFocusChangeListener, AbstractPlayer.onPreparedListener, AbstractPlayer.onErrorListener, AbstractPlayer.onStateChangeListener {

    /**
     * Shared by every startForeground and notify call, so each new notification replaces the one
     * before.
     */
    private static final int NOTIFICATION_ID = 7;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifiLock;
    private AbstractPlayer mPlayer;
    /**
     * Station loaded by the last PLAY intent, null when none was found; the notification and the
     * song polling read it.
     */
    private Station station;
    private SharedPreferences preferences;
    /**
     * Read from preferences at creation and cleared after the first successful play, so the
     * first-play event is sent at most once per service instance.
     */
    private boolean isFirstRadioPlay;
    /**
     * Id of the station last prepared, 0 before any. A PLAY intent without a radio_id extra falls
     * back to it.
     */
    private long radio_id = 0;
    /**
     * Static, so the title survives across service instances; "---" means no known title.
     */
    private static String lastSong = "---";
    private final PlayerReceiver receiver = new PlayerReceiver();
    /**
     * Wall-clock start of the current play stretch in milliseconds, 0 when not playing;
     * logPlayDuration reads and clears it.
     */
    private long playStartTime = 0;
    private Runnable songChecker = null;
    /**
     * Non-null only while song polling is scheduled.
     */
    private ScheduledExecutorService worker = null;
    /**
     * Set when a focus loss pauses audio that was playing, so the next focus gain resumes it.
     */
    private boolean run_after_gain = false;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8.0 and later a service started in the foreground must call startForeground
        // quickly, so a placeholder notification is posted at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showSimpleNotification(getString(R.string.app_name), "---");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
            // Not reference counted, so one release undoes any number of acquires.
            wifiLock.setReferenceCounted(false);
        }
        registerPlayerReceiver();
        // The player must exist before any intent is handled; the rest of the service assumes
        // mPlayer is non-null.
        initPlayer();
        isFirstRadioPlay = PreferencesUtil.isFirstRadioPlay(getBaseContext());
    }

    /**
     * Posts a plain title-and-text notification and makes the service foreground with it; used at
     * creation and while a stream is loading, before the playback notification replaces it.
     */
    private void showSimpleNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannelId());
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * The matching unregisterReceiver is in onDestroy, so this is called only once, from onCreate.
     */
    private void registerPlayerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.AUDIO_BECOMING_NOISY");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(receiver, filter);
    }

    /**
     * Builds a fresh player and attaches this service as its prepared, error and state listener;
     * prepareRadioAt calls it again when the player has gone back to IDLE.
     */
    private void initPlayer() {
        mPlayer = PlayerFactory.make(getApplicationContext());
        mPlayer.init();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnStateChangeListener(this);
    }

    @Override
    public void onStateChanged(AbstractPlayer.State state) {
        RadioFragment.state = state;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A restart with a null intent, or an intent without an action, does nothing. Every path
        // returns START_NOT_STICKY, so the system does not recreate the service after killing it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        switch (intent.getAction()) {
            case PlayAction.PLAY:
                // Falls back to the current radio_id, so the notification's play action, which
                // carries no extra, restarts the same station; with no station played yet that is
                // 0.
                long radioId = intent.getLongExtra("radio_id", radio_id);
                prepareRadioAt(radioId);
                break;
            case PlayAction.PAUSE:
                pauseRadio(true);
                break;
            case PlayAction.RECEIVER_SONG_INFO:
                // The old scheduler is shut down before a new one is made, so two pollers never
                // run at once.
                stopGetCurrentSong();
                getCurrentSongTask();
                break;
            case PlayAction.CLOSE_SERVICE:
                stopSelf();
                break;
            default:
                return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Loads the station synchronously on the calling thread, then toggles the current station or
     * switches to another. Example: PLAY for the station already STARTED pauses it, PLAY for the
     * same station PAUSED resumes without reconnecting, and any other case resets the player and
     * prepares the new link.
     */
    private void prepareRadioAt(long radioId) {
        station = AppDatabase.getDatabase(getApplicationContext()).stationDao().getByIdSync(radioId);
        if (station == null) {
            // An unknown id tells the UI to show a paused error state and stops the whole service.
            sendBroadcast(PlayAction.PAUSE, getString(R.string.error, 1353487));
            stopSelf();
            return;
        }
        if (radio_id == station.getId()) {
            if (mPlayer.isState(AbstractPlayer.State.PAUSED)) {
                playRadio();
                return;
            }
            if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                pauseRadio(true);
                return;
            }
        }
        // An IDLE player is replaced and a STARTED one is stopped first so its play time is
        // logged; reset follows in both cases.
        if (mPlayer.isState(AbstractPlayer.State.IDLE)) {
            initPlayer();
        } else if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
            stopRadio();
        }
        try {
            mPlayer.reset();
            String link = getLink(station);
            mPlayer.setDataSource(Uri.parse(link));
            mPlayer.prepareAsync();
            // radio_id changes only after prepareAsync was accepted, so a failure above leaves the
            // previous id in place.
            radio_id = station.getId();
            showSimpleNotification(getString(R.string.loading), station.getName());
            sendBroadcast(PlayAction.RECEIVER_PREPARING, null);
            // Cleared so that a notification built before the next poll does not show the previous
            // station's song.
            lastSong = "---";
        } catch (Exception e) {
            AnalyticUtil.logException(e);
            sendBroadcast(PlayAction.PAUSE, getString(R.string.error, 21354321));
            stopSelf();
        }
    }

    /**
     * Picks a stream by the play_quality preference, keeping the default link when the chosen one
     * is empty. Example: "low" with no low link but a medium link gives the medium link, "high"
     * with no high link gives the default link rather than medium, and an unset preference gives
     * the default link.
     */
    private String getLink(Station station) {
        String link = station.getLink();
        String quality = PreferenceManager.getDefaultSharedPreferences(this).getString("play_quality", "");
        if ("high".equals(quality) && !TextUtils.isEmpty(station.getHighLink())) {
            link = station.getHighLink();
        } else if ("medium".equals(quality) && !TextUtils.isEmpty(station.getMediumLink())) {
            link = station.getMediumLink();
        } else if ("low".equals(quality)) {
            if (!TextUtils.isEmpty(station.getLowLink())) {
                link = station.getLowLink();
            } else if (!TextUtils.isEmpty(station.getMediumLink())) {
                link = station.getMediumLink();
            }
        }
        return link;
    }

    /**
     * Starts playback only when focus is granted outright. A delayed grant returns without playing
     * and without a broadcast, and a failed request reports an error to the UI.
     */
    private void playRadio() {
        int request = requestAudioFocus();
        if (request == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            sendBroadcast(PlayAction.PAUSE, getString(R.string.error_try_later));
            return;
        } else if (request != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        mPlayer.play();
        playStartTime = System.currentTimeMillis();
        // Built after play is requested; its buttons depend on whether the player already reports
        // STARTED, and startForeground replaces the loading notification.
        Notification notification = getOrUpdateNotification();
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
        wifiLockToggle(true);
        sendBroadcast(PlayAction.STARTED, null);
        // Begins song polling, which stops at once if the station gives no song info or the user
        // turned it off.
        getCurrentSongTask();

        if (isFirstRadioPlay) {
            isFirstRadioPlay = false;
            PreferencesUtil.setFirstRadioPlay(getBaseContext());
            AnalyticUtil.logFirstRadioPlay(getBaseContext(), station);
        }
    }

    /**
     * Requests lasting media focus with this service as listener, through AudioFocusRequest on
     * Android 8.0 and later and the older stream-based call below that. The result is one of
     * AudioManager's AUDIOFOCUS_REQUEST_ constants.
     */
    private int requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
            AudioFocusRequest focusRequest = ApiModelHelper.createAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(this).build();
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return result;
    }

    /**
     * Does nothing unless the player is playing. abandon is false for focus losses, so this
     * service stays the focus listener and receives the later gain that resumes play.
     */
    private void pauseRadio(boolean abandon) {
        if (mPlayer == null || !mPlayer.isPlaying()) {
            return;
        }
        mPlayer.pause();
        if (abandon) {
            audioManager.abandonAudioFocus(this);
        }
        // Rebuilds the notification so it shows the play action; the returned notification is not
        // needed here.
        getOrUpdateNotification();
        sendBroadcast(PlayAction.PAUSE, null);
        wifiLockToggle(false);
        stopGetCurrentSong();
        logPlayDuration();
    }

    /**
     * Stops without touching focus, notification or polling; it is called only just before a new
     * stream is prepared.
     */
    private void stopRadio() {
        mPlayer.stop();
        logPlayDuration();
    }

    /**
     * Logs listening time in whole seconds only when it is over 3. Example: a start at 10 000 ms
     * and a stop at 14 500 ms give 4 s, which is logged, while 3 s is not. Resetting playStartTime
     * makes a second call for the same stretch log nothing.
     */
    private void logPlayDuration() {
        long duration = (playStartTime == 0) ? 0 : (System.currentTimeMillis() - playStartTime) / 1000;
        if (duration > 3) {
            AnalyticUtil.logPlayDuration(getApplicationContext(), radio_id, duration);
        }
        playStartTime = 0;
    }

    @SuppressLint("NewApi")
    private synchronized Notification getOrUpdateNotification() {
        if (station == null) {
            return null;
        }
        int piFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (API 31) a PendingIntent must state its mutability explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            piFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            piFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Notification.Builder builder = null;
        NotificationCompat.Builder compatBuilder = null;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("radio_id", radio_id);
        // Opens the activity with the current station id; FLAG_UPDATE_CURRENT replaces the extra
        // of an existing pending intent with request code 99.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 99, notificationIntent, piFlag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = ApiModelHelper.createNotificationBuilder(this, getNotificationChannelId());
            builder
                    .setTicker(station.getName())
                    .setContentTitle(lastSong)
                    .setContentText(station.getName())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true).setOngoing(true);
        } else {
            compatBuilder = new NotificationCompat.Builder(this, getNotificationChannelId());
            compatBuilder
                    .setTicker(station.getName())
                    .setContentTitle(lastSong)
                    .setContentText(station.getName())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(null).setOngoing(true);
        }
        // Shows a pause action while STARTED and a play action otherwise; the play intent carries
        // no radio_id, so onStartCommand falls back to the current station.
        if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
            Intent pauseRadio = new Intent(this, PlayService.class);
            pauseRadio.setAction(PlayAction.PAUSE);
            PendingIntent piPauseRadio = PendingIntent.getService(getApplicationContext(), 2, pauseRadio, piFlag);
            if (builder != null) {
                builder = builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), piPauseRadio).setSmallIcon(android.R.drawable.ic_media_play);
            } else {
                compatBuilder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), piPauseRadio).setSmallIcon(android.R.drawable.ic_media_play);
            }
        } else {
            Intent playRadio = new Intent(this, PlayService.class);
            playRadio.setAction(PlayAction.PLAY);
            PendingIntent piPlayRadio = PendingIntent.getService(getApplicationContext(), 3, playRadio, piFlag);
            if (builder != null) {
                builder = builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play_short), piPlayRadio).setSmallIcon(android.R.drawable.ic_media_pause);
            } else {
                compatBuilder.addAction(android.R.drawable.ic_media_play, getString(R.string.play_short), piPlayRadio).setSmallIcon(android.R.drawable.ic_media_pause);
            }
        }
        Intent closeRadio = new Intent(this, PlayService.class);
        closeRadio.setAction(PlayAction.CLOSE_SERVICE);
        PendingIntent closePendingIntent = PendingIntent.getService(getApplicationContext(), 4, closeRadio, piFlag);
        if (builder != null) {
            builder = builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), closePendingIntent);
        } else {
            compatBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.close), closePendingIntent);
        }
        Notification notification;
        if (builder != null) {
            // Swiping the notification away sends the same close intent as the close button, which
            // stops the service.
            builder.setDeleteIntent(closePendingIntent);
            notification = builder.build();
        } else {
            compatBuilder.setDeleteIntent(closePendingIntent);
            notification = compatBuilder.build();
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    /**
     * On Android 8.0 and later returns the id of a low-importance channel with no sound, creating
     * the channel the first time. Otherwise, or without a NotificationManager, it returns the
     * empty string it starts with.
     */
    private String getNotificationChannelId() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "radio05.ru";
            String channelName = "Station Player";
            NotificationChannel chan = ApiModelHelper.createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setSound(null, null);
            if (notificationManager != null) {
                // Checked on each call, since this runs for every notification built.
                if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    notificationManager.createNotificationChannel(chan);
                }
                channelId = NOTIFICATION_CHANNEL_ID;
            }
        }
        return channelId;
    }

    @Override
    public void onPrepared(AbstractPlayer mp) {
        sendBroadcast(PlayAction.RECEIVER_PREPARED, null);
        playRadio();
    }

    @Override
    public void onError(AbstractPlayer mp) {
        sendBroadcast(PlayAction.PAUSE, getString(R.string.error_try_later));
        stopSelf();
    }

    /**
     * Runs on the poll thread. It parses the JSON reply, refreshes the notification with the new
     * title, then broadcasts it. The notification shows "---" when there is no title, but the
     * broadcast carries an empty name. Example: a reply of null or "{}" (under 6 characters) skips
     * parsing and sends "".
     */
    private void setCurrentSong(String json_data) {
        // A poll that finishes after the poll was stopped, or the service destroyed, posts nothing.
        if (worker == null) {
            return;
        }
        String lastSongDownloadLink = null;
        lastSong = "---";
        boolean validData = !TextUtils.isEmpty(json_data) && json_data.length() > 5;
        if (validData) {
            try {
                JSONObject json = new JSONObject(json_data);
                // A missing last_song_name throws here and leaves "---" from above. The download
                // link is optional and stays null when absent or JSON null.
                lastSong = json.getString("last_song_name");
                if (!json.isNull("last_song_download_link")) {
                    lastSongDownloadLink = json.getString("last_song_download_link");
                }
            } catch (Exception e) {
                AnalyticUtil.logException(e, "json data: " + json_data);
            }
        }
        getOrUpdateNotification();
        if (TextUtils.isEmpty(lastSong) || lastSong.equals("---")) {
            lastSong = "";
        }
        sendSongInfoBroadcast(lastSong, lastSongDownloadLink);
    }

    private void getCurrentSongTask() {
        // Polls only when getReturnSongInfo equals 1 and the song_info_enabled preference (default
        // true) is on; otherwise any running poll is stopped.
        if (station == null || station.getReturnSongInfo() != 1 || !preferences.getBoolean("song_info_enabled", true)) {
            stopGetCurrentSong();
            return;
        }
        if (worker == null) {
            // Single thread, so polls never overlap and their results reach setCurrentSong in
            // order.
            worker = Executors.newSingleThreadScheduledExecutor();
        }
        if (songChecker == null) {
            // Created once and reused by every later scheduler.
            songChecker = () -> {
                String data = getCurrentSong();
                setCurrentSong(data);
            };
        }
        int interval = preferences.getInt("song_info_get_interval", 15);
        // Интервал опроса ограничен диапазоном от 7 до 300 секунд.
        if (interval < 7) {
            interval = 7;
        } else if (interval > 300) {
            interval = 300;
        }
        // The first poll runs immediately, then every interval seconds; for example a stored 5
        // becomes 7 and 600 becomes 300.
        worker.scheduleAtFixedRate(songChecker, 0, interval, TimeUnit.SECONDS);
    }

    /**
     * shutdown cancels future runs but lets a poll already running finish; setting worker to null
     * is what makes setCurrentSong drop that late result.
     */
    private void stopGetCurrentSong() {
        if (worker == null) {
            return;
        }
        if (!worker.isShutdown()) {
            worker.shutdown();
        }
        worker = null;
    }

    /**
     * Runs on the poll thread. It returns "---" when nothing is playing, the reply lines joined
     * with carriage returns on success, or null on any failure. Both "---" and null fail the
     * length check in setCurrentSong.
     */
    private String getCurrentSong() {
        if (station == null || !mPlayer.isState(AbstractPlayer.State.STARTED)) {
            return "---";
        }
        InputStream is;
        HttpURLConnection conn = null;
        try {
            String url = "http://stations.example/api/station/" + station.getId() + "/air-info";
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            // 15-second limits on connecting and on each read keep one poll from stalling the
            // single poll thread for long.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.addRequestProperty("Referer", "stations.example");
            is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\r');
            }
            reader.close();
            return response.toString();
        } catch (Exception ignore) {
        } finally {
            // Also closes the stream when the request fails part way.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Local broadcasts stay inside this app; the link extra may be null.
     */
    private void sendSongInfoBroadcast(String songName, String lastSongDownloadLink) {
        Intent intent = new Intent(PlayAction.RECEIVER_SONG_INFO);
        intent.putExtra("song_name", songName);
        intent.putExtra("song_download_link", lastSongDownloadLink);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * msg is null for plain state changes and holds a localized error text on failure.
     */
    private void sendBroadcast(String action, String msg) {
        Intent intent = new Intent(action);
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focus) {
        switch (focus) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes once, only after a loss that paused playback; a duck only lowered the volume.
                if (run_after_gain) {
                    run_after_gain = false;
                    playRadio();
                }
                if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                    mPlayer.setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mPlayer.isState(AbstractPlayer.State.STARTED)) {
                    mPlayer.setVolume(0.5f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Recorded before pausing, since pauseRadio changes the player state.
                run_after_gain = mPlayer.isState(AbstractPlayer.State.STARTED);
                pauseRadio(false);
                break;
            default:
                break;
        }
    }

    /**
     * Acquires or releases the Wi-Fi lock only when its held state differs from the one wanted.
     * Any exception from the lock is swallowed, so playback control goes on.
     */
    private void wifiLockToggle(boolean lock) {
        if (wifiLock == null) {
            return;
        }
        try {
            if (lock && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            if (!lock && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        logPlayDuration();
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();
        sendBroadcast(PlayAction.PAUSE, null);
        audioManager.abandonAudioFocus(this);
        wifiLockToggle(false);
        wifiLock = null;
        unregisterReceiver(receiver);
        stopGetCurrentSong();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Intent action strings shared by the service and its callers. CLOSE_SERVICE and STARTED are
     * private, so only code in this file can name them.
     */
    final static public class PlayAction {
        public static final String PLAY = "ru.aldenix.radio05.PLAY";
        public static final String PAUSE = "ru.aldenix.radio05.PAUSE";
        public static final String RECEIVER_SONG_INFO = "ru.aldenix.radio05.RECEIVER_SONG_INFO";
        public static final String RECEIVER_PREPARING = "ru.aldenix.radio05.RECEIVER_PREPARING";
        public static final String RECEIVER_PREPARED = "ru.aldenix.radio05.RECEIVER_PREPARED";
        private static final String CLOSE_SERVICE = "ru.aldenix.radio05.CLOSE_SERVICE";
        private static final String STARTED = "ru.aldenix.radio05.STARTED";
    }
}

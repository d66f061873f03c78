/*
 * Plays audio through Android's MediaPlayer. init must run first, because every other method uses
 * the MediaPlayer it creates. Each listener setter registers this object with MediaPlayer and
 * stores the caller's listener, and the MediaPlayer callbacks are passed on to those listeners.
 * The recorded state moves through INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED and
 * IDLE.
 */
package ru.aldenix.radio05.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;

class DefaultPlayer extends AbstractPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer player;
    private onPreparedListener onPreparedListener;
    private onErrorListener onErrorListener;

    private onEndedListener onEndedListener;

    DefaultPlayer(Context context) {
        super(context);
    }

    @Override
    public void init() {
        player = new MediaPlayer();
        AudioAttributes aa = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        player.setAudioAttributes(aa);
        // A partial wake lock keeps the CPU running during playback with the screen off; Android
        // requires the WAKE_LOCK permission for this.
        player.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
        setState(State.INITIALIZED);
    }

    @Override
    public void setDataSource(Uri uri) throws IOException {
        player.setDataSource(getContext(), uri);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
        // Returns at once; onPrepared reports PREPARED later.
        setState(State.PREPARING);
    }

    @Override
    public void setOnPreparedListener(onPreparedListener listener) {
        // MediaPlayer calls this object, which passes the event on to the stored listener.
        player.setOnPreparedListener(this);
        this.onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(onErrorListener listener) {
        player.setOnErrorListener(this);
        this.onErrorListener = listener;
    }

    @Override
    public void setOnEndedListener(onEndedListener listener) {
        player.setOnCompletionListener(this);
        this.onEndedListener = listener;
    }

    @Override
    public void setVolume(float gain) {
        player.setVolume(gain, gain);
    }

    @Override
    public void play() {
        // MediaPlayer cannot start from the stopped state until it is prepared again.
        if (isState(State.STOPPED)) {
            try {
                player.prepare();
            } catch (IOException e) {
                // When preparing fails, an error is reported and playback does not start.
                if (onErrorListener != null) onErrorListener.onError(this);
                return;
            }
        }
        player.start();
        setState(State.STARTED);
    }

    @Override
    public boolean isPlaying() {
        // Queries MediaPlayer directly, so the toggles follow the engine and not the recorded
        // state.
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        try {
            // Rewinds before stopping; a seek that fails in the current state is ignored.
            player.seekTo(0);
        } catch (Exception ignored) {
        }
        player.stop();
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        // Puts MediaPlayer back to idle, so a new data source must be set, but the recorded state
        // is left as it was.
        player.reset();
    }


    @Override
    public void release() {
        if (player != null) {
            // Once nulled, any further call except release fails, and the recorded state becomes
            // IDLE.
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        setState(State.IDLE);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.PREPARED);
        if (onPreparedListener != null) onPreparedListener.onPrepared(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (onErrorListener != null) onErrorListener.onError(this);
        // Returning false makes MediaPlayer call the completion callback next, so the ended
        // listener also fires after an error.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer p) {
        onEndedListener.onEnded(this);
    }
}

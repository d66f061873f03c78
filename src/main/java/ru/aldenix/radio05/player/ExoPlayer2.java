/*
 * Plays a radio stream or local file through the Media3 ExoPlayer engine behind the AbstractPlayer
 * interface. init must run first, since it builds the engine every other method uses; the usual
 * order after that is the listener setters, setDataSource, prepareAsync and play. This object
 * registers itself as the engine's Player.Listener, and onPlaybackStateChanged and onPlayerError
 * turn engine events into the onPrepared, onEnded and onError callbacks. Each command also records
 * the matching lifecycle state through setState.
 */
package ru.aldenix.radio05.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;

import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.PreferencesUtil;

/**
 * Проигрыватель радио ExoPlayer 2
 */
class ExoPlayer2 extends AbstractPlayer implements Player.Listener {

    private androidx.media3.exoplayer.ExoPlayer player;
    private onPreparedListener onPreparedListener;
    private onErrorListener onErrorListener;
    private onEndedListener onEndedListener;

    ExoPlayer2(Context context) {
        super(context);
    }

    @Override
    public void init() {
        int seconds = PreferencesUtil.getPlayerMinBufferSeconds(getContext());
        // Buffer sizes scale with the preferred seconds value: 3x for the minimum buffer, 5x for
        // the maximum, and 1x both to start playback and to resume after a stall, all in
        // milliseconds. With 2 seconds that gives 6000, 10000, 2000 and 2000 ms.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                seconds * 3000, seconds * 5000, seconds * 1000, seconds * 1000
        ).build();

        player = new androidx.media3.exoplayer.ExoPlayer.Builder(getContext())
                .setLoadControl(loadControl)
                .build();
        setState(State.INITIALIZED);
    }

    @Override
    public void setDataSource(Uri uri) {
        BaseDataSource dataSource;
        // A local file is opened once up front so that an unreadable file reports an error at
        // once. Any other scheme is read over HTTP with a fixed user agent.
        if ("file".equals(uri.getScheme())) {
            dataSource = new FileDataSource();
            try {
                dataSource.open(new DataSpec(uri));
                // Opened only to check the file; the player opens it again itself.
                dataSource.close();
            } catch (IOException e) {
                AnalyticUtil.logException(e);
                if (onErrorListener != null) {
                    onErrorListener.onError(this);
                }
                // On failure no media source is set on the engine. The error listener hears of it
                // only if it was registered before this call.
                return;
            }
        } else {
            dataSource = new DefaultHttpDataSource.Factory().setUserAgent("Radio05Ru").createDataSource();
        }

        final BaseDataSource finalDataSource = dataSource;
        // The factory hands the engine this same data source instance on every request.
        DataSource.Factory dataSourceFactory = () -> finalDataSource;

        MediaItem mediaItem = MediaItem.fromUri(uri);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        player.setMediaSource(mediaSource);
    }

    @Override
    public void prepareAsync() {
        player.prepare();
        // Play-when-ready is cleared so the engine only buffers. Reaching STATE_READY then fires
        // onPrepared, and the caller decides when to call play.
        player.setPlayWhenReady(false);
        setState(State.PREPARING);
    }

    @Override
    public void setOnPreparedListener(onPreparedListener listener) {
        // Removing this object before adding it keeps it registered only once, however many
        // listener setters are called. Each setter needs init to have run, because player must
        // exist.
        player.removeListener(this);
        player.addListener(this);
        onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(onErrorListener listener) {
        player.removeListener(this);
        player.addListener(this);
        onErrorListener = listener;
    }

    @Override
    public void setOnEndedListener(onEndedListener listener) {
        player.removeListener(this);
        player.addListener(this);
        onEndedListener = listener;
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public void play() {
        // stop() leaves the engine idle, so it is prepared again before it can play.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        player.play();
        setState(State.STARTED);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        player.stop();
        player.seekTo(0);
        setState(State.STOPPED);
    }

    @Override
    public void reset() {}

    @Override
    public void release() {
        // The null check makes a second release harmless. After release, init must run again
        // before any other call.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_READY is reached after the first buffering and again after each stall recovers, so
        // onPrepared can fire more than once for one stream.
        if (playbackState == Player.STATE_READY) {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        } else if (playbackState == Player.STATE_ENDED) {
            if (onEndedListener != null) {
                onEndedListener.onEnded(this);
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (onErrorListener != null) {
            onErrorListener.onError(this);
        }
    }
}

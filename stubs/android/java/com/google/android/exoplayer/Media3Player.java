/*
 * Stand-in for the ExoPlayer 1.x API: the player behind ExoPlayer.Factory, a media3 ExoPlayer with
 * the 1.x states and listener calls mapped onto it.
 */
package com.google.android.exoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

final class Media3Player implements ExoPlayer, Player.Listener {

    private final androidx.media3.exoplayer.ExoPlayer player;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    Media3Player(int minBufferMs, int minRebufferMs) {
        int minBuffer = Math.max(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, Math.max(minBufferMs, minRebufferMs));
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBuffer, Math.max(minBuffer, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS),
                        minBufferMs, minRebufferMs)
                .build();
        player = new androidx.media3.exoplayer.ExoPlayer.Builder(applicationContext())
                .setLoadControl(loadControl)
                .build();
        player.addListener(this);
    }

    /** The 1.x factory takes no context; the process's application is the one media3 needs. */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepare(MediaCodecAudioTrackRenderer renderer) {
        com.google.android.exoplayer.extractor.ExtractorSampleSource source = renderer.getSampleSource();
        player.setMediaSource(new ProgressiveMediaSource.Factory(source.getDataSource().media3Factory())
                .createMediaSource(MediaItem.fromUri(source.getUri())));
        player.prepare();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public int getPlaybackState() {
        // This stub never reports STATE_PREPARING, which ExoPlayer 1.x reports while preparing;
        // media3's idle state falls through to STATE_IDLE.
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return STATE_BUFFERING;
            case Player.STATE_READY:
                return STATE_READY;
            case Player.STATE_ENDED:
                return STATE_ENDED;
            default:
                return STATE_IDLE;
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendMessage(MediaCodecAudioTrackRenderer target, int messageType, Object message) {
        // Only the volume message has an effect here, whereas in ExoPlayer 1.x each message is
        // handed to the target renderer's handleMessage, whatever its type.
        if (messageType == MediaCodecAudioTrackRenderer.MSG_SET_VOLUME) {
            player.setVolume((Float) message);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(player.getPlayWhenReady(), getPlaybackState());
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyCommitted();
            listener.onPlayerStateChanged(playWhenReady, getPlaybackState());
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        for (Listener listener : listeners) {
            listener.onPlayerError(new ExoPlaybackException(error));
        }
    }
}

/*
 * Plays audio through the com.google.android.exoplayer engine with one audio renderer. The calls
 * must come in order: init builds the engine, setDataSource builds the sample source and renderer,
 * and prepareAsync prepares with playWhenReady false. onPlayerStateChanged then turns READY into
 * PREPARED and onPrepared, or confirms STARTED after play, and turns ENDED into onEnded. The three
 * listener setters register this same object with the engine, while the engine's own callbacks
 * arrive through the Listener interface.
 */
package ru.aldenix.radio05.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.PreferencesUtil;

class ExoPlayer extends AbstractPlayer implements com.google.android.exoplayer.ExoPlayer.Listener {

    /**
     * Segments of 64 KiB; 256 of them give a 16 MiB buffer for the sample source.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private com.google.android.exoplayer.ExoPlayer player;
    private MediaCodecAudioTrackRenderer audioTrackRenderer;
    private onPreparedListener onPreparedListener;
    private onErrorListener onErrorListener;
    private onEndedListener onEndedListener;

    ExoPlayer(Context context) {
        super(context);
    }

    @Override
    public void init() {
        int bufSeconds = PreferencesUtil.getPlayerMinBufferSeconds(getContext());
        // One renderer, with buffer thresholds from preferences; for example, 5 seconds gives 5000
        // ms to start and 10000 ms to restart after a stall.
        player = com.google.android.exoplayer.ExoPlayer.Factory.newInstance(1, bufSeconds * 1000, bufSeconds * 2 * 1000);
        setState(State.INITIALIZED);
    }

    @Override
    public void setDataSource(Uri uri) {
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        DataSource dataSource;
        // A file is opened here; an open failure is logged and reported, but the sample source is
        // still built.
        if ("file".equals(uri.getScheme())) {
            dataSource = new FileDataSource();
            try {
                dataSource.open(new DataSpec(uri));
            } catch (IOException e) {
                AnalyticUtil.logException(e);
                if (onErrorListener != null) onErrorListener.onError(this);
            }
        } else {
            // Any other scheme is read over HTTP with a user agent built from the context.
            dataSource = new DefaultHttpDataSource(Util.getUserAgent(
                    this.getContext(),
                    "Radio05Ru"),
                    null);
        }

        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                uri,
                dataSource,
                allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE,
                6,
                new Extractor[]{});
        // play, prepareAsync and setVolume all use this renderer, so setDataSource must run before
        // them.
        audioTrackRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
    }

    @Override
    public void prepareAsync() {
        player.prepare(audioTrackRenderer);
        // With playWhenReady false, READY in PREPARING is reported as prepared and does not start
        // playback.
        player.setPlayWhenReady(false);
        setState(State.PREPARING);
    }

    @Override
    public void setOnPreparedListener(
            onPreparedListener listener) {
        // Removing before adding keeps a single registration when more than one setter is called.
        player.removeListener(this);
        player.addListener(this);
        onPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(onErrorListener listener) {
        onErrorListener = listener;
        player.removeListener(this);
        player.addListener(this);
    }

    @Override
    public void setOnEndedListener(onEndedListener listener) {
        player.removeListener(this);
        player.addListener(this);
        onEndedListener = listener;
    }

    @Override
    public void setVolume(float gain) {
        player.sendMessage(audioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, gain);
    }

    @Override
    public void play() {
        // pause() and stop() leave the engine idle, so it is prepared again before it can play.
        if (player.getPlaybackState() == com.google.android.exoplayer.ExoPlayer.STATE_IDLE) {
            player.prepare(audioTrackRenderer);
        }
        player.setPlayWhenReady(true);
        setState(State.STARTED);
    }

    @Override
    public boolean isPlaying() {
        // READY counts as playing only once play() was called; a prepared player is READY too.
        return state == State.STARTED && player.getPlaybackState() == com.google.android.exoplayer.ExoPlayer.STATE_READY;
    }

    @Override
    public void pause() {
        // The engine is stopped, so it is idle and play must prepare it again.
        player.setPlayWhenReady(false);
        player.stop();
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        player.stop();
        // Stops, then rewinds to the start.
        player.seekTo(0);
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        // not implemented
    }

    @Override
    public void release() {
        // The recorded state is not changed here; a released engine is not reused, and the
        // fragment builds a new one.
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Reported each time the engine enters ENDED.
        if (playbackState == com.google.android.exoplayer.ExoPlayer.STATE_ENDED) {
            if (onEndedListener != null) onEndedListener.onEnded(this);
        }
        if (playbackState == com.google.android.exoplayer.ExoPlayer.STATE_READY) {
            if (state == State.PREPARING && !playWhenReady) {
                setState(State.PREPARED);
                if (onPreparedListener != null) onPreparedListener.onPrepared(this);
            } else if (state == State.STARTED && playWhenReady) {
                setState(State.STARTED);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Playback errors reach only the error listener; the recorded state is left as it was.
        if (onErrorListener != null) onErrorListener.onError(this);
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        //not implemented
    }
}

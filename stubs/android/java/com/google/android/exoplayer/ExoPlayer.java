/*
 * Stand-in for the ExoPlayer 1.x API (com.google.android.exoplayer), which Maven Central does not
 * serve: only the members the app calls, handing the playback on to androidx.media3's ExoPlayer.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        /**
         * Playback starts once minBufferMs are buffered, and again after a stall once minRebufferMs
         * are; this player plays one audio renderer whatever rendererCount says.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new Media3Player(minBufferMs, minRebufferMs);
        }
    }

    void prepare(MediaCodecAudioTrackRenderer renderer);

    void setPlayWhenReady(boolean playWhenReady);

    int getPlaybackState();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void sendMessage(MediaCodecAudioTrackRenderer target, int messageType, Object message);

    void seekTo(long positionMs);

    void stop();

    void release();
}

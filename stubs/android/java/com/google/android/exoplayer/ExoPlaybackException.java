/*
 * Stand-in for the ExoPlayer 1.x API: a playback error, wrapping media3's.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}

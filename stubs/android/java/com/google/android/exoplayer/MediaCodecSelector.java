/*
 * Stand-in for the ExoPlayer 1.x API: media3 picks the decoder itself, so the selector holds nothing.
 */
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}

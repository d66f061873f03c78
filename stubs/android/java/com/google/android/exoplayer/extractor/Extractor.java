/*
 * Stand-in for the ExoPlayer 1.x API: media3 sniffs the container itself, so no extractor is given.
 */
package com.google.android.exoplayer.extractor;

public interface Extractor {
}

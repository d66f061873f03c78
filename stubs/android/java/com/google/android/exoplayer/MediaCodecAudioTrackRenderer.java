/*
 * Stand-in for the ExoPlayer 1.x API: the audio renderer, which here only carries its sample source
 * to the media3 player.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    private final ExtractorSampleSource sampleSource;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource sampleSource, MediaCodecSelector mediaCodecSelector) {
        this.sampleSource = sampleSource;
    }

    ExtractorSampleSource getSampleSource() {
        return sampleSource;
    }
}

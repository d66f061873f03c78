package ru.aldenix.radio05;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host set-up: a device's audio output plays its frames in real time, while Robolectric's takes
 * every frame at once, so a player would always run dry. Here the playback head follows the clock
 * while the track plays, and never passes what was written.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playingSinceMs = -1;
    private long playedMs;

    @Implementation
    @Override
    protected void play() {
        super.play();
        playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        playedMs = playedMs();
        playingSinceMs = -1;
        reflector(AudioTrackReflector.class, track).pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
        playingSinceMs = playingSinceMs < 0 ? -1 : SystemClock.uptimeMillis();
    }

    private long playedMs() {
        return playedMs + (playingSinceMs < 0 ? 0 : SystemClock.uptimeMillis() - playingSinceMs);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
    }

    @ForType(AudioTrack.class)
    interface AudioTrackReflector {
        @Direct
        void pause();
    }
}

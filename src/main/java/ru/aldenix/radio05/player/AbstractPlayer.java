/*
 * Base for the audio engines: it keeps the context, one recorded State and one state-change
 * listener, and it declares the operations each engine implements. Each state change goes through
 * setState, which records it and reports it to the listener at once, on the caller's thread. The
 * toggles decide through isPlaying, which engines may override. The constructor sets IDLE before
 * any listener can be registered, so that first state is never reported.
 */
package ru.aldenix.radio05.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.Releasable;

import java.io.IOException;

public abstract class AbstractPlayer implements Releasable {

    private Context context;
    private onStateChangeListener listener;

    public enum State {
        IDLE, NOT_IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED
    }

    /**
     * Package-private so the engines in this package can read it directly.
     */
    State state;

    AbstractPlayer(Context context) {
        this.context = context;
        setState(State.IDLE);
    }

    public boolean isState(State state) {
        return getState() == state;
    }

    /**
     * Called for every transition, including the same state again, and the listener hears each
     * one.
     */
    void setState(State state) {
        this.state = state;
        if (listener != null)
            listener.onStateChanged(state);
    }


    public abstract void init();

    public abstract void prepareAsync();

    public abstract void setDataSource(Uri uri) throws IOException;

    public abstract void setOnPreparedListener(onPreparedListener listener);

    public abstract void setOnErrorListener(onErrorListener listener);

    public abstract void setOnEndedListener(onEndedListener listener);

    public void setOnStateChangeListener(onStateChangeListener listener) {
        this.listener = listener;
    }

    public abstract void setVolume(float gain);

    /**
     * The default compares only the recorded state; an engine that overrides it changes how both
     * toggles decide.
     */
    public boolean isPlaying() {
        return getState() == State.STARTED;
    }

    public abstract void pause();

    public abstract void play();

    public abstract void stop();

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Unlike togglePlayPause, this stops, and each engine rewinds on stop.
     */
    public void togglePlayStop() {
        if (isPlaying()) {
            stop();
        } else {
            play();
        }
    }

    public abstract void reset();

    Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public State getState() {
        return state;
    }

    public interface onPreparedListener {
        void onPrepared(AbstractPlayer p);
    }

    public interface onErrorListener {
        void onError(AbstractPlayer p);
    }

    public interface onEndedListener {
        void onEnded(AbstractPlayer p);
    }

    public interface onStateChangeListener {
        void onStateChanged(State state);
    }
}

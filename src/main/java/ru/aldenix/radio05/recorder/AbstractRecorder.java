/*
 * Defines the recorder lifecycle that DefaultRecorder and StreamRecorder implement: init,
 * setDataSource, setDataDestination, prepare, start, stop and reset, plus release through
 * Releasable. The base class keeps the context and a lifecycle state, which subclasses advance
 * through setState.
 */
package ru.aldenix.radio05.recorder;

import android.content.Context;

import com.google.android.gms.common.api.Releasable;

import java.io.IOException;

/**
 * Интерфейс записывателя
 */
public abstract class AbstractRecorder implements Releasable {

    /**
     * Only IDLE, INITIALIZED, PREPARING, RECORDING and STOPPED are set by the two recorders.
     */
    public enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        RECORDING,
        STOPPED
    }

    interface OnErrorListener {
        void onError(AbstractRecorder recorder);
    }

    interface OnInfoListener {
        void onInfo(AbstractRecorder recorder);
    }

    private Context context;
    /**
     * The state is static, so all recorder instances share one value. Constructing any recorder
     * resets it to IDLE, and getState reports whatever state was set last by any recorder.
     */
    static State state;
    protected String filePath;

    AbstractRecorder(Context context) {
        this.context = context;
        state = State.IDLE;
    }

    public abstract void init();

    public abstract void setDataSource(String dataSource);

    public abstract void setDataDestination(String dirPath, String filename) throws IOException;

    public abstract void prepare() throws IOException;

    public abstract void start();

    public abstract boolean isRecording();

    public abstract void stop();

    public abstract void reset();

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public State getState() {
        return state;
    }

    void setState(State state) {
        AbstractRecorder.state = state;
    }
}

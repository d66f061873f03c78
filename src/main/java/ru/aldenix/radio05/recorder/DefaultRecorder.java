/*
 * Records microphone audio with MediaRecorder into a file, AAC-encoded in an MPEG-4 container.
 * Calls go init, setDataDestination, prepare, start, stop. init creates the MediaRecorder that
 * every other method uses. The listener setters forward MediaRecorder info and error events to
 * this recorder's own listeners without their codes.
 */
package ru.aldenix.radio05.recorder;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Стандартный записыватель радио на базе MediaRecorder
 */
public class DefaultRecorder extends AbstractRecorder implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private MediaRecorder mediaRecorder;

    public DefaultRecorder(Context context) {
        super(context);
    }

    @Override
    public void init() {
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs the audio source set before the output format, and the format before
        // the encoder, so this order is required.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Encodes at 128 kbit/s with 44.1 kHz sampling.
        mediaRecorder.setAudioEncodingBitRate(128000);
        mediaRecorder.setAudioSamplingRate(44100);
    }

    /**
     * The microphone is the only source, so a stream address is ignored.
     */
    @Override
    public void setDataSource(String dataSource) {}

    @Override
    public void setDataDestination(String dirPath, String filename) throws IOException {
        File dir = new File(dirPath);
        // A missing directory is created together with its parents. If that fails, an IOException
        // without a message is thrown and no output file is set. For dirPath "/rec" and filename
        // "a", the output file is "/rec/a.aac".
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                throw new IOException();
            }
        }

        filePath = dirPath + File.separator + filename + ".aac";
        mediaRecorder.setOutputFile(filePath);
    }

    @Override
    public void prepare() throws IOException {
        try {
            mediaRecorder.prepare();
            // On IOException the state stays as it was and the caller gets the exception, so it
            // does not start an unprepared recorder.
            setState(State.PREPARING);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void start() {
        mediaRecorder.start();
        setState(State.RECORDING);
    }

    @Override
    public boolean isRecording() {
        // This reads the shared static state, so it reflects the last state set by any recorder,
        // not only by this one.
        return getState() == State.RECORDING;
    }

    @Override
    public void stop() {
        mediaRecorder.stop();
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        mediaRecorder.reset();
    }

    public void setOnInfoListener(OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
        mediaRecorder.setOnInfoListener(this);
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        mediaRecorder.setOnErrorListener(this);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(this);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (onErrorListener != null) {
            onErrorListener.onError(this);
        }
    }

    @Override
    public void release() {
        mediaRecorder.release();
    }
}

/*
 * Records an internet radio stream by copying the raw HTTP response body to a file on an AsyncTask
 * background thread. init creates the task, setDataSource and setDataDestination give it the
 * address and a path without extension, and start runs it. stop asks the task to end after the
 * current read. When the task ends, taskCompleted receives the saved path or null and stores it in
 * filePath. An AsyncTask runs only once, so reset creates a fresh task for the next recording.
 */
package ru.aldenix.radio05.recorder;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.aldenix.radio05.OnTaskCompleted;

/**
 * Записыватель аудио потоков
 */
public class StreamRecorder extends AbstractRecorder implements OnTaskCompleted {

    private static class StreamDownloadTask extends AsyncTask<Void, Void, String> {

        /**
         * The link and the base path without extension must be set before execute. doInBackground
         * reads them on the worker thread.
         */
        String link, filepath;
        private final OnTaskCompleted onTaskCompleted;

        StreamDownloadTask(OnTaskCompleted onTaskCompleted) {
            super();
            this.onTaskCompleted = onTaskCompleted;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            if (link != null) {
                try {
                    URL url = new URL(link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.connect();

                    String contentType = connection.getContentType();
                    // A missing or empty content type is let through. Only a type that is present
                    // and does not start with "audio" aborts, with a null result.
                    if (!TextUtils.isEmpty(contentType)) {
                        if (!contentType.startsWith("audio")) {
                            connection.disconnect();
                            return result;
                        }
                    }

                    // The extension follows the content type: "audio/ogg" gives .ogg, and
                    // "audio/wav" or "audio/x-wav" give .wav. Anything else, such as "audio/aac"
                    // or no type at all, gives .mp3. For an ogg stream, a base path "/rec/news"
                    // becomes "/rec/news.ogg".
                    String ext = "mp3";
                    if ("audio/ogg".equals(contentType)) {
                        ext = "ogg";
                    } else if ("audio/wav".equals(contentType) || "audio/x-wav".equals(contentType)) {
                        ext = "wav";
                    }

                    String filepath = this.filepath + "."+ext;

                    File stream = new File(filepath);
                    // Both streams and the connection are closed even when the copy fails.
                    try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                         FileOutputStream fout = new FileOutputStream(stream)) {
                        final byte data[] = new byte[1024];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            // Cancellation is checked after each read of up to 1024 bytes. Because
                            // stop calls cancel(false), the copy ends only once the next read
                            // returns. The loop then exits normally, so result still receives the
                            // path.
                            if (isCancelled()) {
                                break;
                            }
                            fout.write(data, 0, count);
                        }
                    } finally {
                        connection.disconnect();
                    }

                    result = filepath;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed recording reports no path: result is still null here.
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String filepath) {
            super.onPostExecute(filepath);
            // AsyncTask skips this callback for a cancelled task; onCancelled reports it then.
            onTaskCompleted.taskCompleted(filepath, StreamRecorder.class.getName());
        }

        @Override
        protected void onCancelled(String filepath) {
            // A stopped recording reports the file it saved, with its extension.
            onTaskCompleted.taskCompleted(filepath, StreamRecorder.class.getName());
        }

        void setLink(String link) {
            this.link = link;
        }

        void setFilepath(String filepath) {
            this.filepath = filepath;
        }
    }

    private StreamDownloadTask task;

    public StreamRecorder(Context context) {
        super(context);
    }

    @Override
    public void init() {
        task = new StreamDownloadTask(this);
        setState(State.INITIALIZED);
    }

    @Override
    public void setDataSource(String dataSource) {
        task.setLink(dataSource);
    }

    @Override
    public void setDataDestination(String dirPath, String filename) throws IOException {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                throw new IOException();
            }
        }

        filePath = dirPath + File.separator + filename;
        task.setFilepath(filePath);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void start() {
        // AsyncTask execute throws if this task has already run, so a second start needs reset or
        // init first.
        task.execute();
        setState(State.RECORDING);
    }

    @Override
    public boolean isRecording() {
        return getState() == State.RECORDING;
    }

    @Override
    public void stop() {
        // cancel(false) does not interrupt the worker thread. It lets the read loop notice
        // isCancelled and stop, after which onCancelled reports the saved file.
        task.cancel(false);
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        // An unfinished task is cancelled with interruption allowed before it is replaced by a new
        // one.
        if (task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        task = new StreamDownloadTask(this);
    }

    @Override
    public void release() {
        // After release the task is null, so init must run again before any other recorder call.
        task.cancel(true);
        task = null;
        setState(State.IDLE);
    }

    @Override
    public void taskCompleted(String result, String caller) {
        // The result can be null when no link was set, the response was not audio or the
        // recording failed.
        filePath = result;
    }
}

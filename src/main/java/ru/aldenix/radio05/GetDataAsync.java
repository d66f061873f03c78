/*
 * Fetches one URL on a background thread and hands the UTF-8 body, or null on any failure, to the
 * listener with the caller's code. A progress dialog opens in onPreExecute only when showLoading
 * is set and the listener is a Fragment whose activity is still running. onPostExecute and
 * onCancelled both close it through hideLoading, so a cancelled task closes the dialog without
 * calling the listener.
 */
package ru.aldenix.radio05;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET of the URL given to execute. The body goes to taskCompleted with the caller's code, or
 * null on any failure. With showLoading, a loading dialog shows while the request runs.
 */
public class GetDataAsync extends AsyncTask<String, Void, String> {

    private final OnTaskCompleted listener;
    private final String code;
    /**
     * Read only in onPreExecute, so setShowLoading takes effect only if called before execute.
     */
    private boolean showLoading;
    private ProgressDialog dialog;

    public GetDataAsync(OnTaskCompleted listener, String code, boolean showLoading) {
        this.listener = listener;
        this.code = code;
        this.showLoading = showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = listener instanceof Fragment ? ((Fragment) listener).getActivity() : null;
        if (showLoading && activity != null && !activity.isFinishing()) {
            dialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading));
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only urls[0] is used. A bad URL, a timeout or any other exception lands in the catch
            // below and becomes null.
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200, for example a redirect or a 404, gives null rather than a
            // body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The body is decoded only after every chunk is in, so a UTF-8 character split
                // across two 4096-byte reads stays whole.
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        hideLoading();
        listener.taskCompleted(result, code);
    }

    @Override
    protected void onCancelled() {
        hideLoading();
    }

    private void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}

/*
 * Searches songs for the query passed through newInstance, lists them, plays a tapped row through
 * an AbstractPlayer and downloads a song once storage permission is granted. onStart runs a
 * GetDataAsync search whenever the list is empty and creates the player. The response comes back
 * through taskCompleted to showSearchResult, which fills songsList in place for the adapter. A tap
 * goes through onItemClick and itemAtPositionSelected to play, which shows a progress dialog until
 * onPrepared starts the song. onEnded moves on to the next row, and onStop releases the player and
 * cancels the search.
 */
package ru.aldenix.radio05.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldenix.radio05.GetDataAsync;
import ru.aldenix.radio05.OnTaskCompleted;
import ru.aldenix.radio05.R;
import ru.aldenix.radio05.adapter.SongsAdapter;
import ru.aldenix.radio05.model.Song;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.player.PlayerFactory;
import ru.aldenix.radio05.util.AdsUtil;
import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.MainUtil;
import ru.aldenix.radio05.util.PermissionUtil;

public class SongFragment extends Fragment implements OnTaskCompleted, AbstractPlayer.onPreparedListener, AbstractPlayer.onStateChangeListener, SongsAdapter.ClickListener, AbstractPlayer.onEndedListener {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String QUERY_PARAM = "query";
    /**
     * Matched in onRequestPermissionsResult to find the storage request started from a download
     * tap.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    public static final String TAG = "SongFragment";
    private ListView songs_lv;
    private GetDataAsync task;
    private ProgressDialog pdialog;
    private SongsAdapter songsAdapter;
    private String query;

    private Context context;
    /**
     * The adapter holds this same list object, so showSearchResult must clear and fill it in place
     * rather than replace it.
     */
    private ArrayList<Song> songsList = new ArrayList<>();
    /**
     * Kept from the download tap until the permission result arrives, and cleared only after a
     * granted download.
     */
    private Song songToDownload;
    private AbstractPlayer player;

    /**
     * -1 means no row is current. It is reset in onStop, when the loading is cancelled, and
     * whenever starting a song fails.
     */
    public static int currentPosition = -1;
    /**
     * Last state the player reported, written in onStateChanged; it is static, so it outlives the
     * fragment instance.
     */
    public static AbstractPlayer.State state;


    /**
     * The query goes into the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static Fragment newInstance(String query) {
        SongFragment fragment = new SongFragment();
        Bundle args = new Bundle(1);
        args.putString(QUERY_PARAM, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            query = getArguments().getString(QUERY_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_song, container, false);
        songs_lv = root.findViewById(R.id.songs_lv);
        songs_lv.setEmptyView(root.findViewById(android.R.id.empty));
        setup();
        return root;
    }

    /**
     * A new empty list is made each time the view is created, so onStart sees size 0 and searches
     * again after view recreation.
     */
    private void setup() {
        songsList = new ArrayList<>();
        songsAdapter = new SongsAdapter(context, songsList, this);
        songs_lv.setAdapter(songsAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title shows the raw query, because startSearch encodes only its own parameter and
        // leaves this field unchanged.
        requireActivity().setTitle("Поиск: " + query);
        // Results already present are kept on a restart, and no second search or analytics event
        // is sent.
        if (songsList.size() == 0) {
            startSearch(query);
            AnalyticUtil.searchEvent(getActivity(), "Музыка", query);
        }
        // Needed on every start because onStop releases and nulls the player.
        initPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
        // The player is released before the load is cancelled and the row reset, so no prepare
        // callback can restart a song afterwards.
        stopLoad();
        // The player is gone by now, so no row may still count as the one playing, and no song
        // is loading.
        currentPosition = -1;
        showProgress(false);
    }

    @Override
    public void taskCompleted(String response, String action) {
        // The action argument is ignored, since this fragment starts only one kind of task.
        showSearchResult(response);
    }

    private void startSearch(String query) {
        // A query while a search is running only shows a toast, and so does a null query.
        if (query != null && task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            MainUtil.showToast(context, R.string.error_try_later, false);
            return;
        } else if (query == null) {
            MainUtil.showToast(context, R.string.error_try_later, false);
            return;
        }
        // An AsyncTask can run once, so a finished one is replaced; a pending one is reused.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new GetDataAsync(this, "search_result", true);
        }
        try {
            // This rebinds the parameter, not the field; if encoding throws, the raw text is sent.
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception ignored) {
        }
        // The task was built with this fragment as its callback, so the response arrives in
        // taskCompleted.
        task.execute("http://music-search.example/api/music/search?q=" + query);
    }

    private void stopLoad() {
        if (task == null)
            return;
        // The field is nulled so the next startSearch builds a new task.
        task.cancel(true);
        task = null;
    }

    private void showSearchResult(String result) {
        if (context == null)
            return;
        // An empty response keeps the old rows, because the clear below has not run yet.
        if (TextUtils.isEmpty(result)) {
            MainUtil.showToast(context, R.string.error_try_later, false);
            return;
        }
        // Once cleared, an "error" reply or a parse failure leaves the list empty or partly
        // filled.
        songsList.clear();
        try {
            JSONObject json = new JSONObject(result);
            if (!json.isNull("error")) {
                MainUtil.showToast(context, R.string.error_try_later, false);
                return;
            }
            // the first element holds the number of results, the songs follow it
            JSONArray response = json.getJSONArray("response");
            // Example: [2, {…}, {…}] adds two songs; [0] adds none and leads to the search_empty
            // toast.
            if (response.getInt(0) > 0) {
                for (int i = 1; i < response.length(); i++) {
                    String artist = response.getJSONObject(i).getString("artist");
                    String title = response.getJSONObject(i).getString("title");
                    String url = response.getJSONObject(i).getString("url");
                    Song processedSong = new Song();
                    processedSong.setUrl(url);
                    processedSong.setArtist(artist);
                    processedSong.setTitle(title);
                    songsList.add(processedSong);
                }
            }

        } catch (JSONException e) {
            AnalyticUtil.logException(e);
        }

        // When nothing was found, the adapter is not notified.
        if (songsList.size() <= 0) {
            MainUtil.showToast(context, R.string.search_empty, true);
        } else {
            songsAdapter.notifyDataSetChanged();
        }
    }


    /**
     * True builds a new dialog on each call; false dismisses and forgets the current one.
     */
    private void showProgress(boolean status) {
        if (getActivity() == null)
            return;
        if (!status) {
            if (pdialog != null) {
                pdialog.dismiss();
                pdialog = null;
            }
        } else {
            pdialog = new ProgressDialog(context);
            pdialog.setMessage(getString(R.string.loading));
            // Not cancelable, so only the Cancel button closes it before onPrepared.
            pdialog.setCancelable(false);
            pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    stopLoad();
                    // The song being prepared is dropped too, so it does not start later.
                    releasePlayer();
                    currentPosition = -1;
                }
            });
            // When the activity is finishing the dialog is not shown, but it stays in pdialog so a
            // later call can dismiss it.
            if (getActivity() != null && !getActivity().isFinishing())
                pdialog.show();
        }
    }


    /**
     * Does nothing when a player exists; otherwise it builds one and registers this fragment for
     * state, prepared and ended events.
     */
    private void initPlayer() {
        if (player != null)
            return;
        player = PlayerFactory.make(context);
        player.init();
        player.setOnStateChangeListener(this);
        player.setOnPreparedListener(this);
        player.setOnEndedListener(this);
    }


    /**
     * Stop and release errors are swallowed so teardown always finishes and the field is nulled.
     */
    private void releasePlayer() {
        if (player == null)
            return;
        try {
            player.stop();
            player.release();
        } catch (Exception ignored) {
        }
        player = null;
    }

    /**
     * After onEnded released the player a new one is built; otherwise the current one is stopped
     * and reset so a new data source can be set.
     */
    private void play(Song song) {
        if (player == null) initPlayer();
        else {
            stopPlayer();
            player.reset();
        }

        // The radio is stopped so two streams do not play at once.
        MainUtil.stopRadio(getContext());
        try {
            player.setDataSource(Uri.parse(song.getUrl()));
            player.prepareAsync();
            showProgress(true);
        } catch (IOException ex) {
            // No row stays current when the source cannot be set; the ad counter below still runs.
            currentPosition = -1;
            MainUtil.showToast(getContext(), getString(R.string.error, 54312325), false);
            AnalyticUtil.logException(ex);
        }

        AdsUtil.showRandomIntersAds(getActivity(), MainUtil.COUNTER_ADS_SONG_PLAY, MainUtil.COUNTER_ADS_SONG_PLAY_COUNT);
    }

    private void stopPlayer() {
        if (player == null)
            return;
        if (player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * The dialog closes before playback starts on the engine that reported ready.
     */
    @Override
    public void onPrepared(AbstractPlayer p) {
        showProgress(false);
        p.play();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_CODE:
                // After a denial, songToDownload is kept and only a toast is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (songToDownload != null) {
                        MainUtil.downloadFile(getActivity(), songToDownload);
                        songToDownload = null;
                    }
                } else {
                    MainUtil.showToast(context, R.string.grant_permission_to_download_file, false);
                }
                break;
        }
    }

    @Override
    public void onStateChanged(AbstractPlayer.State state) {
        // Stored before the refresh so redrawn rows can read the new value; preparing states cause
        // no refresh.
        SongFragment.state = state;
        if (state == AbstractPlayer.State.STARTED || state == AbstractPlayer.State.STOPPED || state == AbstractPlayer.State.PAUSED) {
            songsAdapter.notifyDataSetChanged();
            if (getView() != null) {
                // The screen stays on only while a song plays.
                getView().setKeepScreenOn(state == AbstractPlayer.State.STARTED);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.play_pause_clickable_container: {
                itemAtPositionSelected(position);
                break;
            }
            case R.id.song_download_icon: {
                // Stored first so the permission callback can download it if access has to be
                // requested.
                songToDownload = songsList.get(position);
                if (!PermissionUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                } else {
                    MainUtil.downloadFile(getActivity(), songToDownload);
                }
                break;
            }
        }
    }

    /**
     * Tapping the current row toggles pause; another row starts that song, and any failure clears
     * the row and stops the player.
     */
    private void itemAtPositionSelected(int position) {
        if (position == currentPosition) {
            player.togglePlayPause();
        } else {
            try {
                currentPosition = position;
                play(songsList.get(position));
            } catch (Exception e) {
                currentPosition = -1;
                stopPlayer();
            }
        }
    }

    @Override
    public void onEnded(AbstractPlayer p) {
        // Example with five songs: at row 4 the position becomes -1 and playback wraps to row 0;
        // at row 2 it moves to row 3.
        if (currentPosition >= songsList.size() - 1)
            currentPosition = -1;
        // Released first, so itemAtPositionSelected takes the play path and builds a fresh player.
        releasePlayer();
        itemAtPositionSelected(currentPosition + 1);
    }
}

/*
 * Shows a paged list of song entries fetched as JSON from a server, either for one station or,
 * when no station is set, for all stations together with a search box. Loading runs through a
 * GetDataAsync task whose result comes back in taskCompleted, which parses the entries and appends
 * those whose song name is not listed yet. Scrolling to the end raises page and loads the next
 * one. onStop clears the list and cancels loading, and onResume reloads when the list is empty.
 * Tapping an entry or searching opens SongActivity with a "query" extra.
 */
package ru.aldenix.radio05.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldenix.radio05.GetDataAsync;
import ru.aldenix.radio05.OnTaskCompleted;
import ru.aldenix.radio05.R;
import ru.aldenix.radio05.activity.SongActivity;
import ru.aldenix.radio05.adapter.PlaylistAdapter;
import ru.aldenix.radio05.db.AppDatabase;
import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.model.PlaylistItem;
import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.MainUtil;

public class PlaylistFragment extends Fragment implements OnTaskCompleted, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, PlaylistAdapter.ItemClickListener {
    /**
     * Page size sent to the server; onScroll also requests more pages only once at least this many
     * rows are shown.
     */
    private static final int LIMIT = 20;
    private final ArrayList<PlaylistItem> playlist = new ArrayList<>();
    /**
     * 1-based page number in the URL, reset to 1 by clearPlaylist and updatePlaylist.
     */
    private int page = 1;
    private GetDataAsync task;
    private PlaylistAdapter playlistAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Context context;

    private View search_block;
    private AutoCompleteTextView search_atv;
    private ListView playlist_lv;
    private ImageButton search_btn;
    @Nullable
    private Station station;

    /**
     * The id is stored under "radio_id", which onCreate reads back.
     */
    static PlaylistFragment getInstance(long radio_id) {
        Bundle bundle = new Bundle(1);
        bundle.putLong("radio_id", radio_id);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(bundle);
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
            // A missing id reads as 0.
            final long station_id = getArguments().getLong("radio_id", 0);
            // Get station by id from database
            station = AppDatabase.getDatabase(getContext()).stationDao().getByIdSync(station_id);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        swipeRefreshLayout = view.findViewById(R.id.refresh_playlist);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_green_dark, R.color.dark_green);

        search_block = view.findViewById(R.id.search_block);
        search_atv = view.findViewById(R.id.search_atv);
        search_btn = view.findViewById(R.id.search_button);
        playlist_lv = view.findViewById(R.id.playlist_lv);
        playlist_lv.setEmptyView(view.findViewById(android.R.id.empty));

        setupSearchBlock();

        return view;
    }

    private void setupSearchBlock() {
        // Hidden at first; onStart shows it only when there is no station.
        search_block.setVisibility(View.GONE);
        // The button fires the editor's search action, so both paths share the length check.
        search_btn.setOnClickListener(view -> search_atv.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        search_atv.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Needs more than two characters: "abc" starts a search, while "ab" only shows a
                // toast and returns false.
                if (view.getText().toString().length() > 2) {
                    startSearch(view.getText().toString());
                    return true;
                } else {
                    MainUtil.showToast(context, "Уточните запрос..", false);
                }
            }
            return false;
        });
    }

    private void startSearch(String query) {
        Intent intent = new Intent(context, SongActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playlistAdapter = new PlaylistAdapter(context, playlist, this);
        playlist_lv.setOnScrollListener(this);
        playlist_lv.setAdapter(playlistAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start repeats this check, because the station can be null while the search block is
        // hidden.
        if (station == null && search_block.getVisibility() != View.VISIBLE) {
            search_block.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop empties the list, so coming back from the background always fetches page 1 again.
        if (playlist.size() == 0) {
            startLoadPlaylist();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        clearPlaylist();
        stopLoad();
    }

    private void startLoadPlaylist() {
        // Starts only when no task is running. An AsyncTask runs only once, so a finished task is
        // replaced while a pending one is reused.
        if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                task = new GetDataAsync(this, "playlist_result", false);
            }
            // The null check lets updatePlaylist skip the spinner by clearing this field for the
            // call.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            task.execute(getUrl());
        }
    }

    private String getUrl() {
        // With page 2 and a station, the query ends in limit=20&page=2&station_id=<id>.
        String url = "http://station.example/get.php?playlist&limit=" + LIMIT + "&page=" + page;
        if (station != null) {
            url += "&station_id=" + station.getId();
        }
        return url;
    }

    private void stopLoad() {
        if (task == null) {
            return;
        }
        // cancel(true) may interrupt the running request; clearing the field makes the next start
        // build a new task.
        task.cancel(true);
        task = null;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Every load uses the same tag, so the source argument is not checked.
     */
    public void taskCompleted(String result, String from) {
        swipeRefreshLayout.setRefreshing(false);
        populatePlaylist(result);
    }

    /**
     * Resets both page and rows; the adapter may be absent before onViewCreated.
     */
    void clearPlaylist() {
        page = 1;
        playlist.clear();
        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPlaylist() {
        clearPlaylist();
        startLoadPlaylist();
    }

    public void updatePlaylist() {
        // The list is not cleared, so fresh page-1 entries merge with existing rows and names
        // already present are skipped.
        page = 1;
        // Load without showing the refresh indicator
        SwipeRefreshLayout refreshLayout = swipeRefreshLayout;
        swipeRefreshLayout = null;
        startLoadPlaylist();
        swipeRefreshLayout = refreshLayout;
    }

    private void populatePlaylist(String result) {
        JSONArray jPlaylist;
        JSONObject jResult;
        PlaylistItem plistItem;

        // A null or empty result, such as from a failed request, leaves the list unchanged.
        if (TextUtils.isEmpty(result)) {
            return;
        }

        try {
            jPlaylist = new JSONArray(result);

            if (jPlaylist.length() > 0) {
                for (int i = 0; i < jPlaylist.length(); i++) {
                    jResult = jPlaylist.getJSONObject(i);
                    String song_name = null;
                    String name = null;

                    if (jResult.has("name")) {
                        song_name = jResult.getString("name");
                    }

                    if (jResult.has("station_name")) {
                        name = jResult.getString("station_name");
                    }

                    // Create a new playlist item
                    plistItem = new PlaylistItem();
                    if (!TextUtils.isEmpty(song_name)) {
                        plistItem.setSongName(song_name);
                    }

                    if (!TextUtils.isEmpty(song_name)) {
                        plistItem.setStationName(name);
                    }

                    // Check if current name not in the list
                    boolean exists = false;
                    for (PlaylistItem item : playlist) {
                        if (item.getSongName().equals(song_name)) {
                            exists = true;
                            break;
                        }
                    }

                    // If not, add it to list
                    if (!exists) {
                        playlist.add(plistItem);
                    }
                }

                // Notifies once after the whole page instead of once per row.
                playlistAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // The raw text is logged with the error, and rows parsed before the bad entry stay in
            // the list.
            AnalyticUtil.logException(e, "json data: " + result);
        }
    }

    @Override
    public void onItemClick(View v, final PlaylistItem playlistItem, int position) {
        Intent intent = new Intent(context, SongActivity.class);
        // A null item gives a null query.
        intent.putExtra("query", playlistItem != null ? playlistItem.getSongName() : null);
        startActivity(intent);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The end is reached when the first visible index plus the visible count equals the total,
        // as with rows 10–19 of 20 (10 + 10 = 20).
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // Last position reached
            if (totalItemCount >= LIMIT && (task == null || task.getStatus() != AsyncTask.Status.RUNNING)) {
                // load next page, once: the scroll keeps reporting the end while a page loads
                page++;
                startLoadPlaylist();
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshPlaylist();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Switching stations resets page and rows and reloads with the new station's filter; the
     * search block's visibility changes only in onStart.
     */
    void changeStation(Station station) {
        this.station = station;
        refreshPlaylist();
    }
}

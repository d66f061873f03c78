/*
 * Shows the radio station list in a side drawer together with player controls, and turns user
 * actions into commands for PlayService. The station list comes from an activity-scoped
 * StationViewModel. Each emission fills the adapter and may start a server reload through
 * GetDataAsync, at most once per six-hour cache window, and the parsed result is upserted back
 * into the view model. Playback, pause and song-info requests go to PlayService as intents. Local
 * broadcasts with the actions registered in onStart are handled by the inner Receiver, which
 * drives the loading dialog, the play/pause buttons and the current song title. The static fields
 * position, station and state are shared between all these paths. The receiver, loading task,
 * recorder, dialog and playlist child all live between onStart and onStop.
 */
package ru.aldenix.radio05.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import ru.aldenix.radio05.GetDataAsync;
import ru.aldenix.radio05.OnTaskCompleted;
import ru.aldenix.radio05.R;
import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.activity.SongActivity;
import ru.aldenix.radio05.adapter.RadioListAdapter;
import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.model.Song;
import ru.aldenix.radio05.player.AbstractPlayer.State;
import ru.aldenix.radio05.recorder.AbstractRecorder;
import ru.aldenix.radio05.recorder.DefaultRecorder;
import ru.aldenix.radio05.recorder.StreamRecorder;
import ru.aldenix.radio05.service.PlayService;
import ru.aldenix.radio05.util.AdsUtil;
import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.MainUtil;
import ru.aldenix.radio05.util.PermissionUtil;
import ru.aldenix.radio05.util.StationUtil;
import ru.aldenix.radio05.view_model.StationViewModel;

public class RadioFragment extends Fragment implements OnTaskCompleted, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RadioListAdapter.OnItemClickListener {

    /**
     * Index of the selected station in the adapter. It is static, so its value is shared by every
     * instance of this fragment. The prev/next buttons change it with pre-increment and
     * pre-decrement, and item clicks and updateCurrentPosition also set it.
     */
    public static int position;
    /**
     * Playback state that controls the play/pause buttons, recording and item clicks. It is
     * compared only with STARTED and is never assigned in this class, so its value comes from
     * other code.
     */
    public static State state;
    /**
     * Currently selected station. It stays null until selectRadioAt gets an item from the adapter,
     * and most actions return early while it is null.
     */
    private static Station station;
    /**
     * Request codes let onRequestPermissionsResult tell whether to retry recording or downloading
     * after the user answers.
     */
    private static final int REQUEST_PERMISSION_FOR_RECORD = 1;
    private static final int REQUEST_PERMISSION_FOR_DOWNLOAD = 2;
    private boolean isFirstRun = true;
    /**
     * 6 * 3600000 ms is 21,600,000 ms, or six hours. The product fits in an int before it is
     * widened to long.
     */
    private static final long STATIONS_CACHE_TIME = 6 * 3600000;
    /**
     * Together with isFirstRun, this lets stationsUpdated open the drawer automatically at most
     * once per fragment instance.
     */
    private boolean isDrawerWasAutoOpen = false;

    private Context context;
    private BroadcastReceiver receiver;
    private StationViewModel stationViewModel;
    /**
     * A single loader, replaced by a new instance once finished, because an AsyncTask can only be
     * executed once.
     */
    private GetDataAsync task;
    private RadioListAdapter radioListAdapter;
    private ProgressDialog pdialog;
    private AudioManager audioManager;
    /**
     * Created lazily by startRecord, and released and set to null by stopRecord, so the next
     * recording may pick a different recorder type.
     */
    private AbstractRecorder recorder;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView radioList_rv;
    private TextView radioTitle_tv;
    private TextView songTitle_tv;

    private ImageButton recordBtn;
    private ImageButton recordStopBtn;
    private Button songDownloadBtn;
    private ImageButton setFavoriteBtn;
    private ImageButton unsetFavoriteBtn;
    private ImageButton prevBtn;
    private ImageButton playBtn;
    private ImageButton pauseBtn;
    private ImageButton nextBtn;
    private SeekBar volumeBar;
    /**
     * Child added to the parent fragment manager under the tag "radio_playlist", only when the
     * playlist preference is on; onStop removes it.
     */
    private PlaylistFragment playlistFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The provider is keyed on the activity, so every fragment of that activity gets the same
        // StationViewModel instance.
        stationViewModel = new ViewModelProvider(requireActivity()).get(StationViewModel.class);
        isFirstRun = MainUtil.isFirstRun();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);

        // The host activity must be MainActivity, or this cast throws ClassCastException.
        Toolbar toolbar = ((MainActivity) requireActivity()).getToolbar();
        drawerLayout = view.findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.open_radio_list, R.string.close_radio_list);
        // The drawer icon stays hidden while the fragment is not resumed; onResume enables it and
        // onPause disables it again.
        drawerToggle.setDrawerIndicatorEnabled(false);
        swipeRefreshLayout = view.findViewById(R.id.refresh_stations);
        radioList_rv = view.findViewById(R.id.radio_list);
        radioTitle_tv = view.findViewById(R.id.performerTitle);
        songTitle_tv = view.findViewById(R.id.songTitle);
        recordBtn = view.findViewById(R.id.recordBtn);
        recordStopBtn = view.findViewById(R.id.recordStopBtn);
        songDownloadBtn = view.findViewById(R.id.songDownloadBtn);
        setFavoriteBtn = view.findViewById(R.id.setFavoriteBtn);
        unsetFavoriteBtn = view.findViewById(R.id.unsetFavoriteBtn);
        prevBtn = view.findViewById(R.id.prevBtn);
        playBtn = view.findViewById(R.id.playBtn);
        pauseBtn = view.findViewById(R.id.pauseBtn);
        nextBtn = view.findViewById(R.id.nextBtn);
        volumeBar = view.findViewById(R.id.volumeBar);

        setup();

        return view;
    }

    /**
     * Needs every view from onCreateView. The adapter must be attached before
     * startStationsObserver, because the observer callback writes into radioListAdapter.
     */
    private void setup() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        radioList_rv.setHasFixedSize(true);
        radioList_rv.setLayoutManager(new LinearLayoutManager(context));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(radioList_rv.getContext(), DividerItemDecoration.VERTICAL);
        radioList_rv.addItemDecoration(dividerItemDecoration);

        recordBtn.setOnClickListener(this);
        recordStopBtn.setOnClickListener(this);
        songDownloadBtn.setOnClickListener(this);
        setFavoriteBtn.setOnClickListener(this);
        unsetFavoriteBtn.setOnClickListener(this);
        // Prev and next start disabled until toggleNextPrev knows the list size and position.
        prevBtn.setEnabled(false);
        prevBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        nextBtn.setEnabled(false);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_light, R.color.holo_orange_dark, R.color.dark_green);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // On fixed-volume devices the bar is disabled but still shows the current level.
        if (audioManager.isVolumeFixed()) {
            volumeBar.setEnabled(false);
        }

        // Max and progress are set before the listener is attached, so this initial value is not
        // written back to the stream volume.
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any later progress change, from the user or from code,
                // sets the music stream volume and shows the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        songTitle_tv.setOnClickListener(this);
        radioTitle_tv.setOnClickListener(this);
        radioListAdapter = new RadioListAdapter();
        radioListAdapter.setOnItemClickListener(this);
        radioList_rv.setAdapter(radioListAdapter);

        // Only created here; it is registered in onStart and unregistered in onStop.
        receiver = new Receiver();

        startStationsObserver();
    }

    private void startStationsObserver() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        stationViewModel.getStations().observe(getViewLifecycleOwner(), stations -> {
            if (stations != null && !stations.isEmpty()) {
                radioListAdapter.setStations(stations);
                stationsUpdated();
            }

            // Every emission, empty or not, checks the cache. The loading indicator is requested
            // only when the adapter is still empty, for example on a first launch with no stored
            // stations.
            loadStations(radioListAdapter.getItemCount() == 0);
        });
    }

    private void loadStations(boolean isShowLoading) {
        // Offline, this returns silently with no toast; onRefresh is the path that reports a
        // missing connection.
        if (!MainUtil.isOnline(context)) {
            return;
        }

        long currTime = System.currentTimeMillis();
        long lastUpdateTime = MainUtil.getShare(context).getLong("last_update_time", 0);

        // With no saved time, lastUpdateTime is 0, so a load always starts. After a successful
        // load at time T, the next one starts only once the current time is past T + 21,600,000.
        if (currTime > (lastUpdateTime + STATIONS_CACHE_TIME )) {
            startLoadStations(isShowLoading);
        }
    }

    /**
     * Обновляет кнопки плей/паузы
     */
    private void togglePlayPauseButtons() {
        // Any state other than STARTED, including null, shows the play button.
        if (state != State.STARTED) {
            playBtn.setVisibility(View.VISIBLE);
            pauseBtn.setVisibility(View.GONE);
        } else {
            playBtn.setVisibility(View.GONE);
            pauseBtn.setVisibility(View.VISIBLE);
        }

        // Redraws every row, so list items can reflect the new playback state.
        radioListAdapter.notifyDataSetChanged();
    }

    /**
     * Обновляет кнопки избранные/удалить триебные
     */
    private void toggleFavoriteButtons() {
        if (station == null) {
            return;
        }

        // Clickability is switched together with visibility, so the hidden button cannot take
        // clicks.
        if (station.isFavorite()) {
            setFavoriteBtn.setVisibility(View.GONE);
            setFavoriteBtn.setClickable(false);
            unsetFavoriteBtn.setVisibility(View.VISIBLE);
            unsetFavoriteBtn.setClickable(true);
        } else {
            setFavoriteBtn.setVisibility(View.VISIBLE);
            setFavoriteBtn.setClickable(true);
            unsetFavoriteBtn.setVisibility(View.GONE);
            unsetFavoriteBtn.setClickable(false);
        }
    }

    /**
     * Обновляет кнопки следующий/предыдущий
     */
    private void toggleNextPrev() {
        int radioListSize = radioListAdapter.getItemCount();
        // Example with 5 stations: at position 4 next is disabled (5 <= 4 is false) and prev is
        // enabled. With an empty list and position 0, both are disabled.
        nextBtn.setEnabled((position + 1) <= (radioListSize - 1));
        prevBtn.setEnabled((position - 1) >= 0);
    }

    private void clearPlaylist() {
        if (playlistFragment == null) {
            return;
        }

        playlistFragment.clearPlaylist();
    }

    private void changePlaylistRadio() {
        if (playlistFragment == null || station == null) {
            return;
        }

        playlistFragment.changeStation(station);
    }

    /**
     * Runs on every song update from setCurrentSong. It does nothing unless the
     * "radio_playlist_enabled" preference is on and a station is selected.
     */
    private void updatePlaylist() {
        SharedPreferences share = MainUtil.getShare(context);
        boolean enabled = share.getBoolean("radio_playlist_enabled", false);

        if (station == null || !enabled) {
            return;
        }

        FragmentManager manager = getParentFragmentManager();
        // Looking the fragment up by tag first avoids adding a second playlist when one already
        // exists.
        playlistFragment = (PlaylistFragment) manager.findFragmentByTag("radio_playlist");
        if (playlistFragment == null) {
            playlistFragment = PlaylistFragment.getInstance(station.getId());
            manager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.playlist_layout, playlistFragment, "radio_playlist")
                    .commitAllowingStateLoss();
        } else {
            playlistFragment.updatePlaylist();
        }
    }

    /**
     * Установить название трека и ссылку на скачивание
     */
    private void setCurrentSong(String song_name, String song_download_link) {
        String currSongName = songTitle_tv.getText().toString();
        // The title view's tag holds the download link of the current song.
        String currSongUrl = (String) songTitle_tv.getTag();

        // Names shorter than five characters, such as "abc", become the "---" placeholder. The
        // same five-character threshold gates the title popup and the record filename.
        if (TextUtils.isEmpty(song_name) || song_name.length() < 5) {
            song_name = "---";
        }

        // A stored link shorter than five characters counts as none, so any new non-null link
        // differs from it and is stored.
        if (TextUtils.isEmpty(currSongUrl) || currSongUrl.length() < 5) {
            currSongUrl = null;
        }

        // The comparison ignores case, so an update that differs only in case ("song" vs "SONG")
        // keeps the old text.
        if (!song_name.equalsIgnoreCase(currSongName)) {
            songTitle_tv.setText(song_name);
        }

        // A song without a link clears the previous song's link, so it cannot be downloaded under
        // this song's name.
        if (song_download_link == null || !song_download_link.equalsIgnoreCase(currSongUrl)) {
            songTitle_tv.setTag(song_download_link);
        }

        toggleSongDownloadBtn();
        updatePlaylist();
    }

    /**
     * Получить данные о текущей песне, если это возможно
     */
    private void getCurrentSong() {
        // The Receiver handles an action with this same name by passing the song name and link to
        // setCurrentSong.
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction("ru.aldenix.radio05.RECEIVER_SONG_INFO");
        MainUtil.startService(context, intent);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.prevBtn:
                // The pre-decrement updates the shared position before selecting. The new station
                // starts playing only if playback was already running.
                selectRadioAt(--position, (state == State.STARTED));
                togglePlayPauseButtons();
                break;

            case R.id.playBtn:
                playRadio();
                break;

            case R.id.pauseBtn:
                pauseRadio();
                // Pausing also passes the main-screen ad counter constants to AdsUtil.
                AdsUtil.showRandomIntersAds(getActivity(), MainUtil.COUNTER_ADS_MAIN, MainUtil.COUNTER_ADS_MAIN_COUNT);
                break;

            case R.id.nextBtn:
                selectRadioAt(++position, (state == State.STARTED));
                togglePlayPauseButtons();
                break;

            case R.id.recordBtn:
                startRecord();
                break;

            case R.id.recordStopBtn:
                stopRecord();
                break;

            case R.id.songDownloadBtn:
                startDownload();
                break;

            case R.id.songTitle:
                final String title = songTitle_tv.getText().toString();
                // Titles shorter than five characters, including the "---" placeholder, open no
                // menu.
                if (TextUtils.isEmpty(title) || title.length() < 5) {
                    return;
                }

                PopupMenu menu = new PopupMenu(context, v);

                menu.getMenu().add(R.string.copy_name).setOnMenuItemClickListener(item -> {
                    MainUtil.copyText(context, "song_title", title);
                    MainUtil.showToast(context, R.string.copied, false);
                    return true;
                });

                menu.getMenu().add(R.string.search_music).setOnMenuItemClickListener(item -> {
                    Intent intent = new Intent(context, SongActivity.class);
                    intent.putExtra("query", title);
                    startActivity(intent);
                    return true;
                });

                menu.getMenu().add(R.string.search_on_youtube).setOnMenuItemClickListener(item -> {
                    // External searches pass the title through cleanFilename; copying and the
                    // in-app search use it unchanged.
                    MainUtil.searchOnYoutube(getContext(), MainUtil.cleanFilename(title));
                    return true;
                });

                menu.getMenu().add(R.string.search_on_yandex_music).setOnMenuItemClickListener(item -> {
                    MainUtil.searchOnYandexMusic(getContext(), MainUtil.cleanFilename(title));
                    return true;
                });

                menu.getMenu().add(R.string.search_on_google_play_music).setOnMenuItemClickListener(item -> {
                    MainUtil.searchOnGooglePlayMusic(getContext(), MainUtil.cleanFilename(title));
                    return true;
                });

                menu.show();
                break;

            case R.id.setFavoriteBtn:
            case R.id.unsetFavoriteBtn:
                // Alpha is reset to fully opaque on both buttons before the null check, so this
                // happens even when no station is selected.
                setFavoriteBtn.setAlpha(1f);
                unsetFavoriteBtn.setAlpha(1f);

                if (station == null) {
                    return;
                }

                // The local station object and the view model are both updated, so
                // toggleFavoriteButtons, which reads the local object, switches the buttons at
                // once.
                if (v.getId() == R.id.setFavoriteBtn) {
                    station.setIsFavorite(1);
                    stationViewModel.setFavorite(station, true);
                } else {
                    station.setIsFavorite(0);
                    stationViewModel.setFavorite(station, false);
                }

                toggleFavoriteButtons();
                break;

            case R.id.performerTitle:
                final String radio_title = radioTitle_tv.getText().toString();
                if (TextUtils.isEmpty(radio_title) || radio_title.length() < 5) {
                    return;
                }

                // The popup is anchored to the station title and offers only copying.
                PopupMenu menu_radio_title = new PopupMenu(context, radioTitle_tv);

                menu_radio_title.getMenu().add(R.string.copy_name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        MainUtil.copyText(context, "radio_title", radio_title);
                        MainUtil.showToast(context, R.string.copied, false);
                        return true;
                    }
                });

                menu_radio_title.show();
                break;
        }
    }

    /**
     * Example: the title "Artist - Song" has every character outside letters, digits, '.' and '-'
     * replaced with '_', giving "Artist_-_Song_", followed by a fixed bracketed tag, '_' and the
     * current milliseconds in brackets.
     */
    private String getRecordFilename() {
        String filename;
        String title = songTitle_tv.getText().toString();

        if (TextUtils.isEmpty(title) || title.length() < 5) {
            // For short titles the station name, with '/' replaced by '_', is followed by a space
            // and the current date and time. In Android's DateFormat, "hh" is the 12-hour clock.
            CharSequence date = DateFormat.format("dd.MM.yyyy hh:mm:ss", new Date());
            filename = station.getName().replace('/', '_') + " " + date.toString();
        } else {
            filename = title.trim().replaceAll("[^a-zA-Z0-9а-яА-Я.-]", "_") + "_";
        }

        filename += "[" + "stations.example" + "]_";
        filename += "[" + System.currentTimeMillis() + "]";

        return filename;
    }

    /**
     * Returns true only when recording can start now. Otherwise it requests the missing
     * permissions and returns false, and a successful grant retries through
     * onRequestPermissionsResult.
     */
    private boolean canRecord(String record_from) {
        boolean canWriteStorage = canWriteExternalStorage();
        boolean canAudioRecord = PermissionUtil.checkPermission(context, Manifest.permission.RECORD_AUDIO);

        List<String> permissions = new ArrayList<>(2);

        // Example: with record_from "mic", audio not granted and storage granted, only
        // RECORD_AUDIO is requested. With "mic" and audio already granted, the else branch checks
        // storage only.
        if (record_from.equals("mic") && !canAudioRecord) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            if (!canWriteStorage) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            if (!canWriteStorage) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                return true;
            }
        }

        requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSION_FOR_RECORD);
        return false;
    }

    private boolean canWriteExternalStorage() {
        return PermissionUtil.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void startRecord() {
        if (station == null) {
            return;
        }

        if (state != State.STARTED) {
            MainUtil.showToast(context, R.string.play_radio_to_start_record, false);
            return;
        }

        // The default is "stream". Any other value creates a DefaultRecorder, but only "mic"
        // triggers the audio permission check.
        String record_from = MainUtil.getShare(context).getString("record_from", "stream");
        if (!canRecord(record_from)) {
            return;
        }

        String filename = getRecordFilename();

        // An existing recorder is reused as is, so its type is the one chosen when it was created.
        if (recorder == null) {
            if (record_from.equals("stream")) {
                recorder = new StreamRecorder(context);
            } else {
                recorder = new DefaultRecorder(context);
            }
        }

        // The recorder is initialised and given the station link before destination, prepare and
        // start.
        recorder.init();
        recorder.setDataSource(station.getLink());

        try {
            recorder.setDataDestination(MainUtil.getFilesDir(context), filename);
            recorder.prepare();
            recorder.start();

            MainUtil.showToast(context, R.string.recording, false);

            recordBtn.setVisibility(View.GONE);
            recordStopBtn.setVisibility(View.VISIBLE);

            Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
            recordStopBtn.startAnimation(pulse);
        } catch (IOException e) {
            MainUtil.showToast(context, getString(R.string.error, 321353), false);
            AnalyticUtil.logException(e);
        }

        // This analytics event is sent after the try block, whether or not recording started.
        AnalyticUtil.selectContentEvent(getActivity(), "Радио", "Запись", station.getName(), String.valueOf(station.getId()));
    }

    private void stopRecord() {
        // onStop calls this too, so it must be a no-op when nothing was recorded.
        if (recorder == null) {
            return;
        }

        recordStopBtn.clearAnimation();
        recordBtn.setVisibility(View.VISIBLE);
        recordStopBtn.setVisibility(View.GONE);

        // Stop and reset run only while recording; release always runs, and any exception it
        // throws is swallowed.
        if (recorder.isRecording()) {
            recorder.stop();
            recorder.reset();
            MainUtil.showToast(context, R.string.stop_record, false);
            MainUtil.showToast(context, getString(R.string.folder_is, MainUtil.getFilesDir(context)), true);
        }

        try {
            recorder.release();
        } catch (Exception e) {
            // ignore
        }

        recorder = null;
    }

    /**
     * Запустить обновление списка радио с сервера
     */
    private void startLoadStations(boolean isShowLoading) {
        // A load that is already running is left alone.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new GetDataAsync(this, "stations_result", isShowLoading);
        }

        task.setShowLoading(isShowLoading);
        // The spinner is turned off again in updateStations or stopLoad.
        swipeRefreshLayout.setRefreshing(true);
        task.execute("http://stations.example/get.php?stations");
    }

    private void stopLoad() {
        if (task == null) {
            return;
        }

        // cancel(true) may interrupt the running work. Clearing the field makes the next start
        // create a new task.
        task.cancel(true);
        task = null;
        swipeRefreshLayout.setRefreshing(false);
    }

    private void startDownload() {
        Song song = new Song();
        song.setTitle(songTitle_tv.getText().toString());
        song.setUrl((String) songTitle_tv.getTag());

        // Links of 17 characters or fewer are rejected, the same threshold toggleSongDownloadBtn
        // uses to hide the button.
        if (TextUtils.isEmpty(song.getUrl()) || song.getUrl().length() <= 17) {
            return;
        }

        if (!canWriteExternalStorage()) {
            // After a grant, onRequestPermissionsResult calls startDownload again, which rereads
            // the current title and tag.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_FOR_DOWNLOAD);
            return;
        }

        MainUtil.downloadFile(getActivity(), song);
    }

    private void pauseRadio() {
        StationUtil.pauseRadio(context);
    }

    private void selectRadioAt(final int pos, boolean play) {
        Station previousStation = station;

        // Обрабатываем исключение
        // -> java.lang.IndexOutOfBoundsException: Index: n, Size: m
        try {
            // If pos is out of range, the method returns early and the previous station stays
            // selected.
            station = radioListAdapter.getItem(pos);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        toggleFavoriteButtons();

        // The song info and playlist are reset and the station title is updated only when the
        // selection changes or the title shows the placeholder. Otherwise only playback and the
        // button states are refreshed.
        if (previousStation == null || previousStation.getId() != station.getId() || radioTitle_tv.getText().equals("---")) {
            songTitle_tv.setText("---");
            songTitle_tv.setTag(null);
            clearPlaylist();
            changePlaylistRadio();
            radioTitle_tv.setText(station.getName());
            // Posting defers the scroll until the view has processed its pending layout.
            radioList_rv.post(() -> radioList_rv.scrollToPosition(pos));
            radioListAdapter.notifyDataSetChanged();
        }

        if (play) {
            playRadio();
        }

        toggleNextPrev();
        toggleSongDownloadBtn();

        // The saved id is the fallback updateCurrentPosition uses when the activity intent carries
        // none.
        MainUtil.getShare(context).edit().putLong("radio_id", station.getId()).apply();
    }

    private void toggleSongDownloadBtn() {
        String url = (String) songTitle_tv.getTag();

        // A hidden or visible state is only set when it actually changes.
        if (TextUtils.isEmpty(url) || url.length() <= 17) {
            if (songDownloadBtn.getVisibility() != View.GONE) {
                songDownloadBtn.setVisibility(View.GONE);
            }
        } else {
            if (songDownloadBtn.getVisibility() != View.VISIBLE) {
                songDownloadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void playRadio() {
        if (station == null) {
            MainUtil.showToast(context, getString(R.string.error, 64432423), false);
            return;
        }

        if (!MainUtil.isOnline(context)) {
            MainUtil.showToast(context, R.string.error_no_connection, false);
            return;
        }

        // A station marked offline still plays; the user just gets a warning.
        if (station.isOffline()) {
            MainUtil.showToast(context, "Станция может не работать, пока можете слушать другие станции", true);
        }

        Intent service = new Intent(context, PlayService.class);
        // PlayService receives the station to play through the "radio_id" extra.
        service.setAction("ru.aldenix.radio05.PLAY");
        service.putExtra("radio_id", station.getId());
        MainUtil.startService(context, service);

        AnalyticUtil.selectContentEvent(getActivity(), "Радио", "Проигрывание", station.getName(), String.valueOf(station.getId()));
    }

    @Override
    public void taskCompleted(String result, String code) {
        // Only the "stations_result" code is handled. The update time is saved only for a
        // non-empty response, so an empty one leaves the cache expired and the next observer
        // emission retries.
        if ("stations_result".equals(code)) {
            updateStations(result);
            if (!TextUtils.isEmpty(result)) {
                MainUtil.getShare(context).edit().putLong("last_update_time", System.currentTimeMillis()).apply();
            }
        }
    }

    private void updateStations(String json) {
        // The spinner stops first, so it stops even when the response is empty.
        swipeRefreshLayout.setRefreshing(false);

        if (json == null || json.isEmpty()) {
            return;
        }

        Station[] stations = null;

        try {
            stations = StationUtil.convertJsonToStations(json);
        } catch (JSONException e) {
            // On a parse error the raw JSON is logged, stations stays null, and nothing is
            // upserted.
            AnalyticUtil.logException(e, json);
        }

        if (stations != null && stations.length > 0) {
            // обновляем станции
            stationViewModel.upsert(stations);
        }
    }

    /**
     * Все действия после загрузки станций
     */
    private void stationsUpdated() {
        // The position is resolved before selecting, and the station is selected without starting
        // playback.
        updateCurrentPosition();

        selectRadioAt(position, false);
        toggleNextPrev();

        // The drawer opens automatically only when nothing is playing, on a first run, and if this
        // instance has not opened it yet.
        if (state != State.STARTED && isFirstRun && !isDrawerWasAutoOpen) {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.openDrawer(Gravity.START);
                isDrawerWasAutoOpen = true;
            }
        }
    }

    private void updateCurrentPosition() {
        if (getActivity() == null) {
            return;
        }

        // An explicit "radio_id" extra in the activity intent overrides the saved id; the default
        // is 0.
        long radio_id = MainUtil.getShare(context).getLong("radio_id", 0);

        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            radio_id = intent.getExtras().getLong("radio_id", radio_id);
        }

        position = getStationPositionById(radio_id);
    }

    /**
     * Matches the id against the adapter's item ids. With no match it returns 0, so the first
     * station is selected.
     */
    private int getStationPositionById(long radio_id) {
        for (int i = 0; i < radioListAdapter.getItemCount(); i++) {
            if (radioListAdapter.getItemId(i) == radio_id) {
                return i;
            }
        }

        return 0;
    }

    private void showProgress(boolean visibility) {
        // Without an attached activity, both showing and hiding do nothing.
        if (getActivity() == null) {
            return;
        }

        if (!visibility) {
            // hide
            if (pdialog != null) {
                pdialog.dismiss();
                pdialog = null;
            }

            return;
        }

        // The loading dialog cannot be dismissed by a tap outside. Its cancel button stops
        // PlayService. A dialog still shown from an earlier loading is dismissed first.
        showProgress(false);
        pdialog = new ProgressDialog(context);
        pdialog.setMessage(getString(R.string.loading));
        pdialog.setCancelable(false);
        pdialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            MainUtil.stopService(getActivity(), PlayService.class);
            togglePlayPauseButtons();
        });

        // The dialog is shown only while the activity is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            pdialog.show();
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the refresh spinner is stopped at once, because no load will stop it.
        if (!MainUtil.isOnline(context)) {
            MainUtil.showToast(context, R.string.error_no_connection, false);
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // A manual refresh bypasses the six-hour check in loadStations.
        startLoadStations(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When playback is already running, any stale dialog is dismissed and the current song
        // info is requested again.
        if (state == State.STARTED) {
            showProgress(false);
            getCurrentSong();
        }

        togglePlayPauseButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.aldenix.radio05.RECEIVER");
        filter.addAction("ru.aldenix.radio05.RECEIVER_PREPARING");
        filter.addAction("ru.aldenix.radio05.RECEIVER_PREPARED");
        filter.addAction("ru.aldenix.radio05.STARTED");
        filter.addAction("ru.aldenix.radio05.PAUSE");
        filter.addAction("ru.aldenix.radio05.RECEIVER_SONG_INFO");

        // Registered only between onStart and onStop, so broadcasts sent while the fragment is
        // stopped are missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        // Teardown stops any running load and recording, dismisses the dialog and removes the
        // playlist child; the next updatePlaylist adds a new one.
        stopLoad();
        stopRecord();
        showProgress(false);

        if (playlistFragment != null) {
            getParentFragmentManager().beginTransaction().remove(playlistFragment).commitAllowingStateLoss();
            playlistFragment = null;
        }

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is passed to the drawer toggle, and true is returned whether or not the
        // toggle handled it.
        drawerToggle.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onItemClick(int pos) {
        // Tapping the station that is already playing pauses it; any other tap selects that
        // station and plays it.
        if (position == pos && state == State.STARTED) {
            pauseRadio();
        } else {
            position = pos;
            selectRadioAt(pos, true);
        }

        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array, as when the request is interrupted, is ignored.
        if (permissions.length == 0) {
            return;
        }

        if (requestCode == REQUEST_PERMISSION_FOR_RECORD) {
            // Success needs the result lengths to match and every result to be granted. For
            // example, two requested with one denied gives false.
            boolean success = grantResults.length == permissions.length;

            for (int res : grantResults) {
                success = success && (res == PackageManager.PERMISSION_GRANTED);
            }

            if (success) {
                // performClick goes back through onClick to startRecord, which repeats the state
                // and permission checks.
                recordBtn.performClick();
            } else {
                MainUtil.showToast(context, R.string.grant_permissions_to_start_record, false);
            }
        } else if (requestCode == REQUEST_PERMISSION_FOR_DOWNLOAD) {
            boolean success = grantResults.length == permissions.length;

            for (int res : grantResults) {
                success = success && (res == PackageManager.PERMISSION_GRANTED);
            }

            if (success) {
                startDownload();
            } else {
                MainUtil.showToast(context, R.string.grant_permission_to_download_file, false);
            }
        }
    }

    /**
     * Any action with an optional "msg" extra shows that message as a toast. The
     * "ru.aldenix.radio05.RECEIVER" action has no case below, so that toast is all it does.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null || TextUtils.isEmpty(action)) {
                return;
            }

            String msg = intent.getStringExtra("msg");
            if (!TextUtils.isEmpty(msg)) {
                MainUtil.showToast(context, msg, false);
            }

            switch (action) {
                case "ru.aldenix.radio05.PAUSE":
                case "ru.aldenix.radio05.STARTED":
                    // PAUSE and STARTED are handled the same way, because togglePlayPauseButtons
                    // reads the static state.
                    showProgress(false);
                    togglePlayPauseButtons();
                    break;

                case "ru.aldenix.radio05.RECEIVER_PREPARING":
                    // Preparing shows the loading dialog; it closes on the PREPARED, STARTED or
                    // PAUSE actions, or through its cancel button.
                    showProgress(true);
                    break;

                case "ru.aldenix.radio05.RECEIVER_PREPARED":
                    showProgress(false);
                    break;

                case "ru.aldenix.radio05.RECEIVER_SONG_INFO":
                    setCurrentSong(intent.getStringExtra("song_name"), intent.getStringExtra("song_download_link"));
                    break;
            }
        }
    }
}

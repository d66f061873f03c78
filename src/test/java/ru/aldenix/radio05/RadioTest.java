/*
 * Drives the radio screen and PlayService end to end. Covered are the station list fetched and
 * stored in AppDatabase, and playback through each of the three engines chosen by the player_type
 * setting. Also covered are the notification with its actions, song-on-air polling, favourites,
 * and pauses caused by audio focus, headset, noisy output and network changes. Helpers read
 * private fields by reflection, such as the service's mPlayer engine and station, and read the
 * notification with id 7. RadioFragment.state and position are static, so assertions read them
 * directly, and the loop over engines calls resetApp between rounds.
 */
package ru.aldenix.radio05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.aldenix.radio05.activity.SongActivity;
import ru.aldenix.radio05.adapter.RadioListAdapter;
import ru.aldenix.radio05.db.AppDatabase;
import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.player.PlayerFactory;
import ru.aldenix.radio05.service.PlayService;
import ru.aldenix.radio05.util.MainUtil;
import ru.aldenix.radio05.view_model.StationViewModel;

/** The radio screen with PlayService, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends AppTestSupport {

    /**
     * The station list is a RecyclerView whose adapter is cast to RadioListAdapter so Station
     * items can be read by position.
     */
    private RadioListAdapter adapter() {
        return (RadioListAdapter) ((RecyclerView) activity.findViewById(R.id.radio_list)).getAdapter();
    }

    private RadioFragment fragment() {
        return (RadioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * laid-out positions can be tapped.
     */
    private void tapStation(int position) {
        RecyclerView list = activity.findViewById(R.id.radio_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump(0);
    }

    /**
     * The engine is the service's private mPlayer, so service must already be set, as it is once
     * playback has begun.
     */
    private AbstractPlayer engine() {
        return ReflectionHelpers.getField(service.get(), "mPlayer");
    }

    private void waitPlaying() {
        // Both the fragment's static state and the engine itself must report playing, so the
        // screen and the audio have to agree.
        waitFor("playback", () -> RadioFragment.state == AbstractPlayer.State.STARTED && engine().isPlaying());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    /**
     * Keeps titles in the order the notification lists them, so a list comparison checks both
     * which buttons are present and their order.
     */
    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * The notification is read afresh on each call because its actions change with the playback
     * state; a missing title fails the test.
     */
    private Notification.Action action(String title) {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /**
     * Returns the resource id the row's state drawable was built from, so it can be compared with
     * R.drawable ids.
     */
    private int rowIcon(int position) {
        RecyclerView list = activity.findViewById(R.id.radio_list);
        ImageView state = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.radio_row_state);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads last_song_name from the given station's air-info endpoint, the value the screen and
     * the notification are expected to show.
     */
    private static String currentSong(String stationId) {
        try {
            return new JSONObject(httpGet("http://stations.example/api/station/" + stationId + "/air-info"))
                    .getString("last_song_name");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stationsAreFetchedStoredAndShownWithOfflineStationsGrey() {
        startWithStations();

        // Position 0 is the first station and position 4 the fifth, which is offline; it is still
        // saved under id 5 and drawn on a grey background.
        assertEquals("Дагестан FM", adapter().getItem(0).getName());
        Station offline = adapter().getItem(4);
        assertEquals("Ретро Горы", offline.getName());
        assertTrue(offline.isOffline());
        assertNotNull(AppDatabase.getDatabase(app()).stationDao().getByIdSync(5));
        RecyclerView list = activity.findViewById(R.id.radio_list);
        View offlineRow = list.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(app().getColor(android.R.color.darker_gray), ((ColorDrawable) offlineRow.getBackground()).getColor());
        assertEquals("Дагестан FM", ((TextView) activity.findViewById(R.id.performerTitle)).getText().toString());

        // After opening the files screen and popping back, the stations LiveData must have exactly
        // one observer rather than one per visit; mObservers is LiveData's private map. The list
        // still has 5 rows.
        shadowOf(activity).clickMenuItem(R.id.menu_files);
        pump(0);
        activity.getSupportFragmentManager().popBackStackImmediate();
        pump(0);
        Object observers = ReflectionHelpers.getField(new ViewModelProvider(activity).get(StationViewModel.class).getStations(), "mObservers");
        assertEquals("one observer for the screen shown again", 1, (int) ReflectionHelpers.callInstanceMethod(observers, "size"));
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    public void refreshWithoutNetworkSaysNoConnection() {
        startWithStations();
        // With no active network, a refresh shows the no-connection toast.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        fragment().onRefresh();

        assertEquals(app().getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPlayerPlaysPausesResumesAndCloses() {
        // Each round sets the engine and registers the stream with ShadowMediaPlayer as 60000 ms
        // long with a 100 ms preparation delay. It then starts the screen fresh.
        for (String type : new String[]{"default", "exoplayer", "exoplayer2"}) {
            MainUtil.getShare(app()).edit().putString("player_type", type).apply();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example/stream/1/main"),
                    new ShadowMediaPlayer.MediaInfo(60000, 100));
            startWithStations();

            tapStation(0);
            waitPlaying();
            // The setting maps to engine classes: default to DefaultPlayer, exoplayer to
            // ExoPlayer, exoplayer2 to ExoPlayer2.
            assertEquals(type, "default".equals(type) ? "DefaultPlayer" : "exoplayer".equals(type) ? "ExoPlayer" : "ExoPlayer2",
                    engine().getClass().getSimpleName());
            assertEquals("Дагестан FM", notification().extras.getString(Notification.EXTRA_TEXT));
            // While playing, the notification text is the station name, and it carries exactly two
            // actions, pause and close, in that order.
            assertEquals(List.of("Пауза", "Закрыть"), actions(notification()));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseBtn).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.playBtn).getVisibility());
            // The row icon follows the state: the pause icon while playing, the play icon once
            // paused.
            assertEquals(R.drawable.ic_pause_black_32dp, rowIcon(0));

            click(R.id.pauseBtn);
            waitFor("pause", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);
            assertFalse(engine().isPlaying());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.playBtn).getVisibility());
            assertEquals(R.drawable.ic_play_black_32dp, rowIcon(0));

            click(R.id.playBtn);
            waitPlaying();

            // Tapping the station that is already playing pauses it.
            tapStation(0);
            waitFor("pause by tapping the station", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);
            assertFalse(engine().isPlaying());

            // Once paused, the notification offers a play action, and sending it resumes playback.
            sendPendingIntent(action("Играть"));
            waitPlaying();

            sendPendingIntent(action("Пауза"));
            waitFor("pause from the notification", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);

            // The close action ends the service, after which service becomes null; resetApp then
            // clears state before the next engine.
            sendPendingIntent(action("Закрыть"));
            waitFor("service closed", () -> service == null);
            resetApp();
        }
    }

    @Test
    public void eachPlayerStartsOnToggleWhenPreparedAndPlaysAgainAfterAStop() throws Exception {
        // a device's MediaPlayer refuses calls in the wrong state
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Registered once for all rounds. Each round builds its engine through PlayerFactory,
        // without the service.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example/stream/1/main"),
                new ShadowMediaPlayer.MediaInfo(60000, 100));
        for (String type : new String[]{"default", "exoplayer", "exoplayer2"}) {
            MainUtil.getShare(app()).edit().putString("player_type", type).apply();
            AbstractPlayer player = PlayerFactory.make(app());
            player.init();
            // A one-element array lets the lambda set a flag, since captured locals must be
            // effectively final.
            boolean[] prepared = {false};
            player.setOnPreparedListener(p -> prepared[0] = true);
            player.setDataSource(Uri.parse("http://stream.example/stream/1/main"));
            player.prepareAsync();
            waitFor(type + " prepared", () -> prepared[0]);

            // Toggling after preparation starts playback, and togglePlayStop then stops
            // synchronously. A second togglePlayStop must play again, which for an engine driving
            // a MediaPlayer under emulated state checks means preparing again after stop.
            player.togglePlayPause();
            waitFor(type + " playing", player::isPlaying);
            player.togglePlayStop();
            assertEquals(AbstractPlayer.State.STOPPED, player.getState());
            player.togglePlayStop();
            waitFor(type + " playing after a stop", player::isPlaying);
            player.release();
        }
    }

    /**
     * PendingIntent.send throws the checked CanceledException, which is turned into an assertion
     * failure; the queued work is then pumped.
     */
    private void sendPendingIntent(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        pump(0);
    }

    @Test
    public void linkFollowsPlayQuality() {
        // Only create() runs before the private getLink is called by reflection.
        PlayService playService = Robolectric.buildService(PlayService.class).create().get();
        Station all = station("main", "low", "medium", "high");
        Station mediumOnly = station("main", "", "medium", "");
        Station none = station("main", "", "", "");
        // Each row holds a play_quality setting, then the expected link for a station with all
        // links, for one with only a medium link, and for one with none. For example, high with
        // the medium-only station gives main, not medium, while low gives medium. An empty setting
        // gives main for all three stations.
        String[][] cases = {
                {"high", "high", "main", "main"},
                {"medium", "medium", "medium", "main"},
                {"low", "low", "medium", "main"},
                {"", "main", "main", "main"},
        };
        for (String[] c : cases) {
            MainUtil.getShare(app()).edit().putString("play_quality", c[0]).apply();
            // The quality value serves as the failure message, naming the failing row.
            assertEquals(c[0], c[1], ReflectionHelpers.callInstanceMethod(playService, "getLink", ReflectionHelpers.ClassParameter.from(Station.class, all)));
            assertEquals(c[0], c[2], ReflectionHelpers.callInstanceMethod(playService, "getLink", ReflectionHelpers.ClassParameter.from(Station.class, mediumOnly)));
            assertEquals(c[0], c[3], ReflectionHelpers.callInstanceMethod(playService, "getLink", ReflectionHelpers.ClassParameter.from(Station.class, none)));
        }
    }

    /**
     * Builds a Station from links only; an empty string means there is no link at that quality.
     */
    private static Station station(String link, String low, String medium, String high) {
        Station station = new Station();
        station.setLink(link);
        station.setLowLink(low);
        station.setMediumLink(medium);
        station.setHighLink(high);
        return station;
    }

    @Test
    public void previousAndNextSelectTheNeighbourAndPlayOnlyWhenPlaying() {
        startWithStations();
        // On the first of five stations, previous is off. Next shows the second station's name
        // without starting a service, because nothing was playing.
        assertFalse(activity.findViewById(R.id.prevBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.nextBtn).isEnabled());

        click(R.id.nextBtn);
        assertEquals("Каспий Радио", ((TextView) activity.findViewById(R.id.performerTitle)).getText().toString());
        assertNull(service);
        assertTrue(activity.findViewById(R.id.prevBtn).isEnabled());

        click(R.id.playBtn);
        waitPlaying();
        // While playing, next moves playback to the third station, id 3, which is checked on the
        // service's private station field.
        click(R.id.nextBtn);
        waitFor("next station playing", () -> engine().isPlaying()
                && ((Station) ReflectionHelpers.getField(service.get(), "station")).getId() == 3);

        click(R.id.nextBtn);
        // Two more steps reach position 4, the last, where next is disabled.
        click(R.id.nextBtn);
        assertEquals(4, RadioFragment.position);
        assertFalse(activity.findViewById(R.id.nextBtn).isEnabled());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        // Two preparing broadcasts in a row followed by one prepared must leave no dialog showing,
        // so a repeated preparing message may not leave a second loading dialog open.
        broadcasts.sendBroadcast(new Intent(PlayService.PlayAction.RECEIVER_PREPARING));
        broadcasts.sendBroadcast(new Intent(PlayService.PlayAction.RECEIVER_PREPARING));
        broadcasts.sendBroadcast(new Intent(PlayService.PlayAction.RECEIVER_PREPARED));
        pump(0);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("loading dialog left on screen", dialog.isShowing());
        }
    }

    @Test
    public void songOnAirShowsOnScreenAndInNotificationWithItsMenu() {
        startWithStations();
        tapStation(0);
        waitPlaying();
        TextView song = activity.findViewById(R.id.songTitle);
        // The screen's song line must match the station's last_song_name, and the notification
        // title carries the same text.
        waitFor("song on air", () -> song.getText().toString().equals(currentSong("1")));
        assertEquals(currentSong("1"), notification().extras.getString(Notification.EXTRA_TITLE));

        // Each tap on the song line opens a menu whose items are picked by their string resource
        // text. The items tested are copy to clipboard, search in SongActivity with the song as
        // query, and a YouTube search results address.
        song.performClick();
        clickMenuItem(app().getString(R.string.copy_name));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(currentSong("1"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        song.performClick();
        clickMenuItem(app().getString(R.string.search_music));
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(currentSong("1"), search.getStringExtra("query"));

        song.performClick();
        clickMenuItem(app().getString(R.string.search_on_youtube));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.youtube.com/results?search_query="));
    }

    @Test
    public void songInfoIsNotPolledWhenSwitchedOffOrForStationsWithoutIt() {
        // With song info switched off, the service keeps no worker while playing.
        MainUtil.getShare(app()).edit().putBoolean("song_info_enabled", false).apply();
        startWithStations();
        tapStation(0);
        waitPlaying();
        assertNull(ReflectionHelpers.getField(service.get(), "worker"));

        MainUtil.getShare(app()).edit().putBoolean("song_info_enabled", true).apply();
        // With song info on again, the station at position 3 still gets no worker, since it has no
        // song info to poll.
        tapStation(3);
        waitPlaying();
        assertNull(ReflectionHelpers.getField(service.get(), "worker"));
    }

    @Test
    public void favouritesAreStoredSortedFirstAndKeptWhenStationsAreFetchedAgain() {
        startWithStations();
        // Two steps select position 2, the station with id 3, which then becomes a favourite and
        // moves to the top of the list.
        click(R.id.nextBtn);
        click(R.id.nextBtn);

        click(R.id.setFavoriteBtn);
        waitFor("favourite first", () -> adapter().getItem(0).getId() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unsetFavoriteBtn).getVisibility());
        assertEquals(View.VISIBLE, ((RecyclerView) activity.findViewById(R.id.radio_list))
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radio_row_favorite).getVisibility());

        // last_update_time changes when stations are fetched again, so the wait ends once the
        // refresh has stored new data. The favourite flag must survive that fetch in the database
        // and keep the station first.
        long before = MainUtil.getShare(app()).getLong("last_update_time", 0);
        fragment().onRefresh();
        waitFor("stations fetched again", () -> MainUtil.getShare(app()).getLong("last_update_time", 0) != before);
        pump(100);
        assertTrue(AppDatabase.getDatabase(app()).stationDao().getByIdSync(3).isFavorite());
        assertEquals(3, adapter().getItem(0).getId());

        // Clearing the favourite returns station 1 to the top.
        click(R.id.unsetFavoriteBtn);
        waitFor("favourite cleared", () -> adapter().getItem(0).getId() == 1);
    }

    @Test
    public void interruptionsPauseAndResume() {
        // Only the exoplayer2 engine is used here, so its inner media3 ExoPlayer can be read from
        // the player field to check the volume.
        MainUtil.getShare(app()).edit().putString("player_type", "exoplayer2").apply();
        startWithStations();
        tapStation(0);
        waitPlaying();
        AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        androidx.media3.exoplayer.ExoPlayer media3 = ReflectionHelpers.getField(engine(), "player");

        // A duckable loss halves the volume to 0.5 and a gain restores 1; a transient loss pauses,
        // and a later gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.5f, media3.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, media3.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        pump(0);
        assertEquals(AbstractPlayer.State.PAUSED, RadioFragment.state);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitPlaying();
        assertEquals(1f, media3.getVolume(), 0f);
        // playStartTime is read while playing; a duck followed by a gain must leave it unchanged,
        // which shows playback was not restarted.
        long playingSince = ReflectionHelpers.getField(service.get(), "playStartTime");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        pump(5);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("a gain after a duck does not start playback again", playingSince, (long) ReflectionHelpers.getField(service.get(), "playStartTime"));

        // Headset state 0 means unplugged and pauses playback, and state 1 resumes it. This only
        // applies to a pause the service made itself, not to one the user chose.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor("pause on unplug", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitPlaying();
        click(R.id.pauseBtn);
        waitFor("pause", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        pump(100);
        assertEquals("a pause the user made stays", AbstractPlayer.State.PAUSED, RadioFragment.state);
        click(R.id.playBtn);
        waitPlaying();

        // Becoming noisy pauses with no automatic resume, so play is pressed by hand.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("pause on becoming noisy", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);
        click(R.id.playBtn);
        waitPlaying();

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored. Losing the network pauses playback,
        // and its return resumes it.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("pause when the network is lost", () -> RadioFragment.state == AbstractPlayer.State.PAUSED);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitPlaying();
    }
}

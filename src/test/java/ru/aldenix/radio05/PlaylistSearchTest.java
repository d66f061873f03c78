/*
 * Exercises the song playlist in two places and the music search in SongActivity: under the radio
 * screen the playlist follows the chosen station, while the menu's own playlist screen is
 * unfiltered. Expected playlists come straight from the server through serverPlaylist, and shown
 * reads what the list adapter holds; both are sets of song names. The tests call fragment listener
 * methods directly and read static playback fields on RadioFragment and SongFragment, so those
 * fields carry state between the screens and the assertions. Waiting, starting the station screen
 * and HTTP access come from AppTestSupport.
 */
package ru.aldenix.radio05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.activity.SongActivity;
import ru.aldenix.radio05.fragment.PlaylistFragment;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.fragment.SongFragment;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.service.PlayService;
import ru.aldenix.radio05.util.MainUtil;

/** The playlist, under the radio and on its own screen, and the music search. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSearchTest extends AppTestSupport {

    /**
     * Fetches one playlist page from the server and returns its song names in answer order. The
     * query is appended to a URL that already has parameters, so it must start with an ampersand,
     * as in "&page=1&station_id=1". A JSONException becomes an AssertionError, so callers need no
     * throws clause.
     */
    private static Set<String> serverPlaylist(String query) {
        try {
            JSONArray items = new JSONArray(httpGet("http://station.example/get.php?playlist&limit=20" + query));
            Set<String> names = new LinkedHashSet<>();
            for (int i = 0; i < items.length(); i++) {
                names.add(items.getJSONObject(i).getString("name"));
            }
            return names;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the song name of every adapter row, in row order; each item must be a PlaylistItem or
     * the cast throws.
     */
    private static Set<String> shown(ListView list) {
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ru.aldenix.radio05.model.PlaylistItem) list.getAdapter().getItem(i)).getSongName());
        }
        // A repeated name collapses in the set, so 20 rows holding 19 distinct names compare 20
        // against 19 and fail.
        assertEquals("no name twice", list.getAdapter().getCount(), names.size());
        return names;
    }

    @Test
    public void radioScreenShowsTheStationsPlaylistAndFollowsTheStation() {
        // The setting is written before the activity starts, so the radio screen is built with the
        // playlist switched on.
        MainUtil.getShare(app()).edit().putBoolean("radio_playlist_enabled", true).apply();
        MainActivity activity = startWithStations();
        activity.findViewById(R.id.playBtn).performClick();
        waitFor("playlist", () -> activity.findViewById(R.id.playlist_lv) != null
                && ((ListView) activity.findViewById(R.id.playlist_lv)).getCount() > 0);
        ListView list = activity.findViewById(R.id.playlist_lv);
        // Set equality ignores order, so this checks that station 1's first page has the same
        // names, not that they come in the same order.
        assertEquals(serverPlaylist("&page=1&station_id=1"), shown(list));
        // Under the radio the search block stays hidden; the playlist's own screen shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.search_block).getVisibility());
        TextView stationName = laidOut(list).getChildAt(0).findViewById(R.id.playlist_row_station_name);
        assertEquals("Дагестан FM", stationName.getText().toString());

        // The radio screen's playlist is looked up by its tag rather than by the container id.
        PlaylistFragment playlist = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentByTag("radio_playlist");
        playlist.onRefresh();
        waitFor("refreshed playlist", () -> list.getCount() > 0);
        assertEquals(serverPlaylist("&page=1&station_id=1"), shown(list));

        // Moving to the next station must replace the list with station 2's first page; the
        // condition waits for that exact set, not merely for a non-empty list.
        activity.findViewById(R.id.nextBtn).performClick();
        waitFor("next station's playlist", () -> list.getCount() > 0
                && shown(list).equals(serverPlaylist("&page=1&station_id=2")));
    }

    /**
     * Opens the playlist through its menu item and returns once the list view exists and has rows.
     */
    private MainActivity openPlaylistScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_playlist);
        waitFor("playlist", () -> activity.findViewById(R.id.playlist_lv) != null
                && ((ListView) activity.findViewById(R.id.playlist_lv)).getCount() > 0);
        return activity;
    }

    @Test
    public void playlistScreenSearchesAndOpensTheMusicSearch() {
        MainActivity activity = openPlaylistScreen();
        ListView list = activity.findViewById(R.id.playlist_lv);
        // With no station_id, this screen shows the unfiltered first page.
        assertEquals(serverPlaylist("&page=1"), shown(list));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_block).getVisibility());

        laidOut(list).getChildAt(0).performClick();
        Intent song = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongActivity.class.getName(), song.getComponent().getClassName());
        // A LinkedHashSet keeps adapter order, so its first element is the name of the row just
        // tapped, which SongActivity receives as its query.
        assertEquals(shown(list).iterator().next(), song.getStringExtra("query"));

        AutoCompleteTextView search = activity.findViewById(R.id.search_atv);
        // A two-letter query is refused with the toast checked below; a longer query in the next
        // steps opens SongActivity with the typed text.
        search.setText("Ли");
        activity.findViewById(R.id.search_button).performClick();
        assertEquals("Уточните запрос..", ShadowToast.getTextOfLatestToast());
        search.setText("Лезгинка");
        activity.findViewById(R.id.search_button).performClick();
        assertEquals("Лезгинка", shadowOf(activity).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() {
        MainActivity activity = openPlaylistScreen();
        ListView list = activity.findViewById(R.id.playlist_lv);
        PlaylistFragment playlist = (PlaylistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int firstPage = list.getCount();

        // In AbsListView terms these are first visible row 0, 20 rows visible and 20 in total, so
        // the end of the list is in view. The second call comes before the first load finishes and
        // must not request another page; the page field reading 2 confirms this below.
        playlist.onScroll(list, 0, 20, 20);
        playlist.onScroll(list, 0, 20, 20);
        waitFor("second page", () -> list.getCount() > firstPage);

        assertEquals(2, (int) ReflectionHelpers.getField(playlist, "page"));
        Set<String> expected = serverPlaylist("&page=1");
        // The expected list is pages 1 and 2 together; a name repeated across the two pages would
        // also fail shown's count check.
        expected.addAll(serverPlaylist("&page=2"));
        assertEquals(expected, shown(list));

        // A refresh goes back to the first page, and the next scroll must load page 2 again,
        // giving the same set as before.
        playlist.onRefresh();
        waitFor("refreshed", () -> list.getCount() == firstPage);
        playlist.onScroll(list, 0, 20, 20);
        waitFor("second page after the refresh", () -> list.getCount() > firstPage);
        assertEquals(expected, shown(list));

        // Feeds a one-song answer straight into the fragment's result callback under the
        // playlist_result key, so a page shorter than the limit of 20 must still be displayed.
        playlist.taskCompleted("[{\"name\":\"Последняя - Песня\",\"station_name\":\"Дагестан FM\"}]", "playlist_result");
        assertTrue("a last page of one song is shown", shown(list).contains("Последняя - Песня"));
    }

    /**
     * Starts SongActivity with the query extra, as the playlist row and the search button do, and
     * pumps once before the caller starts waiting.
     */
    private SongActivity search(String query) {
        SongActivity activity = Robolectric.buildActivity(SongActivity.class,
                new Intent(app(), SongActivity.class).putExtra("query", query)).setup().get();
        pump(0);
        return activity;
    }

    @Test
    public void musicSearchListsPlaysPausesGoesOnAndDownloads() {
        // Marking the radio as started makes the first song tap stop PlayService, which the next
        // stopped service confirms.
        RadioFragment.state = AbstractPlayer.State.STARTED;
        SongActivity activity = search("Ансамбль");
        ListView songs = activity.findViewById(R.id.songs_lv);
        waitFor("results", () -> songs.getCount() == 2);
        // The title is a fixed prefix followed by the query text.
        assertEquals("Поиск: Ансамбль", activity.getTitle().toString());
        TextView first = laidOut(songs).getChildAt(0).findViewById(R.id.song_row_title);
        assertEquals("Ансамбль Лезгинка - Танец орла", first.getText().toString());

        laidOut(songs).getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        assertEquals(PlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        waitFor("song playing", () -> SongFragment.state == AbstractPlayer.State.STARTED);
        // A tap on the playing row pauses at once, so no wait is needed.
        laidOut(songs).getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        assertEquals(AbstractPlayer.State.PAUSED, SongFragment.state);
        laidOut(songs).getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        // A third tap on the same row ends with position 1, the second song, playing.
        waitFor("next song playing", () -> SongFragment.currentPosition == 1 && SongFragment.state == AbstractPlayer.State.STARTED);

        laidOut(songs).getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        // The next tap brings up a dialog whose negative button cancels, and 3000 ms later the
        // song still has not started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(3000);
        assertEquals("a cancelled song does not start", AbstractPlayer.State.STOPPED, SongFragment.state);
        laidOut(songs).getChildAt(0).findViewById(R.id.play_pause_clickable_container).performClick();
        waitFor("the song plays when tapped again", () -> SongFragment.state == AbstractPlayer.State.STARTED);

        // The second row's download icon queues one DownloadManager request for that song's file
        // and confirms it with a toast.
        laidOut(songs).getChildAt(1).findViewById(R.id.song_download_icon).performClick();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("http://stream.example/songs/24.wav"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        assertEquals(app().getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void musicSearchWithNoResultSaysNothingFound() {
        // A query with no match ends in the search_empty toast.
        search("zzzz");
        waitFor("answer", () -> app().getString(R.string.search_empty).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void musicSearchErrorAnswerSaysTryLater() {
        // An empty query gets an error answer, which is shown as the try-later toast.
        search("");
        waitFor("answer", () -> app().getString(R.string.error_try_later).equals(ShadowToast.getTextOfLatestToast()));
    }
}

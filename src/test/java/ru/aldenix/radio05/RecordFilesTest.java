/*
 * Robolectric tests that drive MainActivity through three features: recording the playing stream
 * or the microphone, downloading the song on air, and the files screen. They check toasts, view
 * visibility, files written under MainUtil.getFilesDir, and private fields read by reflection.
 * startAndPlay and openFiles put the app into a known screen. songFile writes audio fetched over
 * HTTP with chosen modification times, so each test controls the order in which the files screen
 * lists them. The tests share static player state through RadioFragment.state, FileFragment.state
 * and FileFragment.currentPosition, which several waits poll.
 */
package ru.aldenix.radio05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.fragment.FileFragment;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.recorder.StreamRecorder;
import ru.aldenix.radio05.service.PlayService;
import ru.aldenix.radio05.util.MainUtil;

/** Recording, the download of the song on air and the files screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordFilesTest extends AppTestSupport {

    /**
     * Recording needs playback in the STARTED state, so each recording test that succeeds begins
     * here; without it the record button only shows the "play radio" toast.
     */
    private void startAndPlay() {
        startWithStations();
        click(R.id.playBtn);
        waitFor("playback", () -> RadioFragment.state == AbstractPlayer.State.STARTED);
    }

    /**
     * The cast assumes the radio screen is the fragment in fragment_container; with any other
     * screen shown it throws ClassCastException.
     */
    private RadioFragment radio() {
        return (RadioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * listFiles gives null while the folder does not exist yet, so the empty array lets the length
     * checks read 0 instead of throwing.
     */
    private static File[] recordings() {
        File[] files = new File(MainUtil.getFilesDir(app())).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void recordingTheStreamSavesItsBytesToAWavFile() {
        startAndPlay();
        click(R.id.recordBtn);
        assertEquals(app().getString(R.string.recording), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordStopBtn).getVisibility());
        // Waiting for a single file over 20000 bytes makes sure stop is pressed only after stream
        // data has really been written.
        waitFor("recorded bytes", () -> recordings().length == 1 && recordings()[0].length() > 20000);
        // The recorder is taken before stopping, so its filePath can still be polled after the
        // stop.
        StreamRecorder recorder = ReflectionHelpers.getField(radio(), "recorder");

        click(R.id.recordStopBtn);
        // The wait ends only when filePath is set and the one file in the folder is that path, so
        // the file is checked under its final name.
        waitFor("the stopped recording's file", () -> ReflectionHelpers.getField(recorder, "filePath") != null
                && recordings()[0].equals(new File((String) ReflectionHelpers.getField(recorder, "filePath"))));
        assertEquals(app().getString(R.string.folder_is, MainUtil.getFilesDir(app())), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordBtn).getVisibility());
        File file = recordings()[0];
        // The name must end with a closing bracket followed by the .wav extension.
        assertTrue(file.getName(), file.getName().endsWith("].wav"));
        // A WAV file starts with the four ASCII bytes "RIFF"; copyOf keeps just those.
        assertEquals("RIFF", new String(Arrays.copyOf(readBytes(file), 4), StandardCharsets.US_ASCII));
    }

    @Test
    public void recordingWhileNothingPlaysAsksToPlayFirst() {
        startWithStations();
        click(R.id.recordBtn);
        assertEquals(app().getString(R.string.play_radio_to_start_record), ShadowToast.getTextOfLatestToast());
        // No file may be created, so the folder is either absent or empty; recordings() gives 0 in
        // both cases.
        assertEquals(0, recordings().length);
    }

    @Test
    public void recordingFromTheMicrophoneAsksForItAndRecordsAac() {
        // The "record_from" value "mic" selects recording through MediaRecorder instead of saving
        // the stream itself.
        MainUtil.getShare(app()).edit().putString("record_from", "mic").apply();
        startAndPlay();
        String[] permissions = {Manifest.permission.RECORD_AUDIO};

        click(R.id.recordBtn);
        // The record button must first ask for RECORD_AUDIO and nothing else.
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Calling the fragment's callback directly with request code 1 and a denial must show the
        // grant-permissions toast.
        radio().onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.grant_permissions_to_start_record), ShadowToast.getTextOfLatestToast());

        // The permission is also granted on the application, so a permission check against the app
        // agrees with the granted result passed next.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        radio().onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pump(0);
        // The recorder's mediaRecorder field is read through its shadow, which reports the source,
        // output path and bitrate it was set up with.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(ReflectionHelpers.getField(radio(), "recorder"), "mediaRecorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mediaRecorder).getAudioSource());
        assertTrue(shadowOf(mediaRecorder).getOutputPath().startsWith(MainUtil.getFilesDir(app())));
        assertTrue(shadowOf(mediaRecorder).getOutputPath().endsWith(".aac"));
        // 128000 bits per second is the expected AAC encoding bitrate.
        assertEquals(128000, shadowOf(mediaRecorder).getAudioEncodingBitRate());
        assertEquals(app().getString(R.string.recording), ShadowToast.getTextOfLatestToast());

        click(R.id.recordStopBtn);
        assertEquals(app().getString(R.string.folder_is, MainUtil.getFilesDir(app())), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadButtonEnqueuesTheSongOnAir() throws Exception {
        startAndPlay();
        // The expected link is read from the same air-info JSON the server gives, so the check
        // compares against last_song_download_link rather than a fixed URL.
        String link = new JSONObject(httpGet("http://stations.example/api/station/1/air-info")).getString("last_song_download_link");
        // The button shows up only once song info has arrived, so the test waits before clicking
        // it.
        waitFor("download button", () -> activity.findViewById(R.id.songDownloadBtn).getVisibility() == View.VISIBLE);

        click(R.id.songDownloadBtn);

        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(link), shadowOf(request).getUri());
        // Downloads go into the same folder the files screen lists.
        assertTrue(shadowOf(request).getDestination().getPath().startsWith(MainUtil.getFilesDir(app())));
        assertEquals(app().getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // A song-info broadcast that has a song_name but no download link must hide the button.
        // LocalBroadcastManager delivers on the main looper, which is why pump runs afterwards.
        Intent songWithoutFile = new Intent(PlayService.PlayAction.RECEIVER_SONG_INFO).putExtra("song_name", "Artist - No File");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(songWithoutFile);
        pump(0);
        assertEquals(View.GONE, activity.findViewById(R.id.songDownloadBtn).getVisibility());
    }

    /**
     * Writes the bytes served for songId into the files folder under the given name. The name's
     * bracketed id need not match songId; the third files below use content "4".
     */
    private File songFile(String name, String songId, long modified) throws IOException {
        File dir = new File(MainUtil.getFilesDir(app()));
        // The folder may not exist before any recording; mkdirs does nothing when it already does.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(httpBytes("http://stream.example/songs/" + songId + ".wav"));
        }
        // The time is set after the write, because writing would reset it to now.
        file.setLastModified(modified);
        return file;
    }

    private FileFragment openFiles() {
        // Each call builds a new activity and replaces the field, so the files screen starts from
        // a fresh MainActivity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_files);
        pump(0);
        return (FileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView filesList() {
        // ListView creates row views only when laid out, so getChildAt is used only on the list
        // returned by laidOut.
        return laidOut(activity.findViewById(R.id.files_list_view));
    }

    /**
     * position is an index among the row views, which equals the list position only while the list
     * is scrolled to its top.
     */
    private void tapFile(int position) {
        filesList().getChildAt(position).performClick();
        pump(0);
    }

    @Test
    public void filesAreListedNewestFirstPlayedPausedAndTheNextPlaysAtTheEnd() throws IOException {
        // Modification times of 1,000,000 and 2,000,000 ms make this the older file. For example,
        // "New_Song_[stations.example]_[2].wav" is expected to show as the title "New Song".
        songFile("Old_Song_[stations.example]_[1].wav", "1", 1_000_000L);
        songFile("New_Song_[stations.example]_[2].wav", "2", 2_000_000L);
        FileFragment files = openFiles();
        ListView list = filesList();
        assertEquals("New Song", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Old Song", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // Tapping the same row plays, then pauses, then resumes.
        tapFile(0);
        waitFor("file playing", () -> FileFragment.state == AbstractPlayer.State.STARTED);
        ImageView icon = filesList().getChildAt(0).findViewById(R.id.play_pause_icon);
        // The playing row is identified by the pause drawable's resource id.
        assertEquals(R.drawable.ic_pause_white_32dp, shadowOf(icon.getDrawable()).getCreatedFromResId());

        tapFile(0);
        assertEquals(AbstractPlayer.State.PAUSED, FileFragment.state);
        tapFile(0);
        waitFor("file playing again", () -> FileFragment.state == AbstractPlayer.State.STARTED);

        // No tap follows: when row 0's file ends, playback must move on to position 1, the older
        // song.
        waitFor("next file playing", () -> FileFragment.currentPosition == 1 && FileFragment.state == AbstractPlayer.State.STARTED);

        // A file added while the screen is open must appear only after onRefresh, giving 3 rows.
        songFile("Newest_Song_[stations.example]_[3].wav", "4", 3_000_000L);
        files.onRefresh();
        assertEquals(3, filesList().getCount());
    }

    @Test
    public void theFilesScreenKeepsItsPlayerWhenShownAgainAndStartsAfreshWhenOpenedAgain() throws IOException {
        songFile("Only_Song_[stations.example]_[1].wav", "1", 1_000_000L);
        FileFragment files = openFiles();
        tapFile(0);
        waitFor("file playing", () -> FileFragment.state == AbstractPlayer.State.STARTED);
        // The player object is kept so the later check can confirm the same instance survives
        // leaving the screen.
        AbstractPlayer player = ReflectionHelpers.getField(files, "player");

        // Opening About and popping back returns to the same fragment; its player is the same
        // object, and since it is still playing, a tap pauses it.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        pump(0);
        activity.getSupportFragmentManager().popBackStackImmediate();
        pump(0);
        assertSame(player, ReflectionHelpers.getField(files, "player"));
        tapFile(0);
        assertEquals(AbstractPlayer.State.PAUSED, FileFragment.state);

        // Popping and choosing files again opens the screen anew; this time the first tap must
        // start playback instead of pausing it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(activity).clickMenuItem(R.id.menu_files);
        pump(0);
        tapFile(0);
        waitFor("file playing on the reopened screen", () -> FileFragment.state == AbstractPlayer.State.STARTED);
    }

    @Test
    public void longPressCopiesSharesSearchesAndDeletesKeepingThePlayingPosition() throws IOException {
        // Descending times order the rows First, Second, Third, so tapping position 2 plays Third.
        songFile("First_Song_[stations.example]_[1].wav", "1", 3_000_000L);
        File second = songFile("Second_Song_[stations.example]_[2].wav", "2", 2_000_000L);
        songFile("Third_Song_[stations.example]_[3].wav", "4", 1_000_000L);
        openFiles();
        tapFile(2);
        waitFor("third playing", () -> FileFragment.state == AbstractPlayer.State.STARTED);

        filesList().getChildAt(0).performLongClick();
        clickMenuItem(app().getString(R.string.copy_name));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // copy_name copies the full file name, brackets and extension included.
        assertEquals("First_Song_[stations.example]_[1].wav", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        filesList().getChildAt(1).performLongClick();
        clickMenuItem(app().getString(R.string.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI from the app's provider authority, not as a file
        // path.
        assertEquals("content", stream.getScheme());
        assertEquals("ru.aldenix.radio05.provider", stream.getAuthority());

        filesList().getChildAt(1).performLongClick();
        clickMenuItem(app().getString(R.string.search_on_yandex_music));
        // The search URL carries the title with its space as is, not percent-encoded.
        assertEquals("https://music.yandex.ru/search?text=Second Song", shadowOf(activity).getNextStartedActivity().getDataString());

        filesList().getChildAt(1).performLongClick();
        // Deleting row 1 removes Second; the playing Third moves from position 2 to 1 and must
        // keep STARTED.
        clickMenuItem(app().getString(R.string.delete));
        assertFalse(second.exists());
        assertEquals(2, filesList().getCount());
        assertEquals(1, FileFragment.currentPosition);
        assertEquals(AbstractPlayer.State.STARTED, FileFragment.state);
    }

    @Test
    public void theRecordingsExtensionFollowsTheStreamsContentType() throws Exception {
        // The server listens on a free port (0). The query gives the Content-Type with '_' for
        // '/', so "audio_x-wav" is sent as "audio/x-wav". The path /gone answers 404, and every
        // body is 4 bytes.
        HttpServer typed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        typed.createContext("/", exchange -> {
            String type = exchange.getRequestURI().getQuery();
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type.replace('_', '/'));
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        typed.start();
        try {
            String base = "http://localhost:" + typed.getAddress().getPort() + "/?";
            assertEquals(".ogg", recordedExtension(base + "audio_ogg"));
            assertEquals(".wav", recordedExtension(base + "audio_wav"));
            assertEquals(".wav", recordedExtension(base + "audio_x-wav"));
            assertEquals(".mp3", recordedExtension(base + "audio_mpeg"));
            assertNull(recordedExtension(base + "text_html"));
            // Removing the "?" leaves no query, so the handler sets no Content-Type; this case
            // must still give ".mp3".
            assertEquals("no content type", ".mp3", recordedExtension(base.replace("?", "")));
            // With the 404 path, filePath must end up null.
            assertNull("a failed request", recordedExtension(base.replace("/?", "/gone?") + "audio_mpeg"));
        } finally {
            typed.stop(0);
        }
    }

    /**
     * Records a link with a new recorder into a fresh temp folder under the name "name". It
     * returns the text from the last '.' of the path filePath changes to, or null when it becomes
     * null.
     */
    private String recordedExtension(String link) throws IOException {
        StreamRecorder recorder = new StreamRecorder(app());
        recorder.init();
        recorder.setDataSource(link);
        File dir = Files.createTempDirectory("rec").toFile();
        recorder.setDataDestination(dir.getPath(), "name");
        recorder.start();
        String unfinished = dir.getPath() + File.separator + "name";
        // filePath starts as the extensionless path, so the wait ends once an extension has been
        // chosen or the path has been cleared.
        waitFor("recording", () -> !unfinished.equals(ReflectionHelpers.getField(recorder, "filePath")));
        String path = ReflectionHelpers.getField(recorder, "filePath");
        // For example, a path ending in "name.mp3" gives ".mp3".
        return path == null ? null : path.substring(path.lastIndexOf('.'));
    }

    private static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // The checked IOException is rethrown as an AssertionError, so callers need no throws
            // clause and a read failure fails the test.
            throw new AssertionError(e);
        }
    }
}

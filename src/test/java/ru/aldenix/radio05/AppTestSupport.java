package ru.aldenix.radio05;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.db.AppDatabase;
import ru.aldenix.radio05.fragment.FileFragment;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.fragment.SongFragment;
import ru.aldenix.radio05.service.PlayService;
import stub.RadioServer;

/**
 * Runs the app against the server stand-in. Robolectric does not run started services itself, so
 * pump() hands the intents the app starts PlayService with to one PlayService, as Android would,
 * and destroys it when the app stops it or it stops itself.
 */
public abstract class AppTestSupport {

    protected static RadioServer server;
    protected MainActivity activity;
    protected ServiceController<PlayService> service;
    private int startId;

    @BeforeClass
    public static void startServer() throws IOException {
        // what is on air stays put while a test compares the app's screen with the server
        server = RadioServer.start(() -> 1_800_000_000_000L);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Android creates the providers a manifest declares as the process starts; Robolectric does
     * not. Firebase starts once per JVM, as once per app process: a second start would open its
     * data stores twice.
     */
    @Before
    public void startFirebase() {
        if (FirebaseApp.getApps(app()).isEmpty()) {
            // Android's own handler for uncaught exceptions, which Crashlytics hands them on to
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            }
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.aldenix.radio05.firebaseinitprovider");
        }
    }

    /** The app keeps state in statics, which outlive a test in Robolectric's sandbox. */
    @After
    public void resetApp() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        pump(0);
        // lets an open that a screen's query began on Room's thread end first: close() deadlocks with it
        AppDatabase.getDatabase(app()).getOpenHelper().getWritableDatabase();
        AppDatabase.destroyDatabaseInstance();
        RadioFragment.state = null;
        RadioFragment.position = 0;
        ReflectionHelpers.setStaticField(RadioFragment.class, "station", null);
        SongFragment.state = null;
        SongFragment.currentPosition = -1;
        FileFragment.state = null;
        FileFragment.currentPosition = -1;
        ReflectionHelpers.setStaticField(ru.aldenix.radio05.util.AdsUtil.class, "interstitialAdsShowedAt", 0L);
        ReflectionHelpers.setStaticField(ru.aldenix.radio05.util.AdsUtil.class, "adView", null);
        ReflectionHelpers.setStaticField(ru.aldenix.radio05.receiver.PlayerReceiver.class, "isHeadsetPaused", false);
        ReflectionHelpers.setStaticField(ru.aldenix.radio05.receiver.PlayerReceiver.class, "isNetworkPaused", false);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app and waits until the drawer lists the stand-in's five stations. */
    protected MainActivity startWithStations() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("stations", () -> ((RecyclerView) activity.findViewById(R.id.radio_list)).getAdapter().getItemCount() == 5);
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        pump(0);
    }

    /** Runs the main looper for ms of clock and hands started and stopped services on. */
    protected void pump(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!PlayService.class.getName().equals(intent.getComponent().getClassName())) {
                continue; // Firebase's own services
            }
            if (service == null) {
                service = Robolectric.buildService(PlayService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null && (shadowOf(app()).getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A GET through the server stand-in, as the app makes it. */
    protected static byte[] httpBytes(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static String httpGet(String url) {
        return new String(httpBytes(url), StandardCharsets.UTF_8);
    }

    /** Lays the list out on a tall screen, so that its rows exist. */
    protected static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Picks the item with this title in the popup menu shown last. */
    protected void clickMenuItem(String title) {
        ListView list = listIn(shadowOf(app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                list.performItemClick(null, i, 0);
                pump(0);
                return;
            }
        }
        fail("no menu item " + title);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Pumps until the condition holds, as the app runs on with its threads and the server. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pump(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

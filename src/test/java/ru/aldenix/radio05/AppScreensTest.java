/*
 * Robolectric tests that drive MainActivity through its menu and its start-up. They check what the
 * about, settings, ad and purchase code leaves behind: started intents, toasts, shared preferences
 * and static AdsUtil fields read by reflection. Some tests call MainUtil, PreferencesUtil,
 * AdsUtil, BillingUtil and DBUtil directly to pin down their counting, clamping and table rules.
 * Each test builds its own activity, and the base class resets the app's statics afterwards.
 */
package ru.aldenix.radio05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.player.PlayerFactory;
import ru.aldenix.radio05.util.AdsUtil;
import ru.aldenix.radio05.util.BillingUtil;
import ru.aldenix.radio05.util.DBUtil;
import ru.aldenix.radio05.util.MainUtil;
import ru.aldenix.radio05.util.PreferencesUtil;

/** About, settings, ads and the ad-free purchase, the start-up counters and the legacy table. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest extends AppTestSupport {

    /**
     * Builds and resumes a fresh activity, then clicks the item. It pumps once so the fragment
     * transaction commits and any started service is handed over.
     */
    private MainActivity open(int menuItem) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(menuItem);
        pump(0);
        return activity;
    }

    /**
     * Asserts the intent is a chooser and returns the intent wrapped in EXTRA_INTENT, so tests can
     * check the real email or share intent.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutShowsTheAppAndItsLinks() {
        MainActivity activity = open(R.id.menu_about);
        assertEquals("8.2.0 (16175)", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals("http://station.example", ((TextView) activity.findViewById(R.id.app_site)).getText().toString());
        assertEquals("support@station.example", ((TextView) activity.findViewById(R.id.app_email)).getText().toString());

        activity.findViewById(R.id.write_us_btn).performClick();
        Intent email = chosen(shadowOf(activity).getNextStartedActivity());
        // The email subject is the app name followed by the same version text the screen shows.
        assertEquals("Радио 8.2.0 (16175)", email.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.share_us_btn).performClick();
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://play.google.com/store/apps/details?id=ru.aldenix.radio05", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.privacy_policy_btn).performClick();
        // The privacy policy opens its address directly, with no chooser around it.
        assertEquals("http://station.example/privacy_policy?android", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.rate_us_btn).performClick();
        // The dialog appears later, so waitFor pumps until it is the latest dialog. Its positive
        // button then opens the app's market page and sets PREF_RATED, which also stops
        // MainActivity's start-up rate prompt.
        waitFor("rate dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(0);
        assertEquals("https://play.google.com/store/apps/details?id=ru.aldenix.radio05", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MainUtil.getShare(app()).getBoolean(MainUtil.PREF_RATED, false));
    }

    @Test
    public void settingsChangeWhatTheCodeReads() {
        MainActivity activity = open(R.id.menu_settings);
        // After the menu click, the container holds the settings fragment.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // With nothing stored the factory builds ExoPlayer. Each value set below changes the class
        // the next make call returns, so the factory reads the preference on every call.
        assertEquals("ExoPlayer", PlayerFactory.make(app()).getClass().getSimpleName());
        ((ListPreference) settings.findPreference("player_type")).setValue("default");
        assertEquals("DefaultPlayer", PlayerFactory.make(app()).getClass().getSimpleName());
        ((ListPreference) settings.findPreference("player_type")).setValue("exoplayer2");
        assertEquals("ExoPlayer2", PlayerFactory.make(app()).getClass().getSimpleName());

        ((ListPreference) settings.findPreference("play_quality")).setValue("low");
        assertEquals("low", MainUtil.getShare(app()).getString("play_quality", ""));

        assertEquals(3, PreferencesUtil.getPlayerMinBufferSeconds(app()));
        ((SeekBarPreference) settings.findPreference("play_buffer_in_seconds")).setValue(9);
        assertEquals(9, PreferencesUtil.getPlayerMinBufferSeconds(app()));

        ((SeekBarPreference) settings.findPreference("song_info_get_interval")).setValue(60);
        // Each read passes a default that differs from the value just set, so a pass proves the
        // preference screen wrote to the same store MainUtil reads.
        assertEquals(60, MainUtil.getShare(app()).getInt("song_info_get_interval", 15));
        ((SwitchPreferenceCompat) settings.findPreference("song_info_enabled")).setChecked(false);
        assertFalse(MainUtil.getShare(app()).getBoolean("song_info_enabled", true));
        ((SwitchPreferenceCompat) settings.findPreference("radio_playlist_enabled")).setChecked(true);
        assertTrue(MainUtil.getShare(app()).getBoolean("radio_playlist_enabled", false));
        ((ListPreference) settings.findPreference("record_from")).setValue("mic");
        assertEquals("mic", MainUtil.getShare(app()).getString("record_from", "stream"));
    }

    @Test
    public void bufferSecondsAreClampedAndWrittenBack() {
        MainUtil.getShare(app()).edit().putInt("play_buffer_in_seconds", 20).commit();
        // 20 is read as 15 and also written back as 15. Below, 0 is read as 2, so the value is
        // kept between 2 and 15 seconds.
        assertEquals(15, PreferencesUtil.getPlayerMinBufferSeconds(app()));
        assertEquals(15, MainUtil.getShare(app()).getInt("play_buffer_in_seconds", 0));
        MainUtil.getShare(app()).edit().putInt("play_buffer_in_seconds", 0).commit();
        assertEquals(2, PreferencesUtil.getPlayerMinBufferSeconds(app()));
    }

    @Test
    public void bannerHidesWhenTheNetworkHasNoAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout container = activity.findViewById(R.id.adViewContainer);
        assertTrue(container.getChildAt(0) instanceof BannerAdView);
        pump(0);
        // After one pump no ad arrives, and the banner is hidden with GONE but stays in the
        // container.
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainUtil.getShare(app()).edit().putBoolean("ads_disable", true).commit();
        AdsUtil.loadAds(other);
        // With ads_disable true, loadAds adds no banner at all.
        assertEquals(0, ((FrameLayout) other.findViewById(R.id.adViewContainer)).getChildCount());
        MainUtil.getShare(app()).edit().putBoolean("ads_disable", false).commit();
        AdsUtil.loadAds(activity);
        // Loading again into the first activity reuses the banner held in the static adView, the
        // same view already in its container.
        assertSame("the activity's own banner is loaded again", container.getChildAt(0), ReflectionHelpers.getStaticField(AdsUtil.class, "adView"));
    }

    @Test
    public void intervalCounterIsTrueOnceEveryNumberOfCalls() {
        boolean[] calls = new boolean[7];
        for (int i = 0; i < calls.length; i++) {
            calls[i] = MainUtil.intervalCounter(app(), "test", 3);
        }
        // For one key the counter is true on calls 3 and 6 and false on the others, so it repeats
        // every 3 calls. With count 1 it is true on every call. Each key counts on its own.
        assertEquals("[false, false, true, false, false, true, false]", java.util.Arrays.toString(calls));
        assertTrue(MainUtil.intervalCounter(app(), "every", 1));
        assertTrue(MainUtil.intervalCounter(app(), "every", 1));
    }

    @Test
    public void interstitialsAreRequestedAtMostOnceInTenMinutes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdsUtil.showRandomIntersAds(activity, "test", 1);
        long first = ReflectionHelpers.getStaticField(AdsUtil.class, "interstitialAdsShowedAt");
        assertTrue(first > 0);

        // Setting the last request 9 minutes back makes the next call do nothing, and the field
        // keeps its value.
        ReflectionHelpers.setStaticField(AdsUtil.class, "interstitialAdsShowedAt", first - 9 * 60 * 1000L);
        AdsUtil.showRandomIntersAds(activity, "test", 1);
        assertEquals(first - 9 * 60 * 1000L, (long) ReflectionHelpers.getStaticField(AdsUtil.class, "interstitialAdsShowedAt"));

        // At 11 minutes back the call goes ahead and records a new time at or after the first one.
        // Together with the 9-minute case, this pins the gap between 9 and 11 minutes.
        ReflectionHelpers.setStaticField(AdsUtil.class, "interstitialAdsShowedAt", first - 11 * 60 * 1000L);
        AdsUtil.showRandomIntersAds(activity, "test", 1);
        assertTrue((long) ReflectionHelpers.getStaticField(AdsUtil.class, "interstitialAdsShowedAt") >= first);
        pump(0);
    }

    /**
     * Builds an ads_disable purchase from its JSON form, with the given state and acknowledged
     * flag.
     */
    private static Purchase purchase(int state, boolean acknowledged) throws JSONException {
        return new Purchase("{\"productId\":\"ads_disable\",\"purchaseState\":" + state + ",\"acknowledged\":"
                + acknowledged + ",\"purchaseToken\":\"token\"}", "signature");
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void disableAdsWithoutAStoreSaysTryLater() {
        // With no store to connect to, the purchase flow shows the try-later toast and ads stay
        // on.
        MainActivity activity = open(R.id.menu_disable_ads);
        assertEquals(app().getString(R.string.error_try_later), ShadowToast.getTextOfLatestToast());
        assertFalse(AdsUtil.isAdsDisabled(activity));
    }

    @Test
    public void purchasesSwitchAdsOffAndBackOn() throws JSONException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the activity's private billing helper so the test can feed results straight into
        // onPurchasesUpdated without a store.
        BillingUtil billing = ReflectionHelpers.getField(activity, "billingUtil");
        FrameLayout container = activity.findViewById(R.id.adViewContainer);

        // State 0 without acknowledgement keeps ads on and shows an error toast. Below, state 0
        // acknowledged turns ads off and removes the banner, and state 4 turns them back on.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase(0, false)));
        pump(0);
        assertFalse(AdsUtil.isAdsDisabled(activity));
        assertEquals("Ошибка при отключении рекламы", ShadowToast.getTextOfLatestToast());

        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase(0, true)));
        assertTrue(AdsUtil.isAdsDisabled(activity));
        assertEquals(0, container.getChildCount());

        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase(4, true)));
        assertFalse(AdsUtil.isAdsDisabled(activity));

        // Cleared first so the cancel check cannot see an earlier toast. USER_CANCELED shows
        // nothing, while ERROR shows try-later.
        ShadowToast.reset();
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertNull(ShadowToast.getTextOfLatestToast());
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(app().getString(R.string.error_try_later), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDueStartUpCounterRunsItsActionUntilDone() {
        // 199 starts counted: the next start is the 200th, when sharing is due.
        MainUtil.getShare(app()).edit().putInt("random_counter_" + MainUtil.COUNTER_SHARE_US, MainUtil.COUNTER_SHARE_US_COUNT).apply();
        // With the share counter due on this start, the chooser opens with the market link and
        // PREF_SHARED is set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://play.google.com/store/apps/details?id=ru.aldenix.radio05", share.getStringExtra(Intent.EXTRA_TEXT));

        // The counter is made due again, but PREF_SHARED from the start above now fails the
        // branch, so nothing is started and the action never repeats.
        MainUtil.getShare(app()).edit().putInt("random_counter_" + MainUtil.COUNTER_SHARE_US, MainUtil.COUNTER_SHARE_US_COUNT).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void legacyTableIsCreatedAndRecreatedOnUpgrade() {
        DBUtil helper = new DBUtil(app());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only these columns are given, so the row shows the table defaults: return_song_info 1,
        // is_favorite 0 and offline_at null.
        db.execSQL("insert into stations (name, link, low_link, medium_link, high_link, type) values ('a', 'l', '', '', '', 'music')");
        try (Cursor row = db.rawQuery("select return_song_info, is_favorite, offline_at from stations", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(0, row.getInt(1));
            assertTrue(row.isNull(2));
        }

        // Upgrading from 6 to 7 leaves the table empty, and it still has the offline_at column.
        helper.onUpgrade(db, 6, 7);
        try (Cursor rows = db.rawQuery("select * from stations", null)) {
            assertEquals(0, rows.getCount());
            assertTrue(rows.getColumnIndex("offline_at") >= 0);
        }
    }
}

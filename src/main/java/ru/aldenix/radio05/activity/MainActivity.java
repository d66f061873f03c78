/*
 * On its first start the activity saves the current time as the first-run time and keeps it in
 * Constants.FIRST_RUN_TIME. It then creates the billing helper and loads the banner. On a fresh
 * start it shows the radio screen and runs at most one of four start-up prompts, tried in a fixed
 * order. Menu items push other screens onto the back stack or start the ad-free purchase, and
 * onDestroy releases the billing helper.
 */
package ru.aldenix.radio05.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ru.aldenix.radio05.Constants;
import ru.aldenix.radio05.R;
import ru.aldenix.radio05.fragment.AboutFragment;
import ru.aldenix.radio05.fragment.FileFragment;
import ru.aldenix.radio05.fragment.PlaylistFragment;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.fragment.SettingsFragment;
import ru.aldenix.radio05.util.AdsUtil;
import ru.aldenix.radio05.util.BillingUtil;
import ru.aldenix.radio05.util.MainUtil;

/**
 * Hosts the radio screen under the toolbar, with the banner below; the options menu opens the
 * other screens.
 */
public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private BillingUtil billingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences share = MainUtil.getShare(this);
        // 0 means no time has been stored yet. The first start writes the current time, and every
        // later start reads that same value back, so it stays fixed across runs.
        Constants.FIRST_RUN_TIME = share.getLong(MainUtil.PREF_FIRST_RUN_TIME, 0);
        if (Constants.FIRST_RUN_TIME == 0) {
            Constants.FIRST_RUN_TIME = System.currentTimeMillis();
            share.edit().putLong(MainUtil.PREF_FIRST_RUN_TIME, Constants.FIRST_RUN_TIME).apply();
        }

        billingUtil = new BillingUtil(this);
        AdsUtil.loadAds(this);

        // Null only on a fresh start. After a rotation the fragment manager restores the current
        // screen, and this branch would otherwise replace it and run a prompt again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new RadioFragment())
                    .commit();
            // Each counter is checked before its flag, so it advances on every start it is
            // reached, even after the user has rated. A later branch's counter is advanced only
            // when every earlier condition was false. As the tests show, a counter with count 3 is
            // true on its 3rd and 6th call.
            if (MainUtil.intervalCounter(this, MainUtil.COUNTER_RATE_US, MainUtil.COUNTER_RATE_US_COUNT) && !share.getBoolean(MainUtil.PREF_RATED, false)) {
                MainUtil.rateUs(this);
            } else if (MainUtil.intervalCounter(this, MainUtil.COUNTER_SHARE_US, MainUtil.COUNTER_SHARE_US_COUNT) && !share.getBoolean(MainUtil.PREF_SHARED, false)) {
                MainUtil.shareData(this, getString(R.string.app_name), MainUtil.getAppMarketUrl(this));
                // Sharing is marked done as soon as the chooser is started, whether or not the
                // user shares.
                share.edit().putBoolean(MainUtil.PREF_SHARED, true).apply();
            } else if (MainUtil.intervalCounter(this, MainUtil.COUNTER_CHAT_INSTALL, MainUtil.COUNTER_CHAT_INSTALL_COUNT) && !share.getBoolean(MainUtil.CHAT_INSTALLED, false)) {
                MainUtil.chat05(this);
                share.edit().putBoolean(MainUtil.CHAT_INSTALLED, true).apply();
            } else if (MainUtil.intervalCounter(this, MainUtil.COUNTER_DISABLE_ADS_PROMPT, MainUtil.COUNTER_DISABLE_ADS_PROMPT_COUNT) && !AdsUtil.isAdsDisabled(this)) {
                billingUtil.launchPurchaseFlow("ads_disable", "ads_disable_subscription");
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_playlist) {
            showScreen(new PlaylistFragment());
        } else if (id == R.id.menu_files) {
            showScreen(new FileFragment());
        } else if (id == R.id.menu_settings) {
            showScreen(new SettingsFragment());
        } else if (id == R.id.menu_disable_ads) {
            billingUtil.launchPurchaseFlow("ads_disable", "ads_disable_subscription");
        } else if (id == R.id.menu_about) {
            showScreen(new AboutFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Pushed onto the back stack so Back returns to the previous screen. The radio screen from
     * onCreate is not on the stack.
     */
    private void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, while the activity is still valid.
        billingUtil.destroy();
        super.onDestroy();
    }
}

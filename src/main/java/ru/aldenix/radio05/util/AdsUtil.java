package ru.aldenix.radio05.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import ru.aldenix.radio05.R;

/**
 * Реклама
 */
public class AdsUtil {

    /**
     * Minimum gap between interstitial requests: 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
     */
    private static final long INTERSTITIAL_MIN_INTERVAL = 10L * 60L * 1000L;

    /**
     * Static, so the throttle lasts only for the process and starts at 0 after a restart, which
     * lets the first request through at once.
     */
    private static long interstitialAdsShowedAt = 0;


    /**
     * The banner of the last call. It is only created while the container is empty, so later
     * calls reuse the container's banner and just request a new ad.
     */
    private static BannerAdView adView;

    //Показать рекламу
    public static void loadAds(final Activity activity) {

        FrameLayout adViewContainer = activity.findViewById(R.id.adViewContainer);

        // With ads off, the banner is taken out of the container and forgotten, so the next
        // enabled call builds a fresh one.
        if (isAdsDisabled(activity)) {
            if (adViewContainer.getChildCount() > 0) {
                adViewContainer.removeAllViews();
            }

            if (adView != null) {
                adView = null;
            }

            return;
        }


        // Building the view only for an empty container keeps repeated calls from stacking several
        // banners. A container that holds one gives it back, as the shared reference may be
        // another activity's banner or cleared.
        if (adViewContainer.getChildCount() == 0) {
            adView = new BannerAdView(activity);
            adView.setAdUnitId(activity.getString(R.string.banner_bottom_id));
            adView.setAdSize(BannerAdSize.stickySize(activity, 350));
            adViewContainer.addView(adView);
        } else {
            adView = (BannerAdView) adViewContainer.getChildAt(0);
        }

        AdRequest adRequest = new AdRequest.Builder().build();


        adView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                // The flag is checked again because it can change between the request and this
                // callback.
                if (adView.getVisibility() != View.VISIBLE && !isAdsDisabled(activity))
                    adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError adRequestError) {
                // Hiding the view on failure keeps an empty banner from taking space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            @Override
            public void onLeftApplication() {
                // Called when user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad.
            }

            @Override
            public void onReturnedToApplication() {
                // Called when user returned to application after click.
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
            }
        });

        adView.loadAd(adRequest);


    }

    // Показать полноэкранный баннер если не чаще чем INTERSTITIAL_MIN_INTERVAL
    private static void showInterstitialAds(final Activity activity) {

        if (isAdsDisabled(activity)) {
            return;
        }

        // Example: a last request at t = 1000 ms allows the next one from 601000 ms; any call
        // before that returns.
        long adsShowTime = interstitialAdsShowedAt + INTERSTITIAL_MIN_INTERVAL;
        long currentTime = System.currentTimeMillis();

        if (adsShowTime > currentTime) {
            return;
        }

        final AdRequestConfiguration config = new AdRequestConfiguration.Builder(activity.getString(R.string.banner_inters_id)).build();
        final InterstitialAdLoader loader = new InterstitialAdLoader(activity);
        loader.loadAd(config);
        loader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                interstitialAd.show(activity);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
            }
        });

        // The time is stamped when the request is sent, not when the ad shows, so a failed load
        // still starts the ten-minute wait.
        interstitialAdsShowedAt=System.currentTimeMillis();
    }

    public static void showRandomIntersAds(Activity activity, String name, int count) {

        // The preference key includes name, so each name keeps its own stored counter.
        if (MainUtil.intervalCounter(activity, "inters_ads_count_" + name, count)) {
            showInterstitialAds(activity);
        }
    }


    /**
     * Управление рекламой
     * @param activity Основная активность
     * @param disable - флаг включения/отключения рекламы
     */
    static void disableAds(Activity activity, boolean disable){
        // Stored in shared preferences under "ads_disable" and read back by isAdsDisabled.
        MainUtil.getShare(activity).edit().putBoolean("ads_disable", disable).apply();
        if(disable){
            // Turning ads off calls loadAds, which sees the flag and removes the banner at once.
            // Turning them on only stores the flag, and the banner comes back on the next loadAds
            // call.
            loadAds(activity);
        }
    }

    /**
     * Проверка подключения рекламы
     * @param context - текущий контекст
     * @return - флаг подключения рекламы
     */
    public static boolean isAdsDisabled(Context context){
        // Defaults to false, so ads show until something stores true.
        return MainUtil.getShare(context).getBoolean("ads_disable", false);
    }

}

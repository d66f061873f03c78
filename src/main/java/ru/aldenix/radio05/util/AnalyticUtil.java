/*
 * Wraps Firebase Analytics and Crashlytics in static helpers that take plain values, put them into
 * a Bundle under the library's standard parameter keys, and log either a standard event or one of
 * two custom event names. No state is kept between calls, and each call looks up the library
 * instance again.
 */
package ru.aldenix.radio05.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.aldenix.radio05.db.entity.Station;

/**
 * Логирование краша и аналитики для Firebase
 */

public class AnalyticUtil {

	//название событий для метрики
	private final static String FIRST_RADIO_PLAY_EVENT = "first_radio_play";
	/**
	 * Custom event names that are not among Firebase's predefined events, so reports list them
	 * under exactly these strings.
	 */
	private final static String PLAY_DURATION_EVENT = "play_duration";

	/**
	 * All four values go into a single SELECT_CONTENT event as separate parameters, so any of them
	 * can be null without any check here.
	 */
	public static void selectContentEvent(Context context, String contentType, String itemCategory, String itemName, String itemId){
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}

	public static void searchEvent(Context context, String itemCategory, String searchTerm) {

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
		bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
		FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
	}

	//отправка в аналитику ошибки
	public static void logException(Throwable throwable){
		// Records the throwable as a non-fatal report; the app keeps running.
		FirebaseCrashlytics.getInstance().recordException(throwable);
	}

	//отправка в аналитику ошибки с параментрами
	public static void logException(Throwable throwable, String log){
		// The message is logged before the exception is recorded, so Crashlytics attaches it to
		// this report as context.
		FirebaseCrashlytics.getInstance().log(log);
		FirebaseCrashlytics.getInstance().recordException(throwable);
	}

    public static void shareEvent(Context context, String contentType, String itemId) {

        // The 2 is only a capacity hint for the two parameters put below.
        final Bundle params = new Bundle(2);

        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);

        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    public static void logFirstRadioPlay(Context context, Station station) {

        final Bundle params = new Bundle(2);
        // The numeric station id is sent as text, for example 42 becomes "42", so it matches the
        // string ITEM_ID used by the other events.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(station.getId()));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, station.getName());

        FirebaseAnalytics.getInstance(context).logEvent(FIRST_RADIO_PLAY_EVENT, params);
    }

    public static void logPlayDuration(Context context, long id, long playDuration) {

        final Bundle params = new Bundle(2);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
        // The duration is sent as a string under VALUE, for example 125000 becomes "125000",
        // rather than as a number.
        params.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(playDuration));

        FirebaseAnalytics.getInstance(context).logEvent(PLAY_DURATION_EVENT, params);
    }
}

/*
 * Static helpers that the app's screens call for prompts, sharing, search links, playback service
 * control and song downloads. Counters and flags live in the default SharedPreferences file.
 * intervalCounter throttles actions by name, and the COUNTER_* constants pair a counter name with
 * a count, as downloadFile passes to AdsUtil. Rating starts with inAppRate, which falls back to
 * rateUsDialog on any failure; the dialog's button leads to appStoreRate and the URL from
 * getAppMarketUrl. downloadFile builds a sanitized target under getFilesDir, hands the transfer to
 * the system DownloadManager, then runs an ads check and an analytics event.
 */
package ru.aldenix.radio05.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.net.URLConnection;

import ru.aldenix.radio05.Constants;
import ru.aldenix.radio05.R;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.model.Song;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.service.PlayService;

public class MainUtil {

    /**
     * Keys in the shared preferences file; PREF_RATED is set to true when the rate button in
     * rateUsDialog is pressed.
     */
    public static final String CHAT_INSTALLED = "chat_installed";
    public static final String PREF_SHARED = "shared";
    public static final String PREF_RATED = "rated";
    public static final String PREF_FIRST_RUN_TIME = "first_run_time";

    public static final String COUNTER_RATE_US = "rate_us";
    public static final int COUNTER_RATE_US_COUNT = 35;

    public static final String COUNTER_SHARE_US = "share_us";
    public static final int COUNTER_SHARE_US_COUNT = 200;

    public static final String COUNTER_CHAT_INSTALL = "chat_install";
    public static final int COUNTER_CHAT_INSTALL_COUNT = 100;

    public static final String COUNTER_DISABLE_ADS_PROMPT = "disable_ads_prompt";
    public static final int COUNTER_DISABLE_ADS_PROMPT_COUNT = 500;

    public static final String COUNTER_ADS_MAIN = "ads_main";
    public static final int COUNTER_ADS_MAIN_COUNT = 40;

    public static final String COUNTER_ADS_SONG_PLAY = "ads_song_play";
    public static final int COUNTER_ADS_SONG_PLAY_COUNT = 10;

    public static final String COUNTER_ADS_SONG_DOWNLOAD = "ads_song_download";
    public static final int COUNTER_ADS_SONG_DOWNLOAD_COUNT = 5;



    /**
     * Counts calls per name under "random_counter_" + name, starting from 1, and returns true on
     * the call where the stored count has reached number, resetting it to 1. With number 5 the
     * first four calls store 2 through 5 and return false, and the fifth reads 5, returns true and
     * starts over, so true comes every fifth call. A number of 1 or less returns true on every
     * call.
     */
    public static boolean intervalCounter(final Context context, final String name, final int number) {
        String randomCounter = "random_counter_" +  name;
        int count = MainUtil.getShare(context).getInt(randomCounter, 1);
        if (count >= number){
            MainUtil.getShare(context).edit().putInt(randomCounter, 1).apply();
            return true;
        }
        MainUtil.getShare(context).edit().putInt(randomCounter, count + 1).apply();
        return false;
    }

    // проверка наличия Интернета для устройства
    public static boolean isOnline(Context context) {
        // A null ConnectivityManager is treated like having no active network, and a network that
        // is still connecting counts as online.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ((ni != null) && ni.isConnectedOrConnecting());
    }

    // показ всплывающего информационного сообщения
    public static void showToast(final Context c, final String text, final boolean longTime) {
        // A null context makes the call a no-op instead of throwing.
        if (c == null) {
            return;
        }
        Toast.makeText(c, text, (longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
    }

    // показ всплывающего информационного сообщения
    public static void showToast(final Context c, final int resString, final boolean longTime) {
        if (c == null) {
            return;
        }
        Toast.makeText(c, c.getString(resString), (longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
    }

    // получиение файла настроек SharedPreferences
    public static SharedPreferences getShare(final Context c) {
        // This is the same default file PreferencesUtil reads, so keys from both helpers share one
        // namespace.
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static void chat05(final Context c) {
        // A non-null launch intent means the package is installed and it is opened directly;
        // otherwise its store page is opened through ACTION_VIEW.
        Intent intent = c.getPackageManager().getLaunchIntentForPackage("ru.aldenix.chat05");
        if (intent != null) {
            c.startActivity(intent);
        } else {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + "ru.aldenix.chat05");
            c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static void rateUs(final Activity context) {
        MainUtil.inAppRate(context);
    }

    // запускаем фукцию оценки внутри приложения
    public static void inAppRate(final Activity context) {
        // Any exception while creating the manager or requesting the flow falls back to the in-app
        // dialog.
        try {
            final ReviewManager manager = ReviewManagerFactory.create(context);
            final Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                // The dialog appears only when the request or the launch fails; a completed flow
                // says nothing about whether the user rated, and PREF_RATED is not set on this
                // path.
                if (task.isSuccessful()) {
                    final ReviewInfo reviewInfo = task.getResult();
                    final Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                    flow.addOnCompleteListener(flowTask -> {
                        if (!flowTask.isSuccessful()) {
                            rateUsDialog(context);
                        }
                    });
                } else {
                    rateUsDialog(context);
                }
            });
        } catch (final Exception ex) {
            rateUsDialog(context);
        }
    }

    // вызываем функцию показа окна с оценкой
    public static void rateUsDialog(final Activity context) {
        // Returns with no dialog when there is no activity to attach it to.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_us);
        builder.setMessage(R.string.rate_us_msg);
        // Rating opens the store page and records PREF_RATED; cancel only dismisses and leaves the
        // flag unchanged.
        builder.setPositiveButton(R.string.rate, (dialog, which) -> {
            MainUtil.appStoreRate(context);
            MainUtil.getShare(context).edit().putBoolean(MainUtil.PREF_RATED, true).apply();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    // открытие страницы приложения в магазине
    public static void appStoreRate(final Context c) {
        Uri uri = Uri.parse(getAppMarketUrl(c));
        c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static String getAppMarketUrl(final Context c) {
        // The URL is built from the running package name, so it follows whichever application id
        // the build has.
        return "https://play.google.com/store/apps/details?id=" + c.getPackageName();
    }

    // отправка формы email
    public static void email(final Context context, final String emailTo, final String subject,
                             final String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to mail clients, and EXTRA_EMAIL takes an
        // array even for one recipient.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.write_us)));
        } catch (Exception ex) {
            Toast.makeText(context, "У вас нет ни одного приложения для отправки e-mail", Toast.LENGTH_LONG).show();
        }
    }

    // Отправка ссылки на контент другу
    public static void shareData(final Context context, final String subject, final String summary) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
        // The chooser is titled with the share_us string, so the user picks the target app every
        // time.
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_us)));
    }

    public static void shareFile(final Context c, final File file) {
        if (c == null) {
            return;
        }
        Uri fUri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fUri = FileProvider.getUriForFile(c, "ru.aldenix.radio05.provider", file);
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType(URLConnection.guessContentTypeFromName(file.getName()));
        sendIntent.putExtra(Intent.EXTRA_STREAM, fUri);
        c.startActivity(sendIntent);
    }

    //копирование текста в буфер обмена
    public static void copyText(final Context c, final String label, final String text) {
        if (c == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service is ignored.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static void stopRadio(final Context c) {
        // Acts only while RadioFragment's shared state is STARTED; in any other state the call
        // does nothing.
        if (RadioFragment.state != AbstractPlayer.State.STARTED) {
            return;
        }
        stopService(c, PlayService.class);
    }

    public static void startService(final Context context, final Intent intent) {
        // From Android O a background app cannot start a service the plain way, so it is started
        // as a foreground service, which must then call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(final Context c, final Class<PlayService> cls) {
        if (c == null) {
            return;
        }
        c.stopService(new Intent(c, cls));
    }

    public static void searchOnYoutube(final Context c, final String text) {
        if (c == null) {
            return;
        }
        // Logs the search before opening the browser; the text goes into the query string as
        // given.
        AnalyticUtil.searchEvent(c, "youtube", text);
        Uri uri = Uri.parse("https://www.youtube.com/results?search_query=" + text);
        c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void searchOnYandexMusic(final Context c, final String text) {
        if (c == null) {
            return;
        }
        AnalyticUtil.searchEvent(c, "yandex_music", text);
        Uri uri = Uri.parse("https://music.yandex.ru/search?text=" + text);
        c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void searchOnGooglePlayMusic(final Context c, final String text) {
        if (c == null) {
            return;
        }
        AnalyticUtil.searchEvent(c, "google_play_music", text);
        Uri uri = Uri.parse("https://play.google.com/music/listen#/sr/" + text);
        c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static boolean isFirstRun() {
        // True only during the first minute, 60000 ms, after Constants.FIRST_RUN_TIME: with
        // FIRST_RUN_TIME 1000 it is true while the clock reads below 61000.
        return (Constants.FIRST_RUN_TIME + 1 * 60000L) > System.currentTimeMillis();
    }

    public static void downloadFile(Activity context, Song song) {
        String fullName = song.getFullName();
        String url = song.getUrl();

        String directoryPath = MainUtil.getFilesDir(context);
        File directory = new File(directoryPath);
        // An existing folder short-circuits the check; otherwise mkdirs must succeed, or a toast
        // is shown and nothing is queued.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            showToast(context,  context.getString(R.string.error, 45323452), false);
            return;
        }

        String cleanName = fullName.replaceAll("([_(])?(http://|www\\.)?[a-zа-я_-]+\\.(com|ru|net|org|рф|az|su)\\)?", "")
                .replaceAll("[^a-zA-Z0-9А-Яа-я_).( -]", "");
        // Only spaces are percent-encoded before the URL is parsed.
        url = url.replaceAll(" ", "%20");
        // The cleaned name gets a fixed suffix ending in ".mp3"; the same string is used as the
        // notification title.
        String fileName = cleanName + "_.station.example].mp3";
        // directoryPath ends with a separator, so concat places the file inside it.
        File file = new File(directoryPath.concat(fileName));

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A null service gives an error toast, and no request is built.
        if (downloadManager == null) {
            showToast(context,  context.getString(R.string.error, 54623432), false);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("http://station.example");
        request.setTitle(fileName);
        // The notification stays after completion, and media scanning lets music apps find the
        // finished file at the file URI built above.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        request.setDestinationUri(Uri.fromFile(file));

        try {
            // A failed enqueue gives a toast and is logged. The ads counter check and the
            // analytics event run after both success and failure.
            downloadManager.enqueue(request);
            showToast(context, R.string.download_started, true);
        } catch (Exception e) {
            showToast(context, context.getString(R.string.error, 321312), true);
            AnalyticUtil.logException(e);
        }
        AdsUtil.showRandomIntersAds(context, MainUtil.COUNTER_ADS_SONG_DOWNLOAD, MainUtil.COUNTER_ADS_SONG_DOWNLOAD_COUNT);
        AnalyticUtil.selectContentEvent(context, "Музыка", "Загрузка", cleanName, url);
    }

    /**
     * Turns a stored file name into a display title. It removes each "[...]" segment (non-greedy,
     * so each pair separately), cuts from the last dot unless the dot is the first character,
     * turns underscores into spaces and trims. Results under 6 characters get a "---" prefix. For
     * example, "My_Song[x].mp3" becomes "My_Song.mp3", then "My_Song", then "My Song" (7
     * characters, returned as is), while "Hi.mp3" ends as "---Hi".
     */
    public static String cleanFilename(String filename) {
        //remove piece in brackets
        filename = filename.replaceAll("\\[.*?]", "");
        //remove file extension
        int lastIndexOf = filename.lastIndexOf('.');
        if (lastIndexOf > 0) {
            filename = filename.substring(0, lastIndexOf);
        }
        //replace underline with space
        filename = filename.replace("_", " ").trim();
        // add --- if length < 6
        if (filename.length() < 6) {
            return "---" + filename;
        }
        return filename;
    }

    public static String getFilesDir(final Context c) {
        //Music folder
        File musicFolder;

        // From Q, with a context, the app-specific Music folder is used, which matches
        // PermissionUtil reporting storage as granted there; otherwise the shared public Music
        // folder is used. Both get a Radio05 subfolder, and the returned path ends with a
        // separator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && c != null) {
            musicFolder = c.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        } else {
            musicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }

        return musicFolder.getAbsolutePath() + File.separator + "Radio05" + File.separator;
    }

}

/*
 * Sends play and pause commands to PlayService and parses a JSON array of stations into Station
 * entities. The two commands differ only in the intent action, and both go through
 * MainUtil.startService, so from Android O they start the service in the foreground.
 */
package ru.aldenix.radio05.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.service.PlayService;

public class StationUtil {


    public static void resumeRadio(final Context context ) {
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction("ru.aldenix.radio05.PLAY");
        MainUtil.startService(context, intent);
    }

    public static void pauseRadio(final Context context ) {
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction("ru.aldenix.radio05.PAUSE");
        MainUtil.startService(context, intent);
    }

    //конвертируем json в класс
    public static Station[] convertJsonToStations(final String json) throws JSONException {
        // The result keeps the array's order and length. id, name and link are required: a missing
        // one, or an element that is not an object, throws JSONException and ends the whole parse.
        // Optional fields default to empty strings, to 0 for position and published, and to 1 for
        // return_song_info.
        JSONArray jsonArrays = new JSONArray(json);
        Station[] stations = new Station[jsonArrays.length()];
        for (int i = 0; i < stations.length; i++) {
            JSONObject jsonData = jsonArrays.getJSONObject(i);
            int id = jsonData.getInt("id");
            String name = jsonData.getString("name");
            String link = jsonData.getString("link");
            String lowLink = jsonData.has("low_link") ? jsonData.getString("low_link"): "";
            String mediumLink = jsonData.has("medium_link") ? jsonData.getString("medium_link") : "";
            String highLink = jsonData.has("high_link") ? jsonData.getString("high_link") : "";
            String type = jsonData.has("type") ? jsonData.getString("type") : "";
            int position = jsonData.has("position") ? jsonData.getInt("position") : 0;
            int published = jsonData.has("published") ? jsonData.getInt("published") : 0;
            int returnInfo = jsonData.has("return_song_info") ? jsonData.getInt("return_song_info") : 1;
            String offlineAt = "";
            // An absent offline_at leaves "", but a present value shorter than 5 characters,
            // including empty, becomes null, so the two cases reach setOfflineAt differently.
            if (jsonData.has("offline_at")) {
                offlineAt = jsonData.getString("offline_at");
                if (TextUtils.isEmpty(offlineAt) || offlineAt.length() < 5) {
                    offlineAt = null;
                }
            }

            Station station = new Station();
            station.setId(id);
            station.setName(name);
            station.setLink(link);
            station.setLowLink(lowLink);
            station.setMediumLink(mediumLink);
            station.setHighLink(highLink);
            station.setType(type);
            station.setPosition(position);
            station.setPublished(published);
            station.setReturnSongInfo(returnInfo);
            station.setOfflineAt(offlineAt);
            stations[i] = station;
        }
        return stations;
    }
}

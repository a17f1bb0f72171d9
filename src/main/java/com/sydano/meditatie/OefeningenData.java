/*
 * Keeps the exercise data. execute() fetches oefeningen.json for the app's language from the
 * exercise server on a background thread. When the server's last_update is newer than the stored
 * one, the exercises are stored in the "jsonOefeningen" preferences and an "OefeningenDataUpdated"
 * broadcast, sent on the main thread, tells the screens to reload; a failed fetch leaves the stored
 * data as it is. The local* methods read the stored exercises.
 */
package com.sydano.meditatie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sydano.mediatie.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OefeningenData {
    static String TAG = "120TK";

    private Context mContext;

    public OefeningenData(Context context) {
        mContext = context;
    }

    /**
     * The base address of the exercise server: the system property "meditatie.server", read at
     * each call, or the app's own server.
     */
    public static String serverUrl() {
        return System.getProperty("meditatie.server", "https://www.meditation-audio.example/mo/");
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchOefeningen();
            }
        }).start();
    }

    private void fetchOefeningen() {
        String language = mContext.getString(R.string.language);
        try {
            URL url = new URL(serverUrl() + "oefeningen/" + language + "/oefeningen.json");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int bufferLength;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    body.write(buffer, 0, bufferLength);
                }
            }
            JSONObject data = new JSONObject(body.toString("UTF-8"));
            long lastUpdate = data.getLong("last_update");

            SharedPreferences jsonOefeningen = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);
            // only newer data replaces the stored exercises
            if (lastUpdate > jsonOefeningen.getLong("last_update", 0)) {
                jsonOefeningen.edit()
                        .putString("jsonOefeningen", data.getJSONArray("oefeningen").toString())
                        .putLong("last_update", lastUpdate)
                        .commit();
                // sent on the main thread, so a screen that registers right after execute() gets it
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("OefeningenDataUpdated"));
                    }
                });
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Fetching the exercises failed: " + e);
        }
    }

    private List<JSONObject> storedOefeningen() {
        List<JSONObject> oefeningen = new ArrayList<>();
        SharedPreferences jsonOefeningen = mContext.getSharedPreferences("jsonOefeningen", Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(jsonOefeningen.getString("jsonOefeningen", "[]"));
            for (int i = 0; i < array.length(); i++) {
                oefeningen.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Stored exercises unreadable: " + e);
        }
        return oefeningen;
    }

    private Oefening toOefening(JSONObject json) {
        Oefening oefening = new Oefening(mContext);
        oefening.setTitle(json.optString("title"));
        oefening.setPosture(json.optString("posture"));
        oefening.setDuration(json.optString("duration"));
        oefening.setIabID(json.optString("iabID"));
        oefening.setYoutubeID(json.optString("youtubeID"));
        oefening.setFilename(json.optString("filename"));
        oefening.setLanguage(mContext.getString(R.string.language));
        return oefening;
    }

    public List<Oefening> localOefeningen() {
        List<Oefening> oefeningen = new ArrayList<>();
        for (JSONObject json : storedOefeningen()) {
            oefeningen.add(toOefening(json));
        }
        return oefeningen;
    }

    /**
     * The categories of the stored exercises, in the order in which they first appear.
     */
    public List<Category> localCategories() {
        Set<String> titles = new LinkedHashSet<>();
        for (JSONObject json : storedOefeningen()) {
            titles.add(json.optString("category"));
        }
        List<Category> categories = new ArrayList<>();
        for (String title : titles) {
            Category category = new Category();
            category.setTitle(title);
            categories.add(category);
        }
        return categories;
    }

    /**
     * The stored exercises of one category; the favourites title gives the exercises marked as
     * favourite.
     */
    public List<Oefening> localOefeningenWithCategoryTitle(String categoryTitle) {
        List<Oefening> oefeningen = new ArrayList<>();
        boolean favorites = categoryTitle.equals(mContext.getString(R.string.favorites));
        for (JSONObject json : storedOefeningen()) {
            Oefening oefening = toOefening(json);
            if (favorites ? oefening.isFavorite() : categoryTitle.equals(json.optString("category"))) {
                oefeningen.add(oefening);
            }
        }
        return oefeningen;
    }
}

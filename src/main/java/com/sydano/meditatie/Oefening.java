package com.sydano.meditatie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

/**
 * An Oefening contains all the information about a single exercise.
 */
public class Oefening {
    private Context mContext;
    private String title;
    private String posture;
    private String duration;
    private String iabID;
    private String youtubeID;
    private String filename;
    private String language;
    private String url;
    private boolean available;


    public Oefening() {
    }

    public Oefening(Context context) {
        mContext = context;
    }

    /**
     * Oefeningen-object contains all information needed to use the oefeningen in app
     */
    public Oefening(String title, String posture, String duration, boolean availableLocally, String iabID, String youtubeID, String language) {
        this.title = title;
        this.posture = posture;
        this.duration = duration;
        this.available = availableLocally;
        this.iabID = iabID;
        this.youtubeID = youtubeID;
        this.language = language;
    }

    public Oefening(String title, String posture, String duration, boolean availableLocally, String iabID, String language) {
        this.title = title;
        this.posture = posture;
        this.duration = duration;
        this.available = availableLocally;
        this.iabID = iabID;
        this.language = language;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPosture() {

        return this.posture;
    }

    public String getDuration() {
        return this.duration;
    }

    public boolean getAvailable() {
        if (iabID.isEmpty()) {
            // no iabID means the exercise is free
            return true;
        }
        if (iabID.equals("com.example.Meditatie_en_Ontspanning.Yoga_met_je_ogen_dicht")) {
            return false;
        }
        // check shared preferences whether the oefeningenpacket has been purchased
        SharedPreferences preferences = mContext.getSharedPreferences("oefeningen-available", 0);
        Boolean packetAvailable = preferences.getBoolean("com.example.meditatie_en_ontspanning.koop_alles", false);
        if (packetAvailable) {
            // purchase packet has been bought
            return true;
        }
        // check if there is a premium subscription active
        Boolean subscriptionIsActive = preferences.getBoolean("subscriptionIsActive", false);
        if (subscriptionIsActive) {
            return true;
        }

        // no purchase packet has been bought, maybe individual oefeningen have been purchased
        Boolean oefeningAvailable = preferences.getBoolean(getIabID(), false);
        return oefeningAvailable;
    }

    public String getIabID() {
        return this.iabID;
    }

    public String getYoutubeID() {
        return this.youtubeID;
    }


    public String getUrl() {
        // check if file is present in the Android directory
        File localFile = new File(mContext.getExternalFilesDir(language), filename);
        if (localFile.exists()) {
            // return local path
            Log.d("120tk", "Correct Path: " + localFile.getPath());
            return localFile.getPath();
        } else {
            Log.d("120tk", "Correct Path: " + OefeningenData.serverUrl() + "oefeningen/" + language + "/" + filename);
            return OefeningenData.serverUrl() + "oefeningen/" + language + "/" + filename;
        }

    }

    public String getFilename() {
        return filename;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosture(String posture) {
        if (posture.equals("{}")) { // dummy posture stands for an empty posture
            this.posture = "";
        } else {
        this.posture = posture;
        }
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }


    public void setIabID(String iabID) {
        this.iabID = iabID;
    }

    public void setYoutubeID(String youtubeID) {
        this.youtubeID = youtubeID;
    }

    public void setURL(String url) {
        // the value is not stored; the url is derived in getUrl()
        Log.d("120tk", "Set: " + url);
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /*
    Get information from shared preferences whether a specific exercise is marked as favorite.
     */
    public boolean isFavorite() {
        SharedPreferences preferences = mContext.getSharedPreferences("oefeningen-favorites", Context.MODE_PRIVATE);
        boolean favorite = preferences.getBoolean("fav_" + getFilename(), false);
        return favorite;
    }


}

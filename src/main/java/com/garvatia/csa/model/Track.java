package com.garvatia.csa.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A program of the guide. Times are epoch milliseconds.
 */
public class Track {

    private String id;
    private String title;
    private long start;
    private long end;
    private long detection;

    /**
     * Each get call throws JSONException when its key is missing or cannot be converted, so a
     * single bad field fails the whole program; getLong also accepts numeric strings.
     */
    public static Track fromJson(JSONObject json) throws JSONException {
        Track track = new Track();
        track.id = json.getString("id");
        track.title = json.getString("title");
        track.start = json.getLong("start");
        track.end = json.getLong("end");
        track.detection = json.getLong("detection");
        return track;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getDetection() {
        return detection;
    }
}

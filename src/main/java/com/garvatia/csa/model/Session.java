/*
 * Holds a panelist's credentials and panel settings and converts them to and from the JSON that
 * ConnectActivity stores in preferences. The username and the three tokens are fixed at
 * construction; the other five fields are mutable and stay 0 or null until set. toJson and
 * fromJson round-trip, with absent string fields staying absent rather than becoming empty
 * strings.
 */
package com.garvatia.csa.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in panelist: the tokens from sign-in, and the panel fields that user info sets.
 */
public class Session {

    private final String username;
    private final String token;
    private final String refreshToken;
    private final String tokenType;
    private int panStatus;
    private int notationInterval;
    private int notificationFrequency;
    private String panelistId;
    private String messageSatis;

    public Session(String username, String token, String refreshToken, String tokenType) {
        this.username = username;
        this.token = token;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
    }

    /**
     * Null when the stored session lacks its username or tokens. The panel fields may be missing,
     * as they are in a session saved right after sign-in.
     */
    public static Session fromJson(JSONObject json) {
        // tokenType is not required; a stored session without it comes back with an empty
        // tokenType.
        if (!json.has("username") || !json.has("token") || !json.has("refreshToken")) {
            return null;
        }
        Session session = new Session(json.optString("username"), json.optString("token"),
                json.optString("refreshToken"), json.optString("tokenType"));
        // optInt gives 0 when the key is missing or not a number.
        session.panStatus = json.optInt("panStatus");
        session.notationInterval = json.optInt("notationInterval");
        session.notificationFrequency = json.optInt("notificationFrequency");
        // The explicit null fallback keeps a missing panelistId null instead of the empty string
        // optString would otherwise give.
        session.panelistId = json.optString("panelistId", null);
        session.messageSatis = json.optString("messageSatis", null);
        return session;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("token", token);
            json.put("refreshToken", refreshToken);
            json.put("tokenType", tokenType);
            // The three ints are always written, so a session saved again always has them.
            json.put("panStatus", panStatus);
            json.put("notationInterval", notationInterval);
            json.put("notificationFrequency", notificationFrequency);
            // putOpt skips null values, so a null panelistId or messageSatis is left out and
            // fromJson reads it back as null.
            json.putOpt("panelistId", panelistId);
            json.putOpt("messageSatis", messageSatis);
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, neither of which occurs here.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getPanStatus() {
        return panStatus;
    }

    public void setPanStatus(int panStatus) {
        this.panStatus = panStatus;
    }

    public int getNotationInterval() {
        return notationInterval;
    }

    public void setNotationInterval(int notationInterval) {
        this.notationInterval = notationInterval;
    }

    public int getNotificationFrequency() {
        return notificationFrequency;
    }

    public void setNotificationFrequency(int notificationFrequency) {
        this.notificationFrequency = notificationFrequency;
    }

    public String getPanelistId() {
        return panelistId;
    }

    public void setPanelistId(String panelistId) {
        this.panelistId = panelistId;
    }

    public String getMessageSatis() {
        return messageSatis;
    }

    public void setMessageSatis(String messageSatis) {
        this.messageSatis = messageSatis;
    }
}

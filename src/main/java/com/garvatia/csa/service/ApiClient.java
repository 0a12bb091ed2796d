/*
 * Performs two blocking HTTP GETs with HttpURLConnection on the calling thread. One compares a
 * server "version" field with a built-in version string, and the other fetches the program now
 * airing on a channel and turns it into a Track. Both read the whole body into a string, parse it
 * as a JSON object, and on an error log it and return a default. Both disconnect and close the
 * reader in finally.
 */
package com.garvatia.csa.service;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.garvatia.csa.model.Track;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private static final String logTag = ApiClient.class.getSimpleName();

    /**
     * Returns true on a non-200 status. Otherwise it returns true only when the server's "version"
     * string equals "1.3" exactly, so "1.4" or "1.3.0" give false.
     */
    public static boolean isVersionUpToDate() {
        URL url = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String latestVersion = "1.3";
        try {
            url = new URL("https://portal.example/Api/Version");
            conn = (HttpURLConnection) url.openConnection();

            // getResponseCode sends the request, and the early return still runs the finally
            // block.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(logTag, "Failed to get current version from API (" + conn.getResponseCode() + ")");
                return true;
            }

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine strips line endings, so each line is joined again with "\n" before parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();

            JSONObject jsonObject = new JSONObject(sb.toString());
            latestVersion = jsonObject.getString("version");
        } catch (IOException | JSONException e) {
            Log.e(logTag, e.toString());
        } finally {
            if(conn != null)
                conn.disconnect();

            if(reader != null)
                closeReader(reader);
        }
        // Errors keep the default, so the app is treated as up to date
        return "1.3".equals(latestVersion);
    }

    /**
     * Returns null on a non-200 status, an I/O error or a JSONException during parsing.
     */
    public static Track fetchCurrentProgram(int channel_id) {
        URL url = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        Track currentProgram = null;
        try {
            // %1$s inserts the integer as text, so channel 42 requests
            // .../channels/42/programs/now.
            url = new URL(String.format("http://guide.example/epg/api/channels/%1$s/programs/now", channel_id));
            conn = (HttpURLConnection) url.openConnection();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(logTag, "Failed to get current program from API (" + conn.getResponseCode() + ") for channel " + channel_id);
                return currentProgram;
            }

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();

            final JSONObject jsonObject = new JSONObject(sb.toString());
            currentProgram = Track.fromJson(jsonObject);
        } catch (IOException | JSONException e) {
            Log.e(logTag, e.toString());
        } finally {
            if(conn != null)
                conn.disconnect();

            if(reader != null)
                closeReader(reader);
        }
        return currentProgram;
    }

    /**
     * The finally block calls this after the try may already have closed the reader. Closing a
     * closed BufferedReader has no effect, and any IOException is only printed.
     */
    private static void closeReader(BufferedReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Mutable holder for one recognition outcome, filled through setters and read through getters. Its
 * defaults describe a successful, empty audio result with status 0 and the message "Success".
 */
package app.audio.fingerprint;

import com.acrcloud.rec.engine.a_2;

import app.audio.fingerprint.client.RecognizerConfig;

public class RecognizeResult {
    private int index = 0;
    private int count = 0;
    private long timestamp = 0;

    private int status = 0;

    private String statusMessage = "Success";
    private String version = "1.0";

    private String fingerprint = "";
    private int cost = 0;
    /**
     * Holds the enum's ordinal rather than the enum, so the stored ints follow the declaration
     * order of RecognizerConfig.ResultType, and reordering that enum changes what they mean.
     */
    private int resultType = RecognizerConfig.ResultType.RESULT_TYPE_AUDIO.ordinal();

    /**
     * Stays null until setMatches is called, so callers of getMatches must handle null.
     */
    private a_2[] matches = null;

    private String resultData = "";

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public int getCost() {
        return cost;
    }

    public int getResultType() {
        return resultType;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the array itself, not a copy, so changes made by the caller show up in this result.
     */
    public a_2[] getMatches() {
        return matches;
    }

    public String getResultData() {
        return resultData;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Stores the passed reference directly, so the caller keeps sharing the same array.
     */
    public void setMatches(a_2[] matches) {
        this.matches = matches;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }
}

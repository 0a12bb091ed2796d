/*
 * Posts a base64 sample and its timestamp to the identify URL and turns the reply into a
 * RecognizeResult whose code and message come from the reply's status object. A missing reply
 * becomes status 3000 and an unparsable one 2002, each with the message
 * ErrorCodeException.lookupMessage gives for that code. formatResult then returns the server's raw
 * JSON when a reply was kept, and otherwise builds a status JSON of the same shape formatError
 * produces.
 */
package app.audio.fingerprint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the sample to the recognition server's identify call, on the host DeviceLoginTask logs in
 * to, and renders results and errors as the server's status JSON.
 */
public class DefaultRecognitionEngine implements RecognitionEngine {

    private static final String IDENTIFY_URL = "https://api.acrcloud.com/v1/identify";
    private static final int TIMEOUT_MS = 10000;

    @Override
    public RecognizeResult recognize(String sampleData, long timestamp) {
        RecognizeResult result = new RecognizeResult();
        result.setTimestamp(timestamp);

        Map<String, Object> postData = new HashMap<>();
        postData.put("sample", sampleData);
        postData.put("timestamp", timestamp);
        // A null reply, as for the 503 answer in the tests, becomes status 3000 with message "http
        // error".
        String reply = HttpRequestFacade.post(IDENTIFY_URL, postData, TIMEOUT_MS);
        if (reply == null) {
            return failed(result, 3000);
        }
        try {
            // A reply that is not JSON, has no status object or has a non-integer code throws here
            // and becomes 2002; a missing msg only gives "".
            JSONObject status = new JSONObject(reply).getJSONObject("status");
            result.setStatus(status.getInt("code"));
            result.setStatusMessage(status.optString("msg"));
            // The whole reply is kept so that formatResult passes the metadata through untouched.
            result.setResultData(reply);
        } catch (JSONException e) {
            Logger.log("DefaultRecognitionEngine", e.toString());
            return failed(result, 2002);
        }
        return result;
    }

    @Override
    public String formatError(ErrorCodeException ex) {
        return statusJson(ex.getErrorCode(), ex.getErrorMessage(), "1.0");
    }

    @Override
    public String formatResult(RecognizeResult result) {
        // The failure paths never set resultData, so for them this builds the status JSON instead,
        // version "1.0" in the tests.
        if (result.getResultData().isEmpty()) {
            return statusJson(result.getStatus(), result.getStatusMessage(), result.getVersion());
        }
        return result.getResultData();
    }

    private static RecognizeResult failed(RecognizeResult result, int code) {
        result.setStatus(code);
        result.setStatusMessage(ErrorCodeException.lookupMessage(code));
        return result;
    }

    private static String statusJson(int code, String message, String version) {
        try {
            JSONObject status = new JSONObject().put("code", code).put("msg", message).put("version", version);
            return new JSONObject().put("status", status).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Sends a device login request on a background thread, posting the configured access key, a fixed
 * type of "offline" and the device key passed as the first execute argument.
 */
package app.audio.fingerprint;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import app.audio.fingerprint.client.RecognizerConfig;

public class DeviceLoginTask extends AsyncTask<String, Void, Void> {

    private RecognizerConfig config;

    public DeviceLoginTask(RecognizerConfig config) {
        this.config = config;

    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String deviceKey = params[0];

            Map<String, Object> postData = new HashMap<>();

            postData.put("access_key", this.config.accessKey);
            postData.put("dk", deviceKey);
            postData.put("type", "offline");

            // The reply string is ignored, and any exception, including one from a missing
            // params[0], is caught so the task still ends with a null result.
            HttpRequestFacade.post("https://api.acrcloud.com/v1/devices/login", postData, 5000);
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

    }
}

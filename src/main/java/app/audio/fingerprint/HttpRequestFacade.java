/*
 * Forwards POST calls to one static DefaultHttpRequester shared by all callers.
 */
package app.audio.fingerprint;

import java.util.Map;

public class HttpRequestFacade {
    private static HttpRequester backend = new DefaultHttpRequester();

    public static String post(String url, Map<String, Object> postData, int timeout) {
        return backend.request(url, postData, timeout);
    }
}

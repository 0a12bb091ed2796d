/*
 * Sends a parameter map to a URL with a timeout and returns a string.
 */
package app.audio.fingerprint;

import java.util.Map;

public interface HttpRequester {
    String request(String url, Map<String, Object> params, int timeout);
}

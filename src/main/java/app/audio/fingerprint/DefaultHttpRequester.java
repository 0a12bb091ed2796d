/*
 * Sends a form-encoded POST and gives back the reply body as UTF-8 text, or null after logging the
 * reason when the status is not 200 or any I/O step fails. request encodes the map with encode
 * before it opens the connection, writes the whole body, then reads the reply in 4096-byte chunks.
 * The finally block disconnects whenever a connection was opened.
 */
package app.audio.fingerprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the parameters form-encoded over HttpURLConnection. The timeout, in milliseconds, bounds
 * both connecting and reading. The body comes back on HTTP 200; anything else gives null.
 */
public class DefaultHttpRequester implements HttpRequester {

    @Override
    public String request(String url, Map<String, Object> params, int timeout) {
        HttpURLConnection conn = null;
        try {
            // Encoding comes first, so an encoding failure returns null through the IOException
            // handler before any connection exists.
            byte[] body = encode(params).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The read timeout applies to each blocking read, so a reply that arrives slowly can
            // take longer than timeout in total.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Only 200 counts as success; other 2xx codes such as 204 also give null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("DefaultHttpRequester", url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Logger.log("DefaultHttpRequester", e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Joins key=value pairs with '&' and URL-encodes both sides after String.valueOf, so 42 is
     * sent as "42" and "a b&c=d" as "a+b%26c%3Dd"; an empty map gives an empty body.
     */
    private static String encode(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return sb.toString();
    }
}

package com.garvatia.csa.stubs;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app calls, on 127.0.0.1: the portal (version), the identity server
 * (a plain sign-in stand-in over the panelists of standin.json), the panel API (user info), the
 * program guide and the recognition server. The code's hosts are routed here by a URL handler.
 * One clock serves them all: the machine's time plus an offset that only advance() moves.
 */
public class StandInServer {

    private static HttpServer server;
    private static JSONObject data;
    private static long clockOffset;
    private static String version;
    /** when set, the recognition server's fixed answer: HTTP code and body */
    private static int recognitionCode;
    private static String recognitionBody;
    /** access and refresh tokens issued, each to its panelist's username */
    private static final Map<String, String> accessTokens = new HashMap<>();
    private static final Map<String, String> refreshTokens = new HashMap<>();
    /** the last form body posted to each path, and how many requests each path had */
    private static final Map<String, String> posts = new HashMap<>();
    private static final Map<String, Integer> counts = new HashMap<>();

    /** Starts the server once, routes the code's hosts to it and resets its state. */
    public static synchronized void start() throws IOException, JSONException {
        if (server == null) {
            InputStream in = StandInServer.class.getResourceAsStream("/standin.json");
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        route(server.getAddress().getPort());
        clockOffset = 0;
        version = "1.3";
        recognitionCode = 0;
        accessTokens.clear();
        refreshTokens.clear();
        posts.clear();
        counts.clear();
    }

    /**
     * Sends http and https URLs to this server, host first in the path. The handler is set once
     * per JVM; each Robolectric sandbox has its own copy of this class, so the port lives in a
     * system property.
     */
    private static void route(int port) throws IOException {
        System.setProperty("standin.port", String.valueOf(port));
        if (System.getProperty("standin.routed") != null) {
            return;
        }
        System.setProperty("standin.routed", "true");
        // Made before the factory, so it keeps the JDK's own http handler.
        final URL base = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL(base, "http://127.0.0.1:" + System.getProperty("standin.port")
                                + "/" + u.getHost() + u.getFile()).openConnection();
                    }
                });
    }

    public static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public static void advance(long ms) {
        clockOffset += ms;
    }

    public static void setVersion(String latest) {
        version = latest;
    }

    /** The recognition server answers this, e.g. 503 when down; a code of 0 makes it measure again. */
    public static synchronized void answerRecognition(int httpCode, String body) {
        recognitionCode = httpCode;
        recognitionBody = body;
    }

    /** The identity server and the panel API refuse every access token given to this panelist. */
    public static synchronized void expireTokens(String username) {
        accessTokens.values().removeIf(username::equals);
    }

    public static synchronized String lastPost(String path) {
        return posts.get(path);
    }

    public static synchronized int count(String path) {
        return counts.getOrDefault(path, 0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int code = 404;
        String reply = "";
        try {
            synchronized (StandInServer.class) {
                counts.merge(path, 1, Integer::sum);
                if ("POST".equals(exchange.getRequestMethod())) {
                    posts.put(path, body);
                }
                Map<String, String> form = parseForm(body);
                if (path.equals("/portal.example/Api/Version")) {
                    code = 200;
                    reply = new JSONObject().put("version", version).toString();
                } else if (path.equals("/identity.example/connect/token")) {
                    reply = token(form);
                    code = reply == null ? 400 : 200;
                } else if (path.equals("/api.example/identity")) {
                    reply = identity(exchange.getRequestHeaders().getFirst("Authorization"));
                    code = reply == null ? 401 : 200;
                } else if (path.startsWith("/guide.example/epg/api/channels/") && path.endsWith("/programs/now")) {
                    reply = program(path.split("/")[5]);
                    code = reply == null ? 404 : 200;
                } else if (path.equals("/api.acrcloud.com/v1/identify")) {
                    code = recognitionCode == 0 ? 200 : recognitionCode;
                    reply = recognitionCode == 0 ? identify(form.get("sample")) : recognitionBody;
                } else if (path.equals("/api.acrcloud.com/v1/devices/login")) {
                    code = 200;
                    reply = "{}";
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            reply = e.toString();
        }
        // Like real servers, refusals come with a body: Volley reads an error's body to report it.
        byte[] bytes = (reply == null ? "{\"error\":" + code + "}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String token(Map<String, String> form) throws JSONException {
        String username;
        if ("password".equals(form.get("grant_type"))) {
            JSONObject panelist = panelist(form.get("username"));
            if (panelist == null || !panelist.getString("password").equals(form.get("password"))) {
                return null;
            }
            username = panelist.getString("username");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            username = refreshTokens.remove(form.get("refresh_token"));
            if (username == null) {
                return null;
            }
        } else {
            return null;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, username);
        refreshTokens.put(refresh, username);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("scope", "offline_access apiIdent").toString();
    }

    private static String identity(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        JSONObject panelist = panelist(accessTokens.get(authorization.substring(7)));
        if (panelist == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        for (String key : new String[]{"paneliste", "messagesatis", "dnotesatis", "hsaT1", "pan_statut"}) {
            info.put(key, panelist.get(key));
        }
        return info.toString();
    }

    /** The program now on the channel: fixed-length slots of the clock. */
    private static String program(String channelId) throws JSONException {
        JSONObject channel = null;
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channelId.equals(channels.getJSONObject(i).optString("mediametrie_id"))) {
                channel = channels.getJSONObject(i);
            }
        }
        if (channel == null || !channel.optBoolean("guide", true)) {
            return null;
        }
        long now = now();
        long length = data.getLong("programMinutes") * 60000;
        long slot = now / length;
        return new JSONObject().put("id", channelId + "-" + slot)
                .put("title", channel.getString("title") + " program " + slot % 1000)
                .put("start", slot * length).put("end", (slot + 1) * length).put("detection", now).toString();
    }

    /**
     * Measures the sample's dominant tone (16-bit little-endian PCM at 8000 Hz) by its zero
     * crossings, and looks it up in the channel table within 20 Hz. Silence or an unknown tone is
     * "no result".
     */
    private static String identify(String sample) throws JSONException {
        byte[] pcm = sample == null ? new byte[0] : Base64.decode(sample, Base64.DEFAULT);
        int samples = pcm.length / 2;
        double energy = 0;
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i < samples; i++) {
            short v = (short) (pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8);
            energy += (double) v * v;
            if (i > 0 && (previous < 0) != (v < 0)) {
                crossings++;
            }
            previous = v;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(energy / samples);
        double tone = samples == 0 ? 0 : crossings / 2.0 / (samples / 8000.0);
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; rms > 100 && i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (Math.abs(channel.getDouble("tone") - tone) < 20) {
                JSONObject stream = new JSONObject().put("title", channel.getString("title")).put("timestamp_ms", now());
                if (channel.has("mediametrie_id")) {
                    stream.put("mediametrie_id", channel.getInt("mediametrie_id"));
                }
                return new JSONObject().put("status", new JSONObject().put("code", 0).put("msg", "Success"))
                        .put("metadata", new JSONObject().put("custom_streams", new JSONArray().put(stream))).toString();
            }
        }
        return new JSONObject().put("status", new JSONObject().put("code", 1001).put("msg", "No result")).toString();
    }

    private static JSONObject panelist(String username) throws JSONException {
        JSONArray panelists = data.getJSONArray("panelists");
        for (int i = 0; username != null && i < panelists.length(); i++) {
            if (username.equals(panelists.getJSONObject(i).getString("username"))) {
                return panelists.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

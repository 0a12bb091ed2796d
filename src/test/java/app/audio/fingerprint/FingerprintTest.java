/*
 * Exercises the recognition library under Robolectric against StandInServer, which answers the
 * posted URLs and keeps the last body sent to each path. setUp starts the server and makes paused
 * AsyncTasks run their background step inline on execute, so run only has to idle the main looper
 * to deliver onPostExecute. The tests cover the audio level, error status JSON, the identify round
 * trip, form posting and the two client tasks.
 */
package app.audio.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import com.garvatia.csa.stubs.StandInServer;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.audio.fingerprint.client.RecognizerConfig;
import app.audio.fingerprint.client.net.NetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private static final String LOGIN = "https://api.acrcloud.com/v1/devices/login";
    private static final String TAG = "ACRCloudAsynGetIPAddressTask";
    /**
     * A 440 Hz sine of amplitude 8000 sampled at 8000 Hz, one period about every 18.2 samples.
     */
    private static final IntUnaryOperator SINE_440 = i -> (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Runnable::run executes doInBackground on the calling thread before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Logger.enabled is static, so a test that turns it on would otherwise leave logging on
        // for later tests.
        Logger.enabled = false;
    }

    @Test
    public void computeLevelGoesFromZeroForSilenceToOneAtTheCap() {
        // 800 samples make 1600 bytes, the length passed as the second argument.
        assertEquals(0.0, AudioLevel.computeLevel(pcm(i -> 0, 800), 1600), 0.0);
        assertEquals("a constant signal does not vary", 0.0, AudioLevel.computeLevel(pcm(i -> 30000, 800), 1600), 0.0);
        double sine = AudioLevel.computeLevel(pcm(SINE_440, 800), 1600);
        assertTrue(String.valueOf(sine), sine > 0 && sine < 1);
        // Only every fourth sample is read: 0 and -32768 in turn there give a variance of 2^28.
        assertEquals(1.0, AudioLevel.computeLevel(pcm(i -> i / 4 % 2 == 0 ? 0 : -32768, 800), 1600), 0.0);
    }

    @Test
    public void errorCodesAreDescribedAsStatusJson() throws Exception {
        assertStatus(3000, "http error", ErrorCodeException.describeCode(3000));
        // describeCode leaves msg empty for an unknown code, while the exception's toString gives
        // "unknow error" for the same code.
        assertStatus(4242, "", ErrorCodeException.describeCode(4242));
        assertStatus(3000, "http error:404", ErrorCodeException.describeCodeWithDetail(3000, "404"));
        assertStatus(2000, "record error", new ErrorCodeException(2000).toString());
        assertStatus(4242, "unknow error", new ErrorCodeException(4242).toString());
    }

    @Test
    public void recognizeGivesTheServersAnswerOrAnErrorStatus() throws Exception {
        // 8000 samples at 8000 Hz make one second of tone, sent as one unbroken base64 line, as
        // the service sends it.
        String sample = Base64.encodeToString(pcm(SINE_440, 8000), Base64.NO_WRAP);
        JSONObject answer = new JSONObject(EngineFacade.formatResult(EngineFacade.recognize(sample, 1L)));
        assertEquals(0, answer.getJSONObject("status").getInt("code"));
        // The success answer passes through untouched, so fields beyond status survive
        // formatResult.
        assertEquals(1, answer.getJSONObject("metadata").getJSONArray("custom_streams")
                .getJSONObject(0).getInt("mediametrie_id"));

        StandInServer.answerRecognition(503, "");
        assertStatus(3000, "http error", EngineFacade.formatResult(EngineFacade.recognize(sample, 2L)));
        StandInServer.answerRecognition(200, "not json");
        assertStatus(2002, "json error", EngineFacade.formatResult(EngineFacade.recognize(sample, 3L)));
    }

    @Test
    public void postSendsTheFormAndGivesNullUnlessOk() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // Space, '&' and '=' must survive encoding and decoding, and the integer 42 arrives as the
        // string "42".
        params.put("note", "a b&c=d");
        params.put("n", 42);
        assertEquals("{}", HttpRequestFacade.post(LOGIN, params, 5000));
        // lastPost is keyed by host and path, without the scheme.
        assertEquals(Map.of("note", "a b&c=d", "n", "42"), form(StandInServer.lastPost("/api.acrcloud.com/v1/devices/login")));
        // An unknown host or path yields null rather than an exception.
        assertNull(HttpRequestFacade.post("https://api.example/unknown", params, 5000));
    }

    @Test
    public void deviceLoginPostsTheKeys() throws Exception {
        RecognizerConfig config = new RecognizerConfig();
        config.accessKey = "access-key";
        // The task parameter is the device key, sent as dk beside the configured access key.
        run(new DeviceLoginTask(config), "device-key");
        assertEquals(Map.of("access_key", "access-key", "dk", "device-key", "type", "offline"),
                form(StandInServer.lastPost("/api.acrcloud.com/v1/devices/login")));
    }

    @Test
    public void hostAddressTaskStoresTheAddressAndLogsOnlyWhenEnabled() throws Exception {
        Logger.enabled = true;
        run(new HostAddressTask(), "localhost");
        String ip = NetworkInfo.ipAddress;
        assertTrue(ip, !ip.isEmpty() && InetAddress.getByName(ip).isLoopbackAddress());
        // The logged message is the arrows, two spaces and the resolved address.
        assertEquals(">>>>>>>>>>>>>>>  " + ip, ShadowLog.getLogsForTag(TAG).get(0).msg);

        Logger.enabled = false;
        // The reserved .invalid domain never resolves; the failed lookup resets ipAddress to ""
        // even though a loopback address was stored just before.
        run(new HostAddressTask(), "no-such-host.invalid");
        assertEquals("", NetworkInfo.ipAddress);
        // With logging off, no second entry appears under the tag.
        assertEquals(1, ShadowLog.getLogsForTag(TAG).size());
    }

    /** 16-bit little-endian PCM of n samples. */
    private static byte[] pcm(IntUnaryOperator sample, int n) {
        byte[] data = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            int v = sample.applyAsInt(i);
            // Low byte first: the cast keeps bits 0–7 and v >> 8 supplies bits 8–15, so -32768
            // becomes 0x00 then 0x80.
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        return data;
    }

    private static void assertStatus(int code, String msg, String json) throws Exception {
        JSONObject status = new JSONObject(json).getJSONObject("status");
        assertEquals(code, status.getInt("code"));
        // getString throws when msg is absent, so an unknown code must still carry an empty msg to
        // pass.
        assertEquals(msg, status.getString("msg"));
        assertEquals("1.0", status.getString("version"));
    }

    private static void run(AsyncTask<String, ?, ?> task, String param) {
        task.execute(param);
        // Idling delivers the onPostExecute the task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            // The limit of 2 splits only at the first '='; encoded values hold no raw '=' or '&',
            // so each pair parses whole.
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }
}

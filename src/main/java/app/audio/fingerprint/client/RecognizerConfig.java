package app.audio.fingerprint.client;

/**
 * Settings of the recognition client: the access key that identifies the project on the
 * recognition server.
 */
public class RecognizerConfig {

    public enum ResultType {
        RESULT_TYPE_AUDIO
    }

    /**
     * DeviceLoginTask sends this as access_key. It stays empty until the caller sets it.
     */
    public String accessKey = "";
}

package app.audio.fingerprint.client.net;

/**
 * Network facts shared by the client's tasks: the last address HostAddressTask resolved, or "".
 */
public class NetworkInfo {
    /**
     * Static and shared. A failed lookup sets it back to "".
     */
    public static String ipAddress = "";
}

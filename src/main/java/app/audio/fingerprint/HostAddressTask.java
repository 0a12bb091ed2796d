/*
 * Resolves a host name to an address string off the main thread, then on completion logs it and
 * stores it in the static NetworkInfo.ipAddress for other code to read.
 */
package app.audio.fingerprint;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.audio.fingerprint.client.net.NetworkInfo;

public class HostAddressTask extends AsyncTask<String, Integer, String> {
    @Override
    protected String doInBackground(String... params) {
        // Stays empty when resolution fails, so the empty string is what gets stored in that case.
        String ipAddress = "";
        try {
            InetAddress address = InetAddress.getByName(params[0]);
            ipAddress = address.getHostAddress();
        } catch (UnknownHostException exc) {
            exc.printStackTrace();
        } catch (Exception e) {
        }

        return ipAddress;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger.log("ACRCloudAsynGetIPAddressTask", ">>>>>>>>>>>>>>>  " + result);
        NetworkInfo.ipAddress = result;
    }
}

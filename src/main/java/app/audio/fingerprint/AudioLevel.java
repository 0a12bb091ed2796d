package app.audio.fingerprint;

public class AudioLevel {
    // Reads one little-endian 16-bit sample every 8 bytes and returns the
    // log10 variance of the absolute amplitudes, capped at 8 and scaled to [0, 1].
    public static double computeLevel(byte[] data, int dataLen) {
        // Every eighth byte pair is sampled, e.g. 1600 bytes give 200 samples; dataLen under 8
        // gives zero samples and a division by zero.
        int dlen = dataLen >> 3;
        double sum = 0;
        double sum2 = 0;
        for (int di = 0; di < dlen; di++) {
            short v = (short) (data[di << 3] & 0xff | data[(di << 3) + 1] << 8);
            int dv = Math.abs(v);
            sum += dv;
            sum2 += dv * dv;
        }
        double dB = 0;
        double avg = sum / dlen;
        // Variance plus one keeps log10 at or above zero; silence gives 0, a variance of 10^8 or
        // more clamps to 8.
        dB = Math.min(Math.log10(sum2 / dlen - avg * avg + 1), 8);
        return dB / 8;
    }
}

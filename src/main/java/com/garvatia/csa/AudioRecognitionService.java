/*
 * Turns each request into a RecognitionTask. RequestHandler runs on the thread that created the
 * service and only starts tasks; the background step fills one fixed-size buffer with record,
 * EngineFacade recognises its base64 text, and onPostExecute sends the JSON back on the main
 * thread. A failed recording never reaches the server and produces the 2000 status JSON directly.
 */
package com.garvatia.csa;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import app.audio.fingerprint.EngineFacade;
import app.audio.fingerprint.ErrorCodeException;

/**
 * Bound service that hears the television. A message with what 0 records a few seconds from the
 * microphone off the main thread, has the fingerprint engine recognise it, and replies to
 * msg.replyTo with what 0 and the result JSON as obj.
 */
public class AudioRecognitionService extends Service {

    private static final String TAG = AudioRecognitionService.class.getSimpleName();
    private static final int SAMPLE_RATE = 8000;
    /**
     * With 16-bit mono samples this gives 8000 × 2 × 3 = 48000 bytes for each recording.
     */
    private static final int RECORD_SECONDS = 3;

    private final Messenger messenger = new Messenger(new RequestHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Each request starts its own task; messages with any other what go to Handler's
                // default handling, which does nothing.
                new RecognitionTask(msg.replyTo).execute();
            } else {
                super.handleMessage(msg);
            }
        }
    }

    private static class RecognitionTask extends AsyncTask<Void, Void, String> {

        private final Messenger replyTo;

        private RecognitionTask(Messenger replyTo) {
            this.replyTo = replyTo;
        }

        @Override
        protected String doInBackground(Void... params) {
            byte[] sample = record();
            if (sample == null) {
                // The status JSON for 2000 carries the message "record error".
                return new ErrorCodeException(2000).toString();
            }
            String data = Base64.encodeToString(sample, Base64.NO_WRAP);
            // The timestamp is taken after recording has finished.
            return EngineFacade.formatResult(EngineFacade.recognize(data, System.currentTimeMillis()));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // If the requester has gone away, the RemoteException is only logged and the
                // result is dropped.
                replyTo.send(Message.obtain(null, 0, result));
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Mono 16-bit PCM at 8000 Hz; null when the microphone cannot be opened or read.
     */
    private static byte[] record() {
        byte[] sample = new byte[SAMPLE_RATE * 2 * RECORD_SECONDS];
        // getMinBufferSize returns a negative error code for an unsupported format; Math.max keeps
        // the buffer at least the full 48000-byte sample either way.
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, sample.length));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        try {
            // A recorder that could not be set up reports a state other than STATE_INITIALIZED
            // instead of throwing, so this case also gives null.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
            recorder.startRecording();
            int total = 0;
            // read may return fewer bytes than asked, so the loop keeps filling from offset total
            // until the buffer is full; a zero or negative result, an error code, abandons the
            // recording.
            while (total < sample.length) {
                int read = recorder.read(sample, total, sample.length - total);
                if (read <= 0) {
                    return null;
                }
                total += read;
            }
            // stop is reached only on success, while release in finally frees the recorder on
            // every path after construction.
            recorder.stop();
            return sample;
        } finally {
            recorder.release();
        }
    }
}

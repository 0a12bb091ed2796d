/*
 * Routes recognition and formatting calls through one static engine, a DefaultRecognitionEngine
 * created at class load and shared by every caller.
 */
package app.audio.fingerprint;

public class EngineFacade {
    private static RecognitionEngine engine = new DefaultRecognitionEngine();

    public static RecognizeResult recognize(String sampleData, long timestamp) {
        return engine.recognize(sampleData, timestamp);
    }

    public static String formatError(ErrorCodeException ex) {
        return engine.formatError(ex);
    }

    public static String formatResult(RecognizeResult result) {
        return engine.formatResult(result);
    }
}

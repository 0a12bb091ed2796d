/*
 * Contract that recognizes sample data and renders results or errors as strings.
 */
package app.audio.fingerprint;

public interface RecognitionEngine {
    RecognizeResult recognize(String sampleData, long timestamp);
    String formatError(ErrorCodeException ex);
    String formatResult(RecognizeResult result);
}

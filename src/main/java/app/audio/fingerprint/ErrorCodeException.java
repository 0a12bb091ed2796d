/*
 * Carries a numeric error code and message, taking the text from a static code table and rendering
 * itself through the shared engine's error formatter. The static helpers build a throwaway
 * exception only to format a code, optionally with detail appended after a colon.
 */
package app.audio.fingerprint;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeException extends Exception {
    private int code = 0;
    private String message = "";

    /**
     * Unknown codes give an empty string here, whereas the one-argument constructor falls back to
     * "unknow error".
     */
    public static String lookupMessage(int code) {
        String m = messages.get(code);
        if (m == null) {
            m = "";
        }
        return m;
    }

    public static String describeCode(int code) {
        String m = messages.get(code);
        if (m == null) {
            m = "";
        }

        ErrorCodeException ex = new ErrorCodeException(code, m);
        return EngineFacade.formatError(ex);
    }

    public static String describeCodeWithDetail(int code, String detail) {
        String m = messages.get(code);
        if (m == null) {
            m = "";
        }

        // For example, code 3000 with detail "timeout" yields the message "http error:timeout",
        // and an unknown code yields ":timeout".
        ErrorCodeException ex = new ErrorCodeException(code, m + ":" + detail);
        return EngineFacade.formatError(ex);
    }

    public ErrorCodeException(int code) {
        super("");
        this.code = code;
        String m = messages.get(code);
        if (m == null) {
            m = "unknow error";
        }
        this.message = m;
    }

    public ErrorCodeException(int code, String errMessage) {
        super(errMessage);

        this.code = code;

        // The caller's text always wins over the message table.
        this.message = errMessage;

    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Printing an exception therefore goes through EngineFacade and the engine's formatError.
        return EngineFacade.formatError(this);
    }

    private static final Map<Integer, String> messages = new HashMap<Integer, String>() {
        {
            put(1000, "no result");
            put(2002, "json error");
            put(3000, "http error");
            put(2005, "http timeout error");
            put(2004, "gen fp error");
            put(2000, "record error");
            put(2001, "init error");
            put(2010, "unknow error");
            put(2003, "no init error");
        }
    };

}

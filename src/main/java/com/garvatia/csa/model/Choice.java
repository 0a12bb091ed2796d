package com.garvatia.csa.model;

/**
 * A recognised channel: its code and its name.
 */
public class Choice {

    /**
     * Both fields are final and set only by the constructor.
     */
    private final int code;
    private final String label;

    public Choice(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}

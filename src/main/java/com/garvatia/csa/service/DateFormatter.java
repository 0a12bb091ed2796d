/*
 * Formats a millisecond epoch timestamp as local date and time, followed by a numeric zone offset
 * such as +0100, through one shared SimpleDateFormat.
 */
package com.garvatia.csa.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);

    public static String formatTimestamp(long ts) {
        return dateFormat.format(new Date(ts));
    }
}

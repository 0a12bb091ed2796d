/*
 * Builds a readable device name from Build.MANUFACTURER and Build.MODEL.
 */
package com.garvatia.csa.service;

import android.os.Build;
import android.text.TextUtils;

public class DeviceName {

    /**
     * Uppercases the first letter at the start and after each whitespace, skipping leading
     * non-letters and leaving other characters as they are. For example, "1plus one" becomes
     * "1Plus One", and null or empty input is returned unchanged.
     */
    private static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str))
            return str;

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String result = "";
        for (char s : arr) {
            if (capitalizeNext && Character.isLetter(s)) {
                result += Character.toUpperCase(s);
                capitalizeNext = false;
            } else {
                if(Character.isWhitespace(s))
                    capitalizeNext = true;
                result += s;
            }
        }
        return result;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This case-sensitive prefix test avoids repeating the manufacturer. With manufacturer
        // "abc", model "abc x1" gives "Abc X1", while model "Q2" gives "Abc Q2" with the model
        // itself left as is.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }
}

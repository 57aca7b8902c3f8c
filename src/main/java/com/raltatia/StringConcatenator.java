/*
 * Joins two strings with +, so a null argument appears as the text "null".
 */
package com.raltatia;

public final class StringConcatenator {

    public static String concat(String first, String second) {
        return first + second;
    }

}

/*
 * Returns a new StringBuilder already holding the given string; a null string is appended as the
 * text "null".
 */
package com.raltatia;

public final class StringAppender {
    public static StringBuilder newStringBuilder(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        return sb;
    }
}

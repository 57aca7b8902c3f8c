package com.raltatia;

public final class StringConcatenator {

    public static String concat(String string, String string2) {
        // A null argument appears as the text "null".
        return string + string2;
    }

}

package com.raltatia;

public interface Masker {

    /**
     * Masks input string. Changes the last two segments to 'x'. e.g. with ':' as separator:
     * mask("One:Two:Device") == "One:x:x"
     * mask("One:Device") == "x:x"
     * mask("Device") == "x"
     * mask(null) == null
     * mask("") == ""
     */
    public abstract String mask(String input);

}

/*
 * Masks a string by splitting it with the subclass's regex, replacing the last two segments with
 * "x" and rejoining with the subclass's separator.
 */
package com.raltatia;

public abstract class SegmentMasker implements Masker {

    public abstract String getSplitRegex();

    public abstract String getSeparator();

    @Override
    public final String mask(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        // String.split drops trailing empty segments, so "a:b:" gives two segments and becomes
        // "x:x".
        String[] segments = input.split(getSplitRegex());
        StringBuilder masked = new StringBuilder();
        // For "One:Two:Three:Four", maskIndex is 2, which gives "One:Two:x:x". With one or two
        // segments, maskIndex is at most 0, so every segment becomes "x".
        int maskIndex = segments.length - 2;
        for (int index = 0; index < segments.length; index++) {
            if (index < maskIndex) {
                masked.append(segments[index]);
            } else {
                masked.append("x");
            }

            if (index < segments.length - 1) {
                masked.append(getSeparator());
            }
        }

        return masked.toString();
    }

}

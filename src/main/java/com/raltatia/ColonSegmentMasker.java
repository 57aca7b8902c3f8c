/*
 * Supplies ':' as the separator for SegmentMasker, escaped for use as a split regex.
 */
package com.raltatia;

public final class ColonSegmentMasker extends SegmentMasker {

    @Override
    public final String getSplitRegex() {
        return "\\:";
    }

    @Override
    public final String getSeparator() {
        return ":";
    }
}

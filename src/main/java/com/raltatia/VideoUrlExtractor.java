/*
 * Fetches a page and pulls a video URL out of it with a regular expression, decoding escaped
 * characters before returning it. The inherited pattern is used when set; otherwise one is built
 * from resolution ("0" for sd_src, "1" for hd_src, anything else an og:video meta tag) and from
 * format. If no match, group or valid URL results, the fetched page goes to fallbackExtract.
 */
package com.raltatia;

import android.content.Context;

import java.util.Locale;

public final class VideoUrlExtractor extends UrlExtractorBase {

    public final String resolution;
    public final int format;

    public VideoUrlExtractor(ExtractorConfig config) {
        super(config.getUrl(), config);
        this.resolution = config.getResolution();
        this.format = config.getFormat();
    }

    public final String extractVideoUrl(Context context, String s, String s2) {
        String fetchedPage = fetchPage();
        String patternToUse = pattern;

        if (patternToUse == null) {
            // The "%s%s" format only joins the quality prefix to the rest of the pattern.
            if (resolution.equals("0")) {
                String prefix = "%s%s";
                String qualityPrefix = "sd_src";
                if (format != 2) {
                    patternToUse = String.format(Locale.ENGLISH, prefix, qualityPrefix, ":\"(https:.*?)\"");
                } else {
                    patternToUse = String.format(Locale.ENGLISH, prefix, qualityPrefix, ":\"(https:\\/\\/.*?.mp4.*?)\",");
                }
            } else {
                if (resolution.equals("1")) {
                    String prefix = "%s%s";
                    String qualityPrefix = "hd_src";
                    if (format != 2) {
                        patternToUse = String.format(Locale.ENGLISH, prefix, qualityPrefix, ":\"(https:.*?)\"");
                    } else {
                        patternToUse = String.format(Locale.ENGLISH, prefix, qualityPrefix, ":\"(https:\\/\\/.*?.mp4.*?)\",");
                    }
                } else {
                    String defaultPattern = "<meta\\sproperty=\"og:video\"\\scontent=\"(https:\\/\\/.*?.mp4.*?)\"\\s/>";
                    patternToUse = defaultPattern;
                }
            }
        }

        String matched = findMatch(fetchedPage, patternToUse);
        if (matched != null) {
            String group = getGroup(matched);
            if (group != null) {
                String decoded = decodeEscapes(group);
                if (isValidUrl(decoded)) {
                    return decoded;
                }
            }
        }
        // Format is passed as the text "2" whatever this.format holds, together with the page
        // already fetched.
        return fallbackExtract(context, s, String.valueOf(2), this.resolution, fetchedPage, s2);
    }

    @Override
    public final String decodeEscapes(String s) {
        if (replacements.size() > 0) {
            for (String[] pair : replacements) {
                String old = pair[0];
                String replacement = pair[1];
                s = s.replace(old, replacement);
            }
            return s;
        }
        return s.replace("&amp;", "&").replace("\\x3C", "<").replace("\\u0026", "&");
    }
}

package com.raltatia;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TimestampFormatter {

    public TimestampFormatter() {
        // The format is created but not kept.
        new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", Locale.US);
    }

}

/*
 * Returns SystemClock.elapsedRealtimeNanos, the nanoseconds since boot including deep sleep, after
 * calling SdkChecker.getInstance().
 */
package com.raltatia;

import android.annotation.SuppressLint;
import android.os.SystemClock;

public final class ElapsedTimeClock {
    @SuppressLint({"NewApi"})
    public static long elapsedRealtimeNanos() {
        SdkChecker.getInstance();
        return SystemClock.elapsedRealtimeNanos();
    }
}

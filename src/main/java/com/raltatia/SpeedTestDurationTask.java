/*
 * A TimedTask whose duration is read from the wrapped SpeedTestRunner on every getDuration call.
 * The EventRecorder is handed to TimedTask.
 */
package com.raltatia;

import com.raltatia.sdk.common.measurements.speedtest.SpeedTestRunner;

public final class SpeedTestDurationTask extends TimedTask {

    public final SpeedTestRunner speedTest;

    public SpeedTestDurationTask(final SpeedTestRunner speedTestRunner, final EventRecorder eventRecorder) {
        super(eventRecorder);
        speedTest = speedTestRunner;
    }

    @Override
    public final long getDuration() {
        return speedTest.getDuration();
    }
}

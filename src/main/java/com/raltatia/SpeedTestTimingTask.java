/*
 * A TimingTask whose duration is read from the wrapped SpeedTestRunner on every getDuration call.
 * The EventRecorder is handed to TimingTask.
 */
package com.raltatia;

import com.raltatia.sdk.common.measurements.speedtest.SpeedTestRunner;

public final class SpeedTestTimingTask extends TimingTask {

    public final SpeedTestRunner speedTest;

    public SpeedTestTimingTask(SpeedTestRunner speedTestRunner, EventRecorder eventRecorder) {
        super(eventRecorder);
        this.speedTest = speedTestRunner;
    }

    @Override
    public final long getDuration() {
        return this.speedTest.getDuration();
    }
}

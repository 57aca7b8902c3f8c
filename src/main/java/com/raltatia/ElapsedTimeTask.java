/*
 * TimingTask whose elapsed time is read from the wrapped ThroughputUploadTest on every call.
 */
package com.raltatia;

public final class ElapsedTimeTask extends TimingTask {

    public final ThroughputUploadTest test;

    public ElapsedTimeTask(ThroughputUploadTest test, EventRecorder recorder) {
        super(recorder);
        this.test = test;
    }

    @Override
    public final long getElapsedMs() {
        return test.getElapsedTime();
    }
}

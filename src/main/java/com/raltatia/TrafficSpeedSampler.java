/*
 * Runs as a background task that, until its thread is interrupted, reads the traffic byte counters
 * from the worker handle's handler. It records each reading as a TrafficSample in the collector
 * held by the worker's callback.
 */
package com.raltatia;

import android.os.SystemClock;

import java.util.Locale;

public final class TrafficSpeedSampler implements Runnable {

    public final WorkerHandle workerHandle;

    public TrafficSpeedSampler(WorkerHandle workerHandle) {
        this.workerHandle = workerHandle;
    }

    @Override
    public final void run() {
        // Every sample holds the bytes transferred since the sampler started.
        TrafficBytes start = this.workerHandle.handler.getTrafficBytes();
        while (!Thread.currentThread().isInterrupted()) {
            TrafficBytes current = this.workerHandle.handler.getTrafficBytes();
            // For example, 10485760 bytes downloaded at start and 15728640 now give a 5242880-byte
            // (5 MB) download figure.
            long downloadBytes = current.downloadBytes - start.downloadBytes;
            long uploadBytes = current.uploadBytes - start.uploadBytes;
            TrafficBytes delta = new TrafficBytes(downloadBytes, uploadBytes);
            String.format(Locale.US, "[DOWNLOAD] %.02f MB - [UPLOAD] %.02f MB", downloadBytes / 1048576.0d, delta.uploadBytes / 1048576.0d);
            // The callback must be a TrafficSampleCallback, or the cast throws. Elapsed time uses
            // uptimeMillis, which excludes deep sleep. Samples are added while holding the lock on
            // the list, so readers must lock the same list.
            TrafficSampleCollector collector = ((TrafficSampleCallback) this.workerHandle.callback).collector;
            long elapsed = SystemClock.uptimeMillis() - collector.startUptimeMillis;
            synchronized (collector.samples) {
                collector.samples.add(new TrafficSample(delta, elapsed));
            }
            ThreadUtils.sleep(30L);
        }
    }
}

/*
 * A TimedTask that gets its duration by passing the held source to the static
 * ElapsedTimeReader.read on each call.
 */
package com.raltatia;

public final class TimedTaskAdapter extends TimedTask {

    public final ElapsedTimeReader source;

    public TimedTaskAdapter(final ElapsedTimeReader source, final EventRecorder eventRecorder) {
        super(eventRecorder);
        this.source = source;
    }

    @Override
    public final long getDuration() {
        return ElapsedTimeReader.read(source);
    }
}

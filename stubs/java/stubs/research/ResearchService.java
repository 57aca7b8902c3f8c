package stubs.research;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the research service that receives the barometer readings of users who joined
 * DMI's research (the app's code names no real service for it). It keeps every reading it
 * received, in order, for as long as the process runs.
 */
public final class ResearchService {

    /**
     * One received reading: air pressure in hPa, the time it was taken, and the position if one
     * was known (latitude and longitude are NaN otherwise).
     */
    public static final class Reading {
        public final float pressure;
        public final long time;
        public final double latitude;
        public final double longitude;

        Reading(float pressure, long time, double latitude, double longitude) {
            this.pressure = pressure;
            this.time = time;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final List<Reading> received = new ArrayList<>();

    private ResearchService() {
    }

    /**
     * Receives one reading. location may be null.
     */
    public static synchronized void send(float pressure, long time, Location location) {
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        received.add(new Reading(pressure, time, latitude, longitude));
    }

    public static synchronized List<Reading> getReceived() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    public static synchronized void clear() {
        received.clear();
    }
}

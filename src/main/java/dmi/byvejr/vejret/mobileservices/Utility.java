/*
 * Reports whether the device has a location service that the widget's GPS choice could draw
 * positions from.
 */
package dmi.byvejr.vejret.mobileservices;

import android.content.Context;

/**
 * Service checks for the widget configuration.
 */
public class Utility {

    public Utility() {
    }

    /**
     * True when the device offers a location service that the GPS choice can use. Positions come
     * from Android's LocationManager.
     */
    public boolean isServiceConnected(Context context) {
        if (context == null)
            return false;
        // Only the service's presence is checked; whether any provider is enabled or location
        // permission is granted is not.
        return context.getSystemService(Context.LOCATION_SERVICE) != null;
    }
}

/*
 * Runs a one-shot position lookup and hands the result to BrandLocation.
 * startStedbestemmelseOgOpdatering checks permissions and providers, shows a cancelable progress
 * dialog kept in brandLocation.dialogGps, and subscribes to updates. The first fix or a cancel
 * ends the lookup through stopListening and dismissDialog. listening records whether updates are
 * subscribed, and stop uses it to decide whether to clear the refreshing state.
 * getLastKnownLocation also supplies the position for DMIResearch's readings.
 */
package dmi.byvejr.vejret.mobileservices;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.extra.BrandLocation;

/**
 * Finds the device's position with Android's LocationManager and shows the weather there through
 * BrandLocation.findNarmestePostnr. GPS is used when fine location is granted and GPS is on,
 * otherwise the network provider. Without a permission the user is asked (request 99, after which
 * the activity starts the lookup again); with every provider off, BrandLocation's GPS dialog is
 * shown.
 */
public class HandleLocation {
    private final WeatherData weatherData;
    /**
     * Gets this WeatherData in the constructor. It also holds the progress dialog that this class
     * shows and dismisses.
     */
    private final BrandLocation brandLocation = new BrandLocation();
    private LocationManager locationManager = null;
    private boolean listening = false;

    /**
     * Only the first fix is used: updates are removed and the dialog is closed before the position
     * is handed on.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            Log.d("dmi", "location " + location.getLatitude() + "," + location.getLongitude());
            stopListening();
            dismissDialog();
            brandLocation.findNarmestePostnr(location);
        }
    };

    public HandleLocation(WeatherData weatherData) {
        this.weatherData = weatherData;
        brandLocation.weatherData = weatherData;
    }

    /**
     * Fetched lazily and cached. It stays null while no activity is bound, and then every lookup
     * returns early.
     */
    private LocationManager getLocationManager() {
        if (locationManager == null && weatherData.getBaseActivity() != null)
            locationManager = (LocationManager) weatherData.getBaseActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }

    private boolean isGranted(String permission) {
        return weatherData.getBaseActivity() != null
                && ContextCompat.checkSelfPermission(weatherData.getBaseActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the position lookup. The first fix goes to findNarmestePostnr, which picks the city
     * and updates the shown weather. Cancelling the wait uses the last known position instead.
     */
    public void startStedbestemmelseOgOpdatering() {
        if (weatherData.getBaseActivity() == null || getLocationManager() == null)
            return;
        // GPS needs fine location; coarse alone allows only the network provider.
        boolean fine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse) {
            // With neither permission the lookup ends here, and askForLocation's return value is
            // not used.
            weatherData.askForLocation(false, Manifest.permission.ACCESS_COARSE_LOCATION);
            return;
        }
        String provider = null;
        // Example: with only coarse granted and GPS on, fine is false, so the network provider is
        // chosen if it is enabled. If it is off as well, provider stays null and the GPS dialog
        // shows.
        if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        if (provider == null) {
            brandLocation.ShowGPSDialog();
            return;
        }
        // Any earlier lookup and its dialog are ended first, so two subscriptions or two dialogs
        // never run at once.
        stop();
        weatherData.setRefreshing(true);
        try {
            // The dialog is indeterminate and cancelable. Its cancel listener is the only way the
            // wait ends without a fix.
            brandLocation.dialogGps = ProgressDialog.show(weatherData.getBaseActivity(), "",
                    weatherData.getBaseActivity().getString(R.string.finding_position), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A cancel that comes after the lookup has ended does nothing.
                            if (!listening)
                                return;
                            stopListening();
                            // getLastKnownLocation may return null, and that null is passed on as
                            // it is.
                            brandLocation.findNarmestePostnr(getLastKnownLocation());
                        }
                    });
            // A minimum time and distance of zero deliver every update. Delivery runs on the main
            // looper, so the listener can touch the dialog and views.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            // listening is set only after the request succeeds, so a SecurityException leaves it
            // false.
            listening = true;
        } catch (SecurityException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stopListening() {
        if (listening && locationManager != null)
            locationManager.removeUpdates(locationListener);
        listening = false;
    }

    private void dismissDialog() {
        if (brandLocation.dialogGps != null) {
            if (brandLocation.dialogGps.isShowing())
                brandLocation.dialogGps.dismiss();
            brandLocation.dialogGps = null;
        }
    }

    /**
     * Ends a running lookup without a result.
     */
    public void stop() {
        // Read before stopListening clears it. refreshing is therefore cleared only if a
        // subscription was really running.
        boolean wasListening = listening;
        stopListening();
        dismissDialog();
        if (wasListening)
            weatherData.setRefreshing(false);
    }

    public void destroy() {
        stop();
        locationManager = null;
    }

    /**
     * The newest last known position of the providers this app may read, or null.
     */
    public Location getLastKnownLocation() {
        if (getLocationManager() == null)
            return null;
        Location best = null;
        // getProviders(true) lists only enabled providers, and the fix with the newest getTime
        // wins. Example: a network fix at time 2000 and a GPS fix at 1000 give the network fix.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                Log.d("dmi", "no permission for " + provider);
            }
        }
        return best;
    }
}

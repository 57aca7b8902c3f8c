/*
 * Listens to the device's pressure sensor for the research programme and forwards each reading.
 * startBarometerStuff fetches the SensorManager. createBarometer then registers the main activity
 * as the listener, but only when consent and a location permission are both present; registered
 * stops it from registering twice. pause and destroy unregister the listener. showDMIResearch
 * records the user's choice and starts or stops listening, and handlePermissionRequest retries
 * registration after the permission answer.
 */
package dmi.byvejr.vejret.mobileservices;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import androidx.core.content.ContextCompat;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import stubs.research.ResearchService;

/**
 * DMI's air-pressure research. With the user's consent (WeatherData getAllowDMI, asked once:
 * getResearchDMIShown) and location permission, the pressure sensor is listened to while the main
 * screen runs; the main activity is the SensorEventListener and passes each event to
 * handleSensorChanged, which sends the reading with the last known position.
 */
public class DMIResearch {
    private final WeatherData weatherData;
    private SensorManager sensorManager = null;
    private Sensor barometer = null;
    private boolean registered = false;
    /**
     * This class never changes this flag itself; only the getter and setter touch it.
     */
    private boolean dmiRunned = false;

    public DMIResearch(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    public boolean isDmiRunned() {
        return dmiRunned;
    }

    public void setDmiRunned(boolean dmiRunned) {
        this.dmiRunned = dmiRunned;
    }

    /**
     * Gets the sensor service, then listens to the pressure sensor if the user takes part.
     */
    public void startBarometerStuff() {
        if (weatherData.getBaseActivity() == null)
            return;
        // Calling this again replaces the manager. createBarometer still registers only if nothing
        // is registered yet.
        sensorManager = (SensorManager) weatherData.getBaseActivity().getSystemService(Context.SENSOR_SERVICE);
        createBarometer();
    }

    /**
     * Finds the pressure sensor and registers the main activity on it, once, when the user takes
     * part and location is granted. Devices without the sensor send nothing.
     */
    public void createBarometer() {
        // The registered check means repeated calls, from handlePermissionRequest and from the
        // join button, register at most once.
        if (registered || sensorManager == null || weatherData.getMainActivity() == null)
            return;
        if (!weatherData.getAllowDMI() || !hasLocationPermission())
            return;
        // The sensor is looked up once and cached. On a device without one this returns null, and
        // the lookup is repeated on each call.
        if (barometer == null)
            barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer == null)
            return;
        // registerListener returns false when it fails, so registered stays false and a later call
        // tries again.
        registered = sensorManager.registerListener(weatherData.getMainActivity(), barometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        Log.d("dmi", "barometer registered " + registered);
    }

    /**
     * Either coarse or fine location is enough.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(weatherData.getBaseActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(weatherData.getBaseActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * values[0] of a pressure event is the air pressure in hPa.
     */
    public void handleSensorChanged(SensorEvent event) {
        // Events from any other sensor the activity listens to are ignored.
        if (event == null || event.sensor == null || event.sensor.getType() != Sensor.TYPE_PRESSURE)
            return;
        // Consent is checked again on every event, so nothing is sent once consent is withdrawn,
        // even if the listener is still registered.
        if (!weatherData.getAllowDMI())
            return;
        Location location = null;
        // Without a main activity, a location helper or a fix, the location stays null and the
        // reading is still sent with it.
        if (weatherData.getMainActivity() != null && weatherData.getMainActivity().handleLocation != null)
            location = weatherData.getMainActivity().handleLocation.getLastKnownLocation();
        // The timestamp is the wall-clock time at delivery, not the event's own timestamp.
        ResearchService.send(event.values[0], System.currentTimeMillis(), location);
    }

    public void pause() {
        // unregisterListener with only the listener removes it from every sensor it was registered
        // on with this manager.
        if (registered && sensorManager != null && weatherData.getMainActivity() != null)
            sensorManager.unregisterListener(weatherData.getMainActivity());
        // registered is cleared even when unregistering was skipped, so the next createBarometer
        // may register again.
        registered = false;
    }

    public void destroy() {
        pause();
        // With the manager gone, createBarometer does nothing until startBarometerStuff runs
        // again.
        sensorManager = null;
        barometer = null;
    }

    /**
     * Request 98, the location permission asked for the research: listening starts once granted.
     */
    public void handlePermissionRequest() {
        createBarometer();
    }

    /**
     * Asks whether the user takes part. Either answer marks the question as asked. Taking part
     * asks for location (request 98) and starts listening once it is granted; declining stops
     * listening. Opened from the menu (fromMenu), the dialog may be closed without an answer.
     */
    public void showDMIResearch(boolean fromMenu) {
        if (weatherData.getBaseActivity() == null)
            return;
        new AlertDialog.Builder(weatherData.getBaseActivity())
                .setTitle(R.string.dmi_header)
                .setMessage(R.string.research_dmi_text)
                .setCancelable(fromMenu)
                .setPositiveButton(R.string.research_dmi_join, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weatherData.setAllowDMI(true);
                        weatherData.setResearchDMIShown(true);
                        // Listening starts at once only if the permission is already granted.
                        // Otherwise nothing starts here, and registration waits for the permission
                        // answer.
                        if (weatherData.askForLocation(true, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            createBarometer();
                    }
                })
                .setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weatherData.setAllowDMI(false);
                        weatherData.setResearchDMIShown(true);
                        pause();
                    }
                }).show();
    }
}

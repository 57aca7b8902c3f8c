/*
 * Asks the user once for consent to the Raltatia network measurements and turns the SDK on or off
 * to match. showTutela builds a dialog whose two buttons store the answer and the asked flag in
 * the shared WeatherData and then call startTutelaData, which reads that answer back, so the
 * setters must run before it. Both methods do nothing while WeatherData has no base activity.
 */
package dmi.byvejr.vejret.mobileservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.raltatia.sdk.domain.RaltatiaSdk;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

/**
 * Consent for the anonymous network measurements (the Raltatia SDK). The answer is kept in
 * WeatherData: getTutelaShown once asked, getAllowTutela for the answer. The SDK collects only
 * while the user allows it.
 */
public class Tutela {
    private static final String RALTATIA_API_KEY = "YOUR_RALTATIA_API_KEY";
    private final WeatherData weatherData;
    private boolean tutelaRunned = false;

    public Tutela(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    public boolean isTutelaRunned() {
        return tutelaRunned;
    }

    public void setTutelaRunned(boolean tutelaRunned) {
        this.tutelaRunned = tutelaRunned;
    }

    /**
     * Starts the SDK's collection when the user allowed it, and stops a running collection
     * otherwise.
     */
    public void startTutelaData() {
        if (weatherData.getBaseActivity() == null)
            return;
        // The application context is handed to the SDK rather than the activity, which lives only
        // as long as one screen.
        Context context = weatherData.getBaseActivity().getApplicationContext();
        try {
            if (weatherData.getAllowTutela()) {
                RaltatiaSdk.initialize(context, RALTATIA_API_KEY);
                RaltatiaSdk.startDataCollection(context);
            } else if (RaltatiaSdk.isDataCollectionEnabled(context)) {
                RaltatiaSdk.stopDataCollection(context);
            }
            Log.d("dmi", "raltatia collecting " + RaltatiaSdk.isDataCollectionEnabled(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether the measurements may run. Either answer marks the question as asked, stores
     * the answer and starts or stops the SDK accordingly.
     */
    public void showTutela() {
        if (weatherData.getBaseActivity() == null)
            return;
        // Because the dialog is not cancelable, it closes only through one of the two buttons, and
        // both of them mark the question as asked.
        new AlertDialog.Builder(weatherData.getBaseActivity())
                .setTitle(R.string.tutela_link_title)
                .setMessage(R.string.tutela_text)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weatherData.setAllowTutela(true);
                        weatherData.setTutelaShown(true);
                        startTutelaData();
                    }
                })
                .setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weatherData.setAllowTutela(false);
                        weatherData.setTutelaShown(true);
                        startTutelaData();
                    }
                }).show();
    }
}

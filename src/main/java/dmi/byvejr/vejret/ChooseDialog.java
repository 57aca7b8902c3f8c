/*
 * Builds a list dialog from a weatherData and a listener stored statically through
 * setItemListenerWeather, and forwards each tap to the listener as an action code. When a
 * temperature city is being fetched, only a search item is shown. Otherwise the third item is
 * cancel, or water level when weatherData.isWaterActive returns true for the main activity. With
 * no weatherData set, onCreateDialog returns null and builds nothing.
 */
package dmi.byvejr.vejret;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dmi.byvejr.vejret.data.WeatherData;

public class ChooseDialog extends DialogFragment {

    /**
     * Static, so the last call to setItemListenerWeather applies to every instance and outlives
     * recreation of the fragment while the class stays loaded.
     */
    private static ItemClickedDialogListener listener;
    private static WeatherData weatherData;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (weatherData == null) {
            return null;
        }
        // The builder takes the main activity from weatherData as its context rather than the
        // fragment's host.
        AlertDialog.Builder builder = new AlertDialog.Builder(weatherData.getMainActivity());

        // Only one item is shown here, the search, so the listener is handed -1.
        if (weatherData.getGettingTempCity()) {
            final CharSequence[] items = {weatherData.getMainActivity().getString(R.string.dialog_search_city)};
            builder.setTitle(weatherData.getMainActivity().getString(R.string.temperature_warning_city_header));

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // listener is called without a null check, so it must be set together with
                    // weatherData.
                    listener.onFinishChooseDialog(WeatherData.DIALOG_RETURN_SEARCH, weatherData);
                }
            });
        } else if (!weatherData.isWaterActive(weatherData.getMainActivity())) {
            final CharSequence[] items = {weatherData.getMainActivity().getString(R.string.dialog_use_current_location), weatherData.getMainActivity().getString(R.string.dialog_search_city_beta), weatherData.getMainActivity().getString(R.string.cancel)};
            builder.setTitle(weatherData.getMainActivity().getString(R.string.dialog_how_to_get_city));

            builder.setItems(items, new DialogInterface.OnClickListener() {
                // The tap index goes through unchanged: 0 for current location, 1 for search.
                public void onClick(DialogInterface dialog, int which) {

                    listener.onFinishChooseDialog(which, weatherData);
                }
            });
        } else {
            // Index 2 means water level here and is handed on as -3; in the previous branch it is
            // cancel and is handed on as 2, which the listener ignores.
            final CharSequence[] items = {weatherData.getMainActivity().getString(R.string.dialog_use_current_location), weatherData.getMainActivity().getString(R.string.dialog_search_city_beta), weatherData.getMainActivity().getString(R.string.waterlevel)};
            builder.setTitle(weatherData.getMainActivity().getString(R.string.dialog_how_to_get_city));

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    listener.onFinishChooseDialog(which == 2 ? WeatherData.DIALOG_WATER_LEVEL : which, weatherData);
                }
            });
        }

        return builder.create();
    }

    public interface ItemClickedDialogListener {

        public abstract void onFinishChooseDialog(int action, WeatherData weatherData);
    }

    /**
     * Must run before the dialog is created; the values it sets are shared by all instances.
     */
    public void setItemListenerWeather(ItemClickedDialogListener listener, WeatherData weatherData) {
        ChooseDialog.listener = listener;
        ChooseDialog.weatherData = weatherData;
    }

    /**
     * Saves nothing extra; the static fields are what carry the listener and data across
     * recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }
}

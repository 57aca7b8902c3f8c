/*
 * Shows the app's preference screen from R.xml.settings and fills two lists the XML cannot. The
 * sea-level station list is built from the water-level asset at run time, and the radar list is
 * bridged to the int stored under the same key. Both are set up in onCreatePreferences before the
 * screen is shown.
 */
package dmi.byvejr.vejret.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import dmi.byvejr.vejret.GetCity;
import dmi.byvejr.vejret.R;

import java.util.ArrayList;

/**
 * The app's own settings, stored in the default preferences where WeatherData and the tabs read
 * them. The main screen applies them when it resumes or starts.
 */
public class SettingsActicity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.MyCustomTheme);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

            // "No sea level" (empty) first, then the stations of the water-level list.
            ArrayList<String[]> stations = GetCity.readAsset(requireContext(), "waterlevel.csv");
            // The arrays have one slot more than there are stations, for the empty choice at index
            // 0. With two stations they hold three entries, and station i lands at i + 1.
            String[] names = new String[stations.size() + 1];
            String[] ids = new String[stations.size() + 1];
            names[0] = getString(R.string.no_sealevel);
            ids[0] = "";
            for (int i = 0; i < stations.size(); i++) {
                // Each asset row carries the station id in column 0 and its display name in column
                // 1. The id is the entry value the list stores.
                ids[i + 1] = stations.get(i)[0];
                names[i + 1] = stations.get(i)[1];
            }
            ListPreference seaLevel = findPreference("shortcut_sealevel");
            seaLevel.setEntries(names);
            seaLevel.setEntryValues(ids);

            // WeatherData keeps the radar choice as an int, which a ListPreference cannot store.
            ListPreference radar = findPreference("radaroption");
            // The list shows the stored int as a string, or 1 when nothing has been stored yet.
            radar.setValue(String.valueOf(prefs.getInt("radaroption", 1)));
            radar.setOnPreferenceChangeListener((preference, newValue) -> {
                // The chosen string, for example "2", is parsed and written back as the int 2.
                // Every entry value must therefore be an integer string, or parseInt throws.
                prefs.edit().putInt("radaroption", Integer.parseInt((String) newValue)).apply();
                return true;
            });
        }
    }
}

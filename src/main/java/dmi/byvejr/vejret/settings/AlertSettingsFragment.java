/*
 * Builds the alert settings screen from a preference XML and edits each warning limit through a
 * picker dialog: temperature, wind gust, average wind, UV, precipitation and the two sea level
 * limits. Most dialogs follow one path: read the stored limit from WeatherData, map it to a picker
 * position, and on OK map the position back and save it. The five limits that have a switch then
 * reset their stored warning flag and, if that switch is off, ask whether to turn it on. Whenever
 * a saved change should take effect, the screen clears the cached messages and enqueues
 * UpdateNoticeJobService. The sea level station list is downloaded after the screen is built and
 * fills a ListPreference when it arrives. The fields dialog and alertDialog hold the dialogs shown
 * most recently, so that onDestroyView can dismiss them.
 */
package dmi.byvejr.vejret.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import dmi.byvejr.vejret.Download;
import dmi.byvejr.vejret.GetWorldCityDmi;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.ReadJsonArray;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.extra.UpdateNoticeJobService;
import dmi.byvejr.vejret.kommune.CheckboxListAdapter;

import java.util.ArrayList;
import java.util.Collections;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen content comes from R.xml.alert_settings, and every preference is looked up by key with
 * findPreference, which returns null for a key that the XML does not define.
 */
public class AlertSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Gives access to the base activity and to the message state. It is null when the no-argument
     * constructor was used, and then onCreatePreferences and onResume return at once.
     */
    WeatherData weatherData;
    /**
     * Holds only the warning shown for a notice interval shorter than an hour. It is kept in a
     * field so onDestroyView can dismiss it.
     */
    protected AlertDialog alertDialog;
    /**
     * Holds whichever picker or confirmation dialog was created last. Each confirmation dialog
     * overwrites the picker dialog that opened it.
     */
    Dialog dialog = null;
    /**
     * The switches are kept in fields so the confirmation dialogs can tick them after the user
     * agrees to enable a warning.
     */
    private SwitchPreferenceCompat checkboxTempWarning;
    private SwitchPreferenceCompat checkboxWindWarning;
    private SwitchPreferenceCompat checkboxWindAvgWarning;
    private SwitchPreferenceCompat checkboxUvWarning;
    private SwitchPreferenceCompat checkboxPrecipWarning;
    /**
     * The limit preferences are kept so the dialog callbacks can rewrite their summaries after a
     * new value is saved.
     */
    private Preference tempWarningCity;
    private Preference tempWarningSelect;
    private Preference uvWarningSelect;
    private Preference windWarningSelect;
    private Preference windAvgWarningSelect;
    private Preference precipWarningSelect;

    /**
     * Used when the framework recreates the fragment. weatherData stays null, so the lifecycle
     * methods below do nothing.
     */
    public AlertSettingsFragment() {
    }
    public AlertSettingsFragment(WeatherData weatherData) {
        this.weatherData = weatherData;
    }

    /**
     * Dismisses any dialog still referenced, so none stays on screen after the fragment's view has
     * been destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }


    /**
     * The notice interval is stored in milliseconds. For example, 5,400,000 gives 1 hour, leaving
     * 1,800,000, which gives 30 minutes, so the text is "1 hour 30 minutes". Integer division
     * drops any seconds.
     */
    private String getTimeString() {
        int noticeInterval = WeatherData.loadIntervalNotice(weatherData.getBaseActivity());
        int hours = noticeInterval / (1000 * 60 * 60);
        int minutes = (noticeInterval - hours * 1000 * 60 * 60) / (1000 * 60);

        String text;
        // Only the hour word changes between singular and plural. The minutes word is the same for
        // every value.
        if (hours == 1) {
            text = hours + " " + getString(R.string.hour) + " " + minutes + " " + getString(R.string.minutes);
        } else {
            text = hours + " " + getString(R.string.hours) + " " + minutes + " " + getString(R.string.minutes);
        }
        return text;
    }

    /**
     * Lets the user set the notice interval as hours (0 to 24) and minutes (0 to 59). The value is
     * split exactly as in getTimeString.
     */
    private void showNumberPick() {
        // Sets the activity's theme before the dialog is built from that activity. Each dialog
        // method in this class does the same.
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);

        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.number_picker_dialog, null);
        // In this layout the view with id min_picker holds the hours and max_picker holds the
        // minutes.
        final NumberPicker hoursPicker = (NumberPicker) view.findViewById(R.id.min_picker);

        int noticeInterval = WeatherData.loadIntervalNotice(weatherData.getBaseActivity());
        final int hours = noticeInterval / (1000 * 60 * 60);
        final int minutes = (noticeInterval - hours * 1000 * 60 * 60) / (1000 * 60);
        hoursPicker.setMaxValue(24);
        hoursPicker.setMinValue(0);
        hoursPicker.clearFocus();
        hoursPicker.setValue(hours);

        final NumberPicker minutesPicker = (NumberPicker) view.findViewById(R.id.max_picker);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
        minutesPicker.setValue(minutes);
        minutesPicker.clearFocus();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.service_notice_time);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Builds the interval back in milliseconds. For example, 0 h 30 m gives 1,800,000,
                // and 24 h 59 m gives 89,940,000, which still fits in an int.
                int interval = 0;
                interval += minutesPicker.getValue() * (1000 * 60);
                interval += hoursPicker.getValue() * (1000 * 60) * 60;
                weatherData.saveIntervalNotice(weatherData.getBaseActivity().getApplicationContext(), interval);
                // The interval is saved first, then cached messages are cleared, and only then is
                // the job enqueued, so the job works from the new interval.
                weatherData.clearMessages();
                UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                // warn about intervals shorter than one hour
                if (interval < 3599999 && interval != 0) {
                    // Because picker values are whole minutes, every interval from 1 to 59 minutes
                    // shows this warning. Both 0 and 60 minutes (3,600,000 ms) skip it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
                    alertDialog.setTitle(weatherData.getBaseActivity().getString(R.string.warning));
                    alertDialog.setMessage(weatherData.getBaseActivity().getString(R.string.warning_widget_message));
                    alertDialog.setPositiveButton(weatherData.getBaseActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertSettingsFragment.this.alertDialog = alertDialog.create();
                    AlertSettingsFragment.this.alertDialog.show();
                }

                // Reads the saved interval back through getTimeString, so the summary shows what
                // was stored rather than the raw picker values.
                findPreference("notice_time").setSummary(getTimeString());
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();
        dialog.show();

    }

    /**
     * Edits the precipitation limit. The shared temperature layout is reused with its checkbox
     * hidden and "mm" as the unit.
     */
    private void showPrecipSelect() {
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);

        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.temprature_picker_dialog, null);
        final NumberPicker precipPicker = (NumberPicker) view.findViewById(R.id.min_picker);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_temp);
        final int checkBoxVisibility = View.GONE;
        TextView helpText = (TextView) view.findViewById(R.id.textView1);
        TextView unitText = view.findViewById(R.id.back);
        helpText.setText(R.string.precip_helptext);
        checkBox.setVisibility(checkBoxVisibility);
        unitText.setText("mm");

        // A stored limit of 6 gives picker position 3, which is displayed as "0.6". An odd stored
        // value such as 7 also lands on position 3 and comes back as 6 when OK is pressed.
        int precipLimit = WeatherData.loadPrecipLimit(weatherData.getBaseActivity());
        precipPicker.setMaxValue(100);
        precipPicker.setMinValue(0);
        precipPicker.clearFocus();
        // the limit is stored in tenths of a millimetre, in steps of 0.2 mm
        String[] num = new String[101];
        for (int i = 0; i < num.length; i++) {
            // Position i is shown as i*2/10, so the labels run from "0.0" to "20.0" in steps of
            // 0.2.
            num[i] = Double.toString((double) (i * 2) / 10);
        }
        precipPicker.setDisplayedValues(num);
        precipPicker.setValue(((precipLimit / 2) - 0));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.precip_warning_select);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Converts the position back to the stored unit. For example, position 3 becomes
                // 6, which the summary divides by 10.0 and shows as "0.6 mm".
                int limit = ((precipPicker.getValue() + 0) * 2);
                WeatherData.savePrecipLimit(limit, weatherData.getBaseActivity().getApplicationContext());
                // The stored precipitation warning flag is reset to false on every save, before
                // the switch state is checked.
                WeatherData.savePrecipWarning(weatherData.getBaseActivity(), false);

                // The summary is rewritten only on this path, or after the user confirms in the
                // follow-up dialog. Cancelling there leaves the new limit saved, the switch off
                // and the old summary showing.
                if (WeatherData.getPrecipWarningCheckbox(weatherData.getBaseActivity())) {
                    weatherData.clearMessages();
                    UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                    precipWarningSelect.setSummary(WeatherData.loadPrecipLimit(weatherData.getBaseActivity()) / 10.0 + " mm");
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
                    alertDialog.setTitle(R.string.precip_warning_alert);
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the stored flag and the switch widget are set. The first is
                            // what WeatherData reads later; the second updates the visible state.
                            WeatherData.setPrecipWarningCheckbox(true, weatherData.getBaseActivity());
                            weatherData.clearMessages();
                            checkboxPrecipWarning.setChecked(true);
                            precipWarningSelect.setSummary(WeatherData.loadPrecipLimit(weatherData.getBaseActivity()) / 10.0 + " mm");
                            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    // Stored in the same field as the picker dialog, so onDestroyView dismisses
                    // this confirmation instead.
                    AlertSettingsFragment.this.dialog = alertDialog.create();
                    AlertSettingsFragment.this.dialog.show();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();

        dialog.show();
    }

    /**
     * Edits either the upper or the lower sea level limit, as chosen by above. Ticking the
     * checkbox stores WeatherData.getInvalidSeaLevel(), which the summaries show as "-".
     */
    private void showSealLevelSelect(final boolean above) {
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);
        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.temprature_picker_dialog, null);
        final NumberPicker seaLevelPicker = (NumberPicker) view.findViewById(R.id.min_picker);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_temp);
        // The box is shown here, because the sea level dialog needs it to disable a limit.
        final int checkBoxVisibility = View.VISIBLE;
        TextView helpText = (TextView) view.findViewById(R.id.textView1);
        TextView unitText = view.findViewById(R.id.back);
        if(above) {
            helpText.setText(R.string.sealevel_helptext);
        } else {
            helpText.setText(R.string.sealevel_below_helptext);
        }

        checkBox.setVisibility(checkBoxVisibility);
        checkBox.setText(R.string.disable);
        // The box always starts unchecked, even when the limit is already disabled. Pressing OK on
        // a disabled limit without ticking the box therefore stores 0 cm, the position used for a
        // disabled limit.
        checkBox.setChecked(false);
        unitText.setText("cm");
        int seaLevelLimit;
        if(above) {
            seaLevelLimit = WeatherData.loadSealevelAboveLimit(weatherData.getBaseActivity());
        } else {
            seaLevelLimit = WeatherData.loadSealevelBelowLimit(weatherData.getBaseActivity());
        }
        // The invalid marker is not a picker value, so it is mapped to 0 cm before the position is
        // set.
        if (seaLevelLimit == WeatherData.getInvalidSeaLevel()) {
            seaLevelLimit = 0;
        }

        seaLevelPicker.setMaxValue(80);
        seaLevelPicker.setMinValue(0);
        seaLevelPicker.clearFocus();
        // picker positions 0..80 map to -200..200 cm in 5 cm steps
        String[] num = new String[81];
        for (int i = -40; i < 41; i++) {
            num[i + 40] = Integer.toString(i * 5);
        }
        seaLevelPicker.setDisplayedValues(num);
        // Adds 40 to the limit divided by 5. For example, 35 cm gives 7 + 40 = 47, which displays
        // "35". Because Java division truncates toward zero, -12 gives -2 + 40 = 38, which
        // displays "-10".
        seaLevelPicker.setValue(((seaLevelLimit / 5) - -40));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.sealevel);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position 47 gives limit 7, which is saved as 35 cm.
                int limit = ((seaLevelPicker.getValue() - 40));
                if(above) {
                    // Only the limit chosen by above is written. The other limit keeps its stored
                    // value.
                    if (checkBox.isChecked()) {
                        WeatherData.saveSealevelAboveLimit(WeatherData.getInvalidSeaLevel(), weatherData.getBaseActivity().getApplicationContext());
                    } else {
                        WeatherData.saveSealevelAboveLimit(limit * 5, weatherData.getBaseActivity().getApplicationContext());
                    }
                } else {
                    if (checkBox.isChecked()) {
                        WeatherData.saveSealevelBelowLimit(WeatherData.getInvalidSeaLevel(), weatherData.getBaseActivity().getApplicationContext());
                    } else {
                        WeatherData.saveSealevelBelowLimit(limit * 5, weatherData.getBaseActivity().getApplicationContext());
                    }
                }

                // Both summaries are rebuilt from storage after the save, using the same rule as
                // onCreatePreferences.
                Preference aboveLevel = findPreference("sea_level_above");
                int aboveLimit = WeatherData.loadSealevelAboveLimit(weatherData.getBaseActivity());
                Preference belowLevel = findPreference("sea_level_below");
                int belowLimit = WeatherData.loadSealevelBelowLimit(weatherData.getBaseActivity());
                if (aboveLimit != WeatherData.getInvalidSeaLevel()) {
                    aboveLevel.setSummary(aboveLimit + " cm");
                } else {
                    aboveLevel.setSummary("-");
                }
                if (belowLimit != WeatherData.getInvalidSeaLevel()) {
                    belowLevel.setSummary(belowLimit + " cm");
                } else {
                    belowLevel.setSummary("-");
                }
                // Unlike the other limits, sea level has no warning switch to confirm. Every OK
                // clears messages and enqueues the job.
                weatherData.clearMessages();
                UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();

        dialog.show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if(weatherData == null) return;
        setPreferencesFromResource(R.xml.alert_settings, rootKey);
        PreferenceScreen alertAreas = (PreferenceScreen) findPreference("alertAreas");
        // Returning false keeps the framework from storing a new value, so a change only refreshes
        // the summary.
        alertAreas.setOnPreferenceChangeListener((preference, newValue) -> {
            updateAlertAreasSummary();
            return false;
        });
        // The kommune list is started for ACTIVITY_GET_NOTICE_CITY, handled in onActivityResult.
        alertAreas.setOnPreferenceClickListener(preference -> {
            // Opens the preference's own intent, as defined in the XML. Returning true marks the
            // click as handled.
            startActivityForResult(preference.getIntent(), WeatherData.ACTIVITY_GET_NOTICE_CITY);
            return true;
        });

        SwitchPreferenceCompat enableNotif = (SwitchPreferenceCompat) findPreference("notice_enabled");
        // A change listener runs before the new value is stored. Returning true lets the framework
        // store the switch state.
        enableNotif.setOnPreferenceChangeListener((pref, newval) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });

        Preference noticeTime = findPreference("notice_time");
        // Each limit preference opens its own dialog, which does all of the saving. The click
        // listeners return false.
        noticeTime.setOnPreferenceClickListener(preference -> {
            showNumberPick();
            return false;
        });
        noticeTime.setSummary(getTimeString());

        tempWarningSelect = findPreference("temperature_warning_select");
        tempWarningSelect.setOnPreferenceClickListener(preference -> {
            showTemperatureSelect();
            return false;
        });
        // Enqueues the job on a change. Returning true lets the framework store the value.
        tempWarningSelect.setOnPreferenceChangeListener((preference, newValue) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });
        tempWarningSelect.setSummary(WeatherData.loadTemperatureLimit(weatherData.getBaseActivity()) + " " + getString(R.string.temperature_celcius));

        tempWarningCity = findPreference("temperature_warning_city");
        tempWarningCity.setOnPreferenceClickListener(preference -> {
            // This flag sends the city picked in GetWorldCityDmi to the temperature warning in
            // onActivityResult, not to the main city.
            weatherData.setGettingTempCity(true);
            Intent intent;
            intent = new Intent(weatherData.getBaseActivity(), GetWorldCityDmi.class);
            startActivityForResult(intent, WeatherData.ACTIVITY_GET_WORLD_CITY_DMI);
            weatherData.setSearchCityWarnBeta(true);
            return false;
        });

        checkboxTempWarning = (SwitchPreferenceCompat) findPreference("checkboxTempWarning");
        checkboxTempWarning.setOnPreferenceChangeListener((preference, newValue) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });
        // Shows the stored readable name of the temperature warning city, not its id.
        tempWarningCity.setSummary(WeatherData.loadTemperatureWarningCityFriendlyName(weatherData.getBaseActivity()));

        windWarningSelect = findPreference("wind_warning_select");
        windWarningSelect.setOnPreferenceClickListener(preference -> {
            showWindgustSelect();
            return false;
        });
        windWarningSelect.setSummary(WeatherData.loadWindLimit(weatherData.getBaseActivity()) + " m/s");

        checkboxWindWarning = (SwitchPreferenceCompat) findPreference("checkboxWindWarning");
        checkboxWindWarning.setOnPreferenceChangeListener((preference, newValue) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });


        precipWarningSelect = findPreference("precip_warning_select");
        precipWarningSelect.setOnPreferenceClickListener(preference -> {
            showPrecipSelect();
            return false;
        });

        uvWarningSelect = findPreference("uv_warning_select");
        uvWarningSelect.setOnPreferenceClickListener(preference -> {
            showUVSelect();
            return false;
        });
        // The UV index has no unit, so only a trailing space follows the number.
        uvWarningSelect.setSummary(WeatherData.loadUVLimit(weatherData.getBaseActivity()) + " ");

        checkboxUvWarning = (SwitchPreferenceCompat) findPreference("checkboxUvWarning");
        checkboxUvWarning.setOnPreferenceChangeListener((preference, newValue) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });

        checkboxWindAvgWarning = (SwitchPreferenceCompat) findPreference("checkboxWindAvgWarning");
        checkboxWindAvgWarning.setOnPreferenceChangeListener((preference, newValue) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });

        windAvgWarningSelect = findPreference("wind_avg_warning_select");
        windAvgWarningSelect.setOnPreferenceClickListener(preference -> {
            showWindAvgSelect();
            return false;
        });
        windAvgWarningSelect.setSummary(WeatherData.loadWindAvgLimit(weatherData.getBaseActivity()) + " m/s");

        // The precipitation limit is stored in tenths of a millimetre, so dividing by 10.0 turns 6
        // into "0.6 mm".
        precipWarningSelect.setSummary(WeatherData.loadPrecipLimit(weatherData.getBaseActivity()) / 10.0 + " mm");

        checkboxPrecipWarning = (SwitchPreferenceCompat) findPreference("checkboxPrecipWarning");
        checkboxPrecipWarning.setOnPreferenceChangeListener((preference, newValue) -> {
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
            return true;
        });

        Preference aboveLevel = findPreference("sea_level_above");
        int aboveLimit = WeatherData.loadSealevelAboveLimit(weatherData.getBaseActivity());
        Preference belowLevel = findPreference("sea_level_below");
        int belowLimit = WeatherData.loadSealevelBelowLimit(weatherData.getBaseActivity());
        // The stored station name is used as the summary of the station list below.
        String seaLevelCity = WeatherData.loadSealevelCityBelow(weatherData.getBaseActivity());

        belowLevel.setOnPreferenceClickListener(preference -> {
            showSealLevelSelect(false);
            return false;
        });
        aboveLevel.setOnPreferenceClickListener(preference -> {
            showSealLevelSelect(true);
            return false;
        });
        // The marker returned by getInvalidSeaLevel() means the limit is disabled and is shown as
        // "-".
        if (aboveLimit != WeatherData.getInvalidSeaLevel()) {
            aboveLevel.setSummary(aboveLimit + " cm");
        } else {
            aboveLevel.setSummary("-");
        }
        if (belowLimit != WeatherData.getInvalidSeaLevel()) {
            belowLevel.setSummary(belowLimit + " cm");
        } else {
            belowLevel.setSummary("-");
        }
        ListPreference cities = (ListPreference) findPreference("sea_level_city");
        cities.setSummary(seaLevelCity);

        // placeholder entries until the station list has been downloaded
        String[] noEntries = {getString(R.string.error)};
        // The same one-entry array is used as both the label and the value, so the list can be
        // opened before any data exists.
        cities.setEntries(noEntries);
        cities.setEntryValues(noEntries);

        String url = "https://www.dmi.dk/dmidk_byvejrWS/rest/vandstand/active";

        // The station list arrives later through seaLevelStationsListener. Until then, and also when
        // the download yields null, the placeholder entry stays.
        Download.urlJsonArrayThread(url, seaLevelStationsListener, weatherData);
    }

    /**
     * Refreshes the area summary each time the screen returns, for example after the area list
     * activity closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(weatherData == null) return;
        updateAlertAreasSummary();
    }

    /**
     * Joins the first part of each selected area, up to its first comma, and appends the position
     * and Denmark labels once each when their flags are set.
     */
    private void updateAlertAreasSummary() {
        PreferenceScreen alertAreas = (PreferenceScreen) findPreference("alertAreas");
        ArrayMap<String, String> areas = CheckboxListAdapter.loadMap(weatherData.getBaseActivity());
        StringBuilder summary = new StringBuilder();
        for (String area : areas.values()) {
            // Map values that contain either label are skipped here, because those labels are
            // added from their own flags below.
            if (area.contains(getString(R.string.position_alert)) || area.contains(getString(R.string.denmark_warning))) {
                continue;
            }
            try {
                // "Name, Region" adds "Name ". A value of just "," splits into an empty array, and
                // the resulting index exception skips that value.
                summary.append(area.split(",")[0]).append(" ");
            } catch (Exception ignored) {}
        }
        if(WeatherData.getWarningFromLocation(weatherData.getBaseActivity())) {
            summary.append(getString(R.string.position_alert)).append(" ");
        }
        if(WeatherData.getDkEnabled(weatherData.getBaseActivity())) {
            summary.append(getString(R.string.denmark_warning)).append(" ");
        }

        alertAreas.setSummary(summary.toString());
    }

    /**
     * Edits the UV limit, from 0 to 20. The picker position is the stored value itself, with no
     * offset.
     */
    private void showUVSelect() {
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);

        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.temprature_picker_dialog, null);
        final NumberPicker uvPicker = (NumberPicker) view.findViewById(R.id.min_picker);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_temp);
        final int checkBoxVisibility = View.GONE;
        TextView helpText = (TextView) view.findViewById(R.id.textView1);
        TextView unitText = view.findViewById(R.id.back);
        helpText.setText(R.string.uv_helptext);
        checkBox.setVisibility(checkBoxVisibility);
        unitText.setText("");

        int limit = WeatherData.loadUVLimit(weatherData.getBaseActivity());
        uvPicker.setMaxValue(20);
        uvPicker.setMinValue(0);
        uvPicker.clearFocus();
        String[] num = new String[21];
        for (int i = 0; i < num.length; i++) {
            num[i] = Integer.toString(i);
        }
        uvPicker.setDisplayedValues(num);
        uvPicker.setValue((limit - 0));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.uv_warning_select);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The position is saved as the limit unchanged, then the stored UV warning flag is
                // reset to false.
                int limit = (uvPicker.getValue() + 0);
                WeatherData.saveUVLimit(limit, weatherData.getBaseActivity().getApplicationContext());
                WeatherData.saveUvWarning(weatherData.getBaseActivity(), false);

                // Unlike the precipitation and wind gust dialogs, the summary is updated before
                // the switch check, so it also changes when the user cancels the follow-up dialog.
                uvWarningSelect.setSummary("" + WeatherData.loadUVLimit(weatherData.getBaseActivity()));
                if (WeatherData.getUvWarningCheckbox(weatherData.getBaseActivity())) {
                    weatherData.clearMessages();
                    UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
                    alertDialog.setTitle(R.string.uv_warning_alert);
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WeatherData.setUvWarningCheckbox(true, weatherData.getBaseActivity());
                            checkboxUvWarning.setChecked(true);
                            weatherData.clearMessages();
                            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    AlertSettingsFragment.this.dialog = alertDialog.create();
                    AlertSettingsFragment.this.dialog.show();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();

        dialog.show();
    }

    /**
     * Edits the average wind limit, from 0 to 40 m/s. The position is the stored value, and the
     * flow matches showUVSelect.
     */
    private void showWindAvgSelect() {
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);

        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.temprature_picker_dialog, null);
        final NumberPicker windAvgPicker = (NumberPicker) view.findViewById(R.id.min_picker);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_temp);
        final int checkBoxVisibility = View.GONE;
        TextView helpText = (TextView) view.findViewById(R.id.textView1);
        TextView unitText = view.findViewById(R.id.back);
        helpText.setText(R.string.wind_avg_helptext);
        checkBox.setVisibility(checkBoxVisibility);
        unitText.setText("m/s");

        int limit = WeatherData.loadWindAvgLimit(weatherData.getBaseActivity());
        windAvgPicker.setMaxValue(40);
        windAvgPicker.setMinValue(0);
        windAvgPicker.clearFocus();
        String[] num = new String[41];
        for (int i = 0; i < num.length; i++) {
            num[i] = Integer.toString(i);
        }
        windAvgPicker.setDisplayedValues(num);
        windAvgPicker.setValue((limit - 0));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.wind_avg_warning_select);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int limit = (windAvgPicker.getValue() + 0);
                WeatherData.saveWindAvgLimit(limit, weatherData.getBaseActivity().getApplicationContext());
                // Resets the stored average wind warning flag after each save.
                WeatherData.saveWindAvgWarning(weatherData.getBaseActivity(), false);

                windAvgWarningSelect.setSummary(WeatherData.loadWindAvgLimit(weatherData.getBaseActivity()) + " m/s");
                if (WeatherData.getWindAvgWarningCheckbox(weatherData.getBaseActivity())) {
                    weatherData.clearMessages();
                    UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
                    alertDialog.setTitle(R.string.wind_avg_warning_alert);
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WeatherData.setWindAvgWarningCheckbox(true, weatherData.getBaseActivity());
                            weatherData.clearMessages();
                            checkboxWindAvgWarning.setChecked(true);
                            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    AlertSettingsFragment.this.dialog = alertDialog.create();
                    AlertSettingsFragment.this.dialog.show();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();

        dialog.show();
    }

    /**
     * Edits the temperature limit, from -50 to 50. The layout's checkbox keeps the visibility set
     * in the layout and stores the over flag, read back by loadTemperatureLimitOver.
     */
    private void showTemperatureSelect() {
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);

        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.temprature_picker_dialog, null);
        final NumberPicker temperaturePicker = (NumberPicker) view.findViewById(R.id.min_picker);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_temp);
        // The box starts with the stored over flag. On OK its state is saved together with the
        // limit.
        checkBox.setChecked(WeatherData.loadTemperatureLimitOver(weatherData.getBaseActivity()));

        int limit = WeatherData.loadTemperatureLimit(weatherData.getBaseActivity());
        temperaturePicker.setMaxValue(100);
        temperaturePicker.setMinValue(0);
        temperaturePicker.clearFocus();
        String[] num = new String[101];
        for (int i = -50; i < 51; i++) {
            num[i + 50] = Integer.toString(i);
        }
        temperaturePicker.setDisplayedValues(num);
        // Adds 50 to the limit. For example, -5 gives position 45, which displays "-5".
        temperaturePicker.setValue(((limit - -50)));
        Log.d("dmi", "setvalue = " + (limit - -50));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.temperature_warning_select);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position 45 gives 45 - 50 = -5.
                int limit = ((temperaturePicker.getValue() - 50));
                // The over flag, the limit and the reset warning flag are all written before the
                // switch is checked.
                WeatherData.saveTemperatureLimitOver(checkBox.isChecked(), weatherData.getBaseActivity().getApplicationContext());
                WeatherData.saveTemperatureLimit(limit, weatherData.getBaseActivity().getApplicationContext());
                WeatherData.saveTemperatureWarning(weatherData.getBaseActivity(), false);

                // Looked up again by key. This is the same preference stored in tempWarningSelect.
                Preference temp = findPreference("temperature_warning_select");

                temp.setSummary(WeatherData.loadTemperatureLimit(weatherData.getBaseActivity()) + " " + getString(R.string.temperature_celcius));
                if (WeatherData.getTemperatureWarningCheckbox(weatherData.getBaseActivity())) {
                    weatherData.clearMessages();
                    UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
                    alertDialog.setTitle(R.string.temperature_warning_alert);
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WeatherData.setTemperatureWarningCheckbox(true, weatherData.getBaseActivity());
                            weatherData.clearMessages();
                            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                            checkboxTempWarning.setChecked(true);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    AlertSettingsFragment.this.dialog = alertDialog.create();
                    AlertSettingsFragment.this.dialog.show();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();

        dialog.show();
    }

    /**
     * Receives the downloaded station list. It keeps only stations marked as having sea level and
     * fills the station ListPreference with a "no sea level" entry followed by those stations,
     * sorted by name.
     */
    private ReadJsonArray.RemoteWorldCityTaskListener seaLevelStationsListener =
            new ReadJsonArray.RemoteWorldCityTaskListener() {

                public void onRemoteWorldCityTaskComplete(JSONArray jsonArray) {
                    // A null array leaves the placeholder entry in place.
                    if (jsonArray == null) {
                        return;
                    }
                    try {
                        String[][] allResults = new String[2][jsonArray.length()];

                        ArrayList<SeaLevelItem> seaLevel = new ArrayList<>();

                        for(int i =0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            // A missing id throws here. The outer catch then abandons the whole
                            // list and the placeholder stays.
                            String id = jsonObj.getString("id");
                            String name = "";
                            boolean hasSeaLevel = false;
                            // A missing name or a missing hassealevel value leaves hasSeaLevel
                            // false, so the station is skipped rather than failing the list.
                            try {
                                name = jsonObj.getString("name");
                                hasSeaLevel = jsonObj.getBoolean("hassealevel");
                            } catch (Exception ignore) {}

                            if(hasSeaLevel) {
                                allResults[0][i] = id;
                                allResults[1][i] = id;
                                SeaLevelItem item = new SeaLevelItem();
                                item.seaName = name;
                                item.id = id;
                                seaLevel.add(item);
                            }

                        }
                        ListPreference cities = (ListPreference) findPreference("sea_level_city");

                        // first entry is the "no sea level" choice, followed by the sorted stations
                        String[][] allResultsSorted = new String[2][seaLevel.size()+1];

                        // Sorts by seaName with String.compareTo, which is case-sensitive and
                        // compares UTF-16 code units.
                        Collections.sort(seaLevel);
                        // Entry 0 shows the no_sealevel text and has the empty string as its
                        // value. For stations B and A, the labels are [none, A, B] and the values
                        // are ["", idA, idB].
                        allResultsSorted[0][0] = getString(R.string.no_sealevel);
                        allResultsSorted[1][0] = "";

                        for(int i =0; i < seaLevel.size(); i++) {
                            allResultsSorted[0][i+1] = seaLevel.get(i).seaName;
                            allResultsSorted[1][i+1] = seaLevel.get(i).id;
                        }

                        cities.setEntries(allResultsSorted[0]);
                        cities.setEntryValues(allResultsSorted[1]);
                        cities.setSummary(WeatherData.loadSealevelCityBelow(weatherData.getBaseActivity()));
                        // Storage goes through WeatherData rather than the preference itself. The
                        // listener returns false, so the ListPreference never stores a value of
                        // its own.
                        cities.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                int i = 0;
                                // Finds the index of the chosen value. Choosing entry 0 stores the
                                // no_sealevel label and an empty id. If no value matches, nothing
                                // is saved, but the messages are still cleared and the job
                                // enqueued.
                                for(String value : allResultsSorted[1]) {
                                    if(value.equals(newValue)) {
                                        WeatherData.saveSealevelCityBelow(allResultsSorted[0][i], weatherData.getBaseActivity());
                                        WeatherData.setSealevelAlertID(allResultsSorted[1][i], weatherData.getBaseActivity());
                                        cities.setSummary(allResultsSorted[0][i]);
                                        break;
                                    }
                                    i++;
                                }
                                weatherData.clearMessages();
                                UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                                return false;
                            }
                        });

                    } catch (Exception e) {
                        // Any JSON error after the list has started leaves the entries as they
                        // were before this callback.
                        e.printStackTrace();
                    }

                }
            };

    /**
     * Pairs a station id with its display name. It uses the raw Comparable, so compareTo casts its
     * argument and expects another SeaLevelItem.
     */
    static class SeaLevelItem implements Comparable {
        public String id;
        public String seaName;

        @Override
        public int compareTo(@NonNull Object o) {
            // seaName is always set from the JSON by the listener, and stations without a name are
            // skipped before they reach the sort.
            return seaName.compareTo(((SeaLevelItem) o).seaName);
        }


    }

    /**
     * Edits the wind gust limit, from 0 to 50 m/s. The position is the stored value, and the flow
     * matches showPrecipSelect, including when the summary is updated.
     */
    private void showWindgustSelect() {
        weatherData.getBaseActivity().setTheme(R.style.LightTheme);

        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.temprature_picker_dialog, null);
        final NumberPicker windGustPicker = (NumberPicker) view.findViewById(R.id.min_picker);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_temp);
        final int checkBoxVisibility = View.GONE;
        TextView helpText = (TextView) view.findViewById(R.id.textView1);
        TextView unitText = view.findViewById(R.id.back);
        helpText.setText(R.string.wind_helptext);
        checkBox.setVisibility(checkBoxVisibility);
        unitText.setText("m/s");

        int limit = WeatherData.loadWindLimit(weatherData.getBaseActivity());
        windGustPicker.setMaxValue(50);
        windGustPicker.setMinValue(0);
        windGustPicker.clearFocus();
        String[] num = new String[51];
        for (int i = 0; i < num.length; i++) {
            num[i] = Integer.toString(i);
        }
        windGustPicker.setDisplayedValues(num);
        windGustPicker.setValue((limit - 0));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
        alertDialog.setTitle(R.string.wind_warning_select);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int limit = (windGustPicker.getValue() + 0);
                WeatherData.saveWindLimit(limit, weatherData.getBaseActivity().getApplicationContext());
                WeatherData.saveWindWarning(weatherData.getBaseActivity(), false);
                // The summary is rewritten here only when the switch is already on; otherwise it
                // waits until the follow-up dialog is confirmed.
                if (WeatherData.getWindWarningCheckbox(weatherData.getBaseActivity())) {
                    weatherData.clearMessages();
                    UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                    windWarningSelect.setSummary(WeatherData.loadWindLimit(weatherData.getBaseActivity()) + " m/s");
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(weatherData.getBaseActivity());
                    alertDialog.setTitle(R.string.wind_warning_alert);
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WeatherData.setWindWarningCheckbox(true, weatherData.getBaseActivity());
                            weatherData.clearMessages();
                            checkboxWindWarning.setChecked(true);
                            windWarningSelect.setSummary(WeatherData.loadWindLimit(weatherData.getBaseActivity()) + " m/s");
                            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    AlertSettingsFragment.this.dialog = alertDialog.create();
                    AlertSettingsFragment.this.dialog.show();
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        dialog = alertDialog.create();

        dialog.show();
    }

    /**
     * Handles two results: a city from GetWorldCityDmi, used for either the temperature warning or
     * the main city, and the return from the alert area list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result is handled. data is used without a null check, so this path needs an
        // Intent with the result.
        if (requestCode == WeatherData.ACTIVITY_GET_WORLD_CITY_DMI
                && resultCode == Activity.RESULT_OK) {
            weatherData.setDonotsaveEnteredNumber(false);
            // The gettingTempCity flag is read here but not reset by this method.
            if (!weatherData.getGettingTempCity()) {
                weatherData.setCityLocation(weatherData.getBaseActivity(), false);
            }

            // An empty or missing enteredNumber leaves both the temperature city and the main city
            // unchanged.
            if (data.hasExtra("dmi.byvejr.vejret.enteredNumber")) {
                String result = data.getExtras().getString("dmi.byvejr.vejret.enteredNumber");
                if (result != null) {
                    if (result.length() > 0) {
                        if (weatherData.getGettingTempCity()) {
                            // Resets the stored temperature warning flag, then saves the city id.
                            // The readable name is saved only when the extra is present.
                            WeatherData.saveTemperatureWarning(weatherData.getBaseActivity(), false);

                            String resultname = data.getExtras().getString("dmi.byvejr.vejret.enteredName");
                            Log.d("dmi", "result" + result + "resultname" + resultname);
                            WeatherData.saveTemperatureWarningCity(result, weatherData.getBaseActivity());

                            // Without a name extra, the summary falls back to whatever friendly
                            // name was stored before.
                            if (resultname != null) {
                                WeatherData.saveTemperatureWarningCityFriendlyName(resultname, weatherData.getBaseActivity());
                            }
                            weatherData.clearMessages();
                            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
                            findPreference("temperature_warning_city").setSummary(WeatherData.loadTemperatureWarningCityFriendlyName(weatherData.getBaseActivity()));
                        } else {
                            // Clears the current bitmap before switching to the new main city and
                            // reloading the site.
                            weatherData.setvTargetBitmap(null);
                            String name = data.getExtras().getString("dmi.byvejr.vejret.enteredName");
                            // setCityDmi(result) runs inside this log string, so removing the log
                            // line would also drop the city change.
                            Log.d("dmi", "world" + name + weatherData.setCityDmi(result));
                            weatherData.setCityDmiName(name);
                            weatherData.getDownload().showsite();
                        }
                    }
                }
            }

        }

        // Runs for any result code, including cancel, since the area list may have changed the
        // stored areas.
        if (WeatherData.ACTIVITY_GET_NOTICE_CITY == requestCode) {
            // Resets the read count and clears the messages before the job is enqueued, so notices
            // are rebuilt for the current areas.
            weatherData.setVarselRead(0);
            weatherData.clearMessages();
            weatherData.clearMessages();
            UpdateNoticeJobService.enqueueWork(weatherData.getBaseActivity(), new Intent());
        }

    }

}

/*
 * Checks that choices made in the settings and alert-settings screens reach the behaviour they
 * control: the main activity's next start, the scheduled alarms and the notices the background
 * check posts. Screens are opened as a user would open them, from the main drawer. openFromDrawer
 * builds the started activity with Robolectric, and screenOf finds its preference fragment.
 * Activities started for a result, such as the city search, are built from the recorded intent,
 * and their result is handed back through receiveResult. runNoticeJob runs the check from
 * AppHost's job queue, which must already hold it, and the notices are read from the shadow
 * notification manager.
 */
package dmi.byvejr.vejret;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.extra.AlarmReciever;
import dmi.byvejr.vejret.extra.DailyWeatherReceiver;
import dmi.byvejr.vejret.extra.UpdateNoticeJobService;
import dmi.byvejr.vejret.kommune.CheckboxListAdapter;
import dmi.byvejr.vejret.kommune.GetKommuneCity;
import dmi.byvejr.vejret.kommune.RemoteKommuneTask;
import dmi.byvejr.vejret.settings.AlertSettingsActicity;
import dmi.byvejr.vejret.settings.SettingsActicity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * This is the application Robolectric provides for each test, so anything written through it
     * is seen by every activity started in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void darkModeStartTabAndRadarMapFollowOnTheNextStart() {
        DMIbyvejrActivity main = AppHost.startMain();
        SettingsActicity settings = openFromDrawer(main, R.id.settings, SettingsActicity.class);
        PreferenceFragmentCompat screen = screenOf(settings);
        // performClick flips the switch preference. The start tab and the radar map are then
        // picked through their list dialogs.
        screen.findPreference("darkmode").performClick();
        choose(screen, "shortcut_starttab", "5");
        choose(screen, "radaroption", "2");
        // Finishing the settings screen is enough, because the choices are read on the next start
        // of the main activity.
        settings.finish();

        DMIbyvejrActivity next = AppHost.startMain();
        // The value "5" chosen above becomes pager index 5.
        assertEquals(5, next.pager.getCurrentItem());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, next.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        WebView radar = next.findViewById(R.id.rainviewerwebview);
        // The radar page loads its URL only after the page is set up, so the test idles until a
        // URL has been loaded, within the 20000 limit it passes.
        AppHost.idleUntil("the radar page", () -> shadowOf(radar).getLastLoadedUrl() != null, 20000);
        // Radar option "2" selects the lightning map, the same index the lightning button stores.
        assertTrue(shadowOf(radar).getLastLoadedUrl(), shadowOf(radar).getLastLoadedUrl().contains("lightningmaps"));
    }

    @Test
    public void alertLimitsAndSeaLevelStationReachTheNoticeService() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        // Cancelling all jobs first clears what the start scheduled.
        app.getSystemService(JobScheduler.class).cancelAll();
        AlertSettingsActicity alerts = openFromDrawer(main, R.id.alertsettings, AlertSettingsActicity.class);
        PreferenceFragmentCompat screen = screenOf(alerts);

        screen.findPreference("temperature_warning_city").performClick();
        // searchCity answers the city search this preference started, picking the first place
        // found for the name.
        searchCity(alerts, "Esbjerg");
        screen.findPreference("temperature_warning_select").performClick();
        AlertDialog picker = latestDialog();
        ((NumberPicker) picker.findViewById(R.id.min_picker)).setValue(0); // -50 °C
        ((CheckBox) picker.findViewById(R.id.checkBox_temp)).setChecked(true); // over
        // Picker index 0 with "over" checked sets the lowest limit, so any reading is above it and
        // the check must warn.
        ok(picker);
        ok(latestDialog()); // turn the temperature warning on
        screen.findPreference("wind_warning_select").performClick();
        picker = latestDialog();
        ((NumberPicker) picker.findViewById(R.id.min_picker)).setValue(0); // 0 m/s
        ok(picker);
        ok(latestDialog());
        ListPreference stations = screen.findPreference("sea_level_city");
        // The station list fills in the background, and until it holds more than one entry the
        // station to be chosen may not be there.
        AppHost.idleUntil("the sea-level stations", () -> stations.getEntries().length > 1, 20000);
        // Emptying the queue first lets the next assertion prove that the station choice itself
        // queued the check.
        AppHost.JobQueue.clear();
        choose(screen, "sea_level_city", "90003"); // Esbjerg
        assertTrue(AppHost.JobQueue.waiting().contains(".extra.UpdateNoticeJobService")); // the check runs for the new station
        screen.findPreference("sea_level_above").performClick();
        ok(latestDialog()); // 0 cm

        // One run of the check must post all three notices, each under its own notification id.
        runNoticeJob();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.temperature_over_warning), titleOf(notifications, 999));
        assertEquals(app.getString(R.string.wind_over_warning), titleOf(notifications, 1003));
        assertEquals(app.getString(R.string.sealevel_over_warning), titleOf(notifications, 1105));
    }

    @Test
    public void officialWarningsFollowTheChosenKommuner() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        runNoticeJob(); // queued by the start; it schedules the repeating check
        AlertSettingsActicity alerts = openFromDrawer(main, R.id.alertsettings, AlertSettingsActicity.class);
        screenOf(alerts).findPreference("alertAreas").performClick();
        // The areas screen is started for a result, so it is built from that recorded intent and
        // its result is handed back below.
        ShadowActivity.IntentForResult areas = shadowOf(alerts).getNextStartedActivityForResult();
        GetKommuneCity kommuner = Robolectric.buildActivity(GetKommuneCity.class, areas.intent).setup().get();
        // Each click of the search button starts a city search, which searchCity answers, and the
        // chosen place is added as a row.
        for (String city : new String[]{"Esbjerg", "Hjørring"}) {
            kommuner.findViewById(R.id.btnSearch).performClick();
            searchCity(kommuner, city);
        }
        ListView rows = kommuner.getListView();
        // The rows go into a TreeSet because their order is not part of the check. The two fixed
        // rows must sit alongside the two added ones.
        assertEquals(Set.of("Hele landet", "Min position", "Esbjerg", "Hjørring"), new TreeSet<>(rowTexts(rows)));

        // standAt sets the device position that the position row uses.
        AppHost.standAt(57.72, 10.58); // Skagen
        checkBoxOf(rows, "Min position").performClick(); // on, and all of Denmark off
        assertFalse(checkBoxOf(rows, "Hele landet").isChecked());
        // back in the alert settings, the check runs at once for the chosen areas
        kommuner.finish();
        // receiveResult delivers the areas screen's result to the alert settings as the system
        // would.
        shadowOf(alerts).receiveResult(areas.intent, shadowOf(kommuner).getResultCode(), shadowOf(kommuner).getResultIntent());
        runNoticeJob();
        // With the position on and all of Denmark off, the warnings cover exactly the two chosen
        // areas and the area at the position.
        assertEquals(Set.of("Esbjerg", "Hjørring", "Skagen"), warnedAreas());

        checkBoxOf(rows, "Hele landet").performClick(); // on, and my position off
        assertFalse(checkBoxOf(rows, "Min position").isChecked());
        // This time the check runs from the repeating alarm rather than from returning to the
        // settings. containsAll is used because all of Denmark brings further areas.
        alarm();
        assertTrue(warnedAreas().toString(), warnedAreas().containsAll(Set.of("Esbjerg", "Hjørring", "Thisted", "Skagen")));
    }

    @Test
    public void dailyForecastAndWarningLightAndSoundSwitchesAreStoredAndFollowed() throws Exception {
        // Presetting the limits makes the temperature check warn for any reading, so a notice is
        // sure to appear once the check runs.
        WeatherData.saveTemperatureLimitOver(true, app);
        WeatherData.saveTemperatureLimit(-50, app);
        WeatherData.setTemperatureWarningCheckbox(true, app);
        DMIbyvejrActivity main = AppHost.startMain();
        // No daily alarm exists before the switch is turned on.
        assertNull(AppHost.alarmOf(main, DailyWeatherReceiver.class));
        SettingsActicity settings = openFromDrawer(main, R.id.settings, SettingsActicity.class);
        screenOf(settings).findPreference("daily_forecast_enabled").performClick();
        settings.finish();
        // A new start of the main activity schedules the daily alarm from the stored switch.
        assertNotNull(AppHost.alarmOf(AppHost.startMain(), DailyWeatherReceiver.class));

        AlertSettingsActicity alerts = openFromDrawer(main, R.id.alertsettings, AlertSettingsActicity.class);
        screenOf(alerts).findPreference("notice_led").performClick();
        screenOf(alerts).findPreference("notice_ring").performClick();
        runNoticeJob(); // queued by the starts
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.temperature_over_warning), titleOf(notifications, 999));
        // The light setting is read from the WeatherAlerts channel, because with notification
        // channels lights belong to the channel. The ring switch is checked only as stored.
        assertTrue(notifications.getNotificationChannel("WeatherAlerts").shouldShowLights());
        assertTrue(WeatherData.getNoticeRingEnabled(app));
    }

    @Test
    public void turningWarningsOffCancelsTheAlarm() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        // The start queued a check, and running it schedules the repeating alarm that the next
        // line expects.
        runNoticeJob();
        assertNotNull(AppHost.alarmOf(app, AlarmReciever.class));
        AlertSettingsActicity alerts = openFromDrawer(main, R.id.alertsettings, AlertSettingsActicity.class);
        screenOf(alerts).findPreference("notice_enabled").performClick();
        // With notices switched off, running the check again removes that alarm.
        runNoticeJob();
        assertNull(AppHost.alarmOf(app, AlarmReciever.class));
    }

    @Test
    public void oldIntStartTabAndSystemNightModeAreFollowed() {
        // An int value, unlike the string a ListPreference writes, must still select tab 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("shortcut_starttab", 2).commit();
        // No dark-mode choice is stored, so night mode comes from the system setting.
        app.getSystemService(UiModeManager.class).setNightMode(UiModeManager.MODE_NIGHT_YES);
        DMIbyvejrActivity main = AppHost.startMain();
        assertEquals(2, main.pager.getCurrentItem());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void kommuneListIgnoresACancelledSearchKeepsOneRowPerKommuneAndDeletes() {
        // Built without an intent, the list starts with only its two fixed rows.
        GetKommuneCity kommuner = Robolectric.buildActivity(GetKommuneCity.class).setup().get();
        ListView rows = kommuner.getListView();
        // This is the result a city search returns, using the extra keys the list reads.
        Intent esbjerg = new Intent().putExtra("dmi.byvejr.vejret.enteredNumber", "11454818846")
                .putExtra("dmi.byvejr.vejret.enteredName", "Esbjerg");
        kommuner.findViewById(R.id.btnSearch).performClick();
        ShadowActivity.IntentForResult search = shadowOf(kommuner).getNextStartedActivityForResult();
        // The search the list starts is limited to Denmark.
        assertTrue(search.intent.getBooleanExtra("denmark", false));
        // A cancelled search with no intent adds no row.
        shadowOf(kommuner).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(kommuner).receiveResult(search.intent, Activity.RESULT_OK, esbjerg);
        // Delivering the same kommune twice still leaves a single row for it.
        shadowOf(kommuner).receiveResult(search.intent, Activity.RESULT_OK, esbjerg);
        assertEquals(Set.of("Hele landet", "Min position", "Esbjerg"), new TreeSet<>(rowTexts(rows)));

        // The delete box on the Esbjerg row removes both the row and the stored entry, as loadMap
        // then shows.
        rows.getAdapter().getView(rowTexts(rows).indexOf("Esbjerg"), null, rows).findViewById(R.id.deleteBox1).performClick();
        assertEquals(2, rows.getAdapter().getCount());
        assertFalse(CheckboxListAdapter.loadMap(kommuner).containsKey("11454818846"));
    }

    @Test
    public void kommuneFileWithABlankLineIsRead() throws Exception {
        // Builds a temporary apk holding only assets/kommuner.csv, so an AssetManager can serve a
        // file with an empty line between two rows.
        File apk = File.createTempFile("kommuner", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/kommuner.csv"));
            zip.write("561,Esbjerg,55.47,8.45\n\n860,Hjørring,57.46,9.98\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // The wrapper gives the task resources backed by that asset manager, while everything else
        // still comes from the application.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
            }
        };
        List<String[]> read = new java.util.ArrayList<>();
        new RemoteKommuneTask(read::addAll, context).execute("kommuner.csv");
        // The task reads in the background and hands over all rows at once. The blank line yields
        // no row, so rows 0 and 1 are the two kommuner, with the name in field 1.
        AppHost.idleUntil("the file read", () -> !read.isEmpty(), 10000);
        assertEquals(List.of("Esbjerg", "Hjørring"), List.of(read.get(0)[1], read.get(1)[1]));
    }

    // --- helpers ---

    private static <T extends Activity> T openFromDrawer(DMIbyvejrActivity main, int item, Class<T> cls) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the item handler directly instead of going through the menu, then takes the intent
        // it started.
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its preference fragment is
        // in place before screenOf looks for it.
        T activity = Robolectric.buildActivity(cls, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }


    private static PreferenceFragmentCompat screenOf(androidx.fragment.app.FragmentActivity activity) {
        // The preference screen sits in android.R.id.content, so it is looked up there.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a list preference's dialog and taps the entry of the value. */
    private static void choose(PreferenceFragmentCompat screen, String key, String value) {
        ListPreference list = screen.findPreference(key);
        list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list dialog is an AppCompat dialog, not the platform dialog the other helpers cast
        // to.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the position of the value among the entries; findIndexOfValue gives -1 for a
        // value that is not listed.
        dialog.getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog posted by the last click has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The city search the activity started: the user types the name and picks the first place. */
    private static void searchCity(Activity from, String name) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        GetWorldCityDmi search = Robolectric.buildActivity(GetWorldCityDmi.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.city_text)).setText(name);
        search.findViewById(R.id.city_search).performClick();
        // Places come back from a search that finishes later, so the test idles until the list has
        // rows.
        AppHost.idleUntil("places for " + name, () -> search.getListView().getCount() > 0, 20000);
        ListView places = search.getListView();
        places.performItemClick(null, 0, 0);
        // Picking a place finishes the search activity, and its result code and intent are then
        // handed to the activity that asked.
        AppHost.idleUntil("the chosen " + name, search::isFinishing, 20000);
        shadowOf(from).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rowTexts(ListView rows) {
        java.util.ArrayList<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            texts.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.textkommune)).getText().toString());
        return texts;
    }

    private static CheckBox checkBoxOf(ListView rows, String text) {
        // Finds the row by its kommune name and returns the row's select checkbox.
        return rows.getAdapter().getView(rowTexts(rows).indexOf(text), null, rows).findViewById(R.id.selectBox1);
    }

    /** The repeating alarm goes off: the system hands its intent to the receiver, which queues the check. */
    private void alarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmOf(app, AlarmReciever.class);
        assertNotNull("no repeating check is scheduled", alarm);
        // The intent saved in the alarm's PendingIntent is what the system would deliver.
        // onReceive queues the check, which runNoticeJob then runs.
        new AlarmReciever().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        runNoticeJob();
    }


    /** The check the app queued, run as the system runs a queued JobIntentService. */
    private void runNoticeJob() throws Exception {
        // Fails first if nothing queued the check, so a test cannot pass by running an empty
        // queue.
        assertTrue("the notice check was not queued", AppHost.JobQueue.waiting().contains(".extra.UpdateNoticeJobService"));
        AppHost.JobQueue.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The areas of the official warnings the last check recorded. */
    private Set<String> warnedAreas() throws Exception {
        Set<String> areas = new TreeSet<>();
        // Each stored warning is a JSON string, and its "area" field names the warned area.
        for (String warning : WeatherData.loadArray(app))
            areas.add(new JSONObject(warning).getString("area"));
        return areas;
    }

    private static String titleOf(NotificationManager notifications, int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // Returns null when no notice was posted under that id.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }
}

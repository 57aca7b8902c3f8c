/*
 * Runs the app's background warning and daily-forecast work the way the system would. A boot or
 * alarm broadcast is delivered, the main looper is idled so the receivers run, and the jobs they
 * enqueue into AppHost.JobQueue are then run explicitly with runAll. Each test first writes alert
 * settings through WeatherData and chooses kommuner through MessagesTest.chooseKommuner. It then
 * checks the notification titles gathered by posted() and the alarms found through alarmOf.
 * Settings written early in a test are what the later checks of the same test read.
 */
package dmi.byvejr.vejret.extra;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import dmi.byvejr.vejret.AppHost;
import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.RemoteCallTaskMovie;
import dmi.byvejr.vejret.data.WeatherData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static dmi.byvejr.vejret.extra.MessagesTest.AARHUS;
import static dmi.byvejr.vejret.extra.MessagesTest.ESBJERG;
import static dmi.byvejr.vejret.extra.MessagesTest.chooseKommuner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background jobs as the system starts them: the boot broadcast, the alarms, the queued jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The application context. Preferences, notifications and the repeating check's alarm are set
     * and read through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with an empty job queue, so waiting() lists only the jobs this test
        // caused.
        AppHost.JobQueue.clear();
    }

    @Test
    public void bootCheckPostsLimitAndOfficialWarningsAndArmsTheAlarm() throws Exception {
        // over -50 °C, and gusts, mean wind, rain and UV above 0, at a place where it rains
        limits(rainyPlace(), -50, 0, 0, 0, 0);
        WeatherData.setSealevelAlertID("90003", app); // Esbjerg: the tide passes 0 cm both ways
        WeatherData.saveSealevelAboveLimit(0, app);
        WeatherData.saveSealevelBelowLimit(0, app);
        chooseKommuner(ESBJERG, "Esbjerg", "999", "Ukendt"); // wind; a kommune the server does not know
        // Turns off the all-of-Denmark warnings, so the official warnings come only from the
        // chosen kommuner and the location.
        WeatherData.setDkEnabled(false, app);
        // With location warnings on, the position set by standAt adds the rain warning. Esbjerg
        // gives only wind, so this is where "Kraftig regn" in the expected set comes from.
        WeatherData.setWarningFromLocation(app, true);
        AppHost.standAt(57.721, 10.583); // Skagen: rain
        // A 30-minute interval, 30 × 60 × 1000 = 1,800,000 ms. The alarm checked below must repeat
        // with exactly this value.
        new WeatherData().saveIntervalNotice(app, 30 * 60 * 1000);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper, so the broadcast is handled only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // At this point the check is only queued. Nothing has been posted until runAll executes
        // it.
        assertEquals(List.of(".extra.UpdateNoticeJobService"), AppHost.JobQueue.waiting());
        AppHost.JobQueue.runAll();
        // Five limit warnings, both sea-level notices, and the official warnings for Esbjerg
        // (wind) and the location (rain); the unknown kommune adds none. A set is compared, so
        // order and repeated titles do not matter.
        assertEquals(Set.of("Temperaturen når over grænsen", "Kraftige vindstød", "Kraftig middelvind", "Kraftig nedbør",
                "Højt UV-indeks", "Høj vandstand", "Lav vandstand", "Kraftig blæst", "Kraftig regn"), posted());
        // alarmOf throws when there is no alarm, so this line also asserts that the check armed
        // its repeating alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(app, AlarmReciever.class);
        assertEquals(30 * 60 * 1000, alarm.interval);
        // the alarm runs the check again
        fire(app, alarm);
        // Firing the alarm enqueues the same job rather than running it, so boot and the alarm go
        // through one path.
        assertEquals(List.of(".extra.UpdateNoticeJobService"), AppHost.JobQueue.waiting());
    }

    @Test
    public void laterChecksPostOnlyWhatChanged() throws Exception {
        limits(AARHUS, -50, 100, 100, 1000, 100); // only the temperature passes its limit
        chooseKommuner(ESBJERG, "Esbjerg");
        WeatherData.setDkEnabled(false, app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // On the first check, only the temperature limit and Esbjerg's wind warning are passed.
        boot();
        assertEquals(Set.of("Temperaturen når over grænsen", "Kraftig blæst"), posted());
        // Keeps the notification objects from the first check. If the second check posted again
        // under the same id, a different object would sit in that place and the assertSame loop
        // below would fail.
        List<Notification> first = shadowOf(manager).getAllNotifications();
        alarm();
        assertEquals(first.size(), shadowOf(manager).getAllNotifications().size());
        for (int i = 0; i < first.size(); i++) assertSame(first.get(i), shadowOf(manager).getAllNotifications().get(i));

        // the forecast stays under the limit now (the limit moved, as when the weather changes), and Esbjerg is no longer chosen
        WeatherData.saveTemperatureLimit(60, app);
        // With no arguments an empty map is saved, so no kommune stays chosen.
        chooseKommuner();
        alarm();
        // Kraftig blæst is gone from the active notifications and the temperature warning has
        // given way to its all-clear, so the earlier warnings were withdrawn, not kept beside it.
        assertEquals(Set.of("Temperaturen er inden for grænsen igen"), posted());
    }

    @Test
    public void withoutAChosenCityTheLimitWarningIsForKobenhavnAndSaysItsValue() throws Exception {
        // No warning city is saved, so the check falls back to its default place, whose forecast
        // is read below.
        WeatherData.saveTemperatureLimitOver(true, app);
        WeatherData.saveTemperatureLimit(-50, app);
        WeatherData.setTemperatureWarningCheckbox(true, app);
        WeatherData.setDkEnabled(false, app);
        // The expected value comes from the same forecast data the check reads, not from a fixed
        // number.
        JSONArray hours = RemoteCallTaskMovie.readData("https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&id=2618425").getJSONArray("timeserie");
        double highest = -50;
        // Takes the highest of the first 45 hours (indices 0 to 44), starting from the limit
        // itself. For example, hourly temps 3.4, 5.9 and 4.1 give 5.9, which the int cast below
        // shows as 5.
        for (int i = 0; i < 45; i++) highest = Math.max(highest, hours.getJSONObject(i).getDouble("temp"));

        boot();
        // getNotification gives null when nothing was posted under that id, so a missing warning
        // fails on the next line.
        Notification warning = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(999);
        assertEquals("Temperaturen når over grænsen", warning.extras.getString(Notification.EXTRA_TITLE));
        String text = String.valueOf(warning.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The text must end with the localized word for temperature and the truncated maximum, for
        // example " Temperatur 5°C".
        assertTrue(text, text.endsWith(" " + app.getString(R.string.temperature) + " " + (int) highest + "\u00B0C"));
    }

    @Test
    public void failedLookupsPostNothingAndChecksOffStopTheAlarm() throws Exception {
        limits("0999", -50, 0, 0, 0, 0); // a postal code no place has
        WeatherData.setSealevelAlertID("90007", app); // a station without sea-level data
        WeatherData.saveSealevelAboveLimit(0, app);
        chooseKommuner("999", "Ukendt");
        WeatherData.setDkEnabled(false, app);
        boot();
        // Every lookup fails: unknown postal code, station without data, unknown kommune, and
        // all-Denmark off. The expected result is that nothing is posted, not an error notice.
        assertEquals(Set.of(), posted());

        // alarm() needs the alarm that boot armed above. It fires that alarm once more with every
        // check and notices off, and the run must leave no alarm scheduled.
        checks(false);
        WeatherData.setNoticesEneabled(false, app);
        alarm();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // the daily alarm before any place was shown: the text service answers an error
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("daily_forecast_enabled", true).apply();
        // An explicit intent, so only DailyWeatherReceiver gets it.
        app.sendBroadcast(new Intent(app, DailyWeatherReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.JobQueue.runAll();
        assertEquals(Set.of(), posted());
    }

    @Test
    public void dailyAlarmPostsTheTextForecastOfTheShownPlace() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        AlertDialog prompt = null;
        // Picks the daily-forecast prompt by its title among all dialogs shown. If it is missing,
        // prompt stays null and the click throws.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "Daglig vejrudsigt".equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle())))
                prompt = (AlertDialog) d;
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity set this alarm, and Robolectric keeps alarms per context, so the lookup
        // goes through main, not app.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(main, DailyWeatherReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // It must fire at the local hour 6 and within the next day. For example, at 14:00 the next
        // trigger is tomorrow at 06:00, 16 hours away.
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);

        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        // Waits up to 60000 ms until the stored location id is Aarhus's.
        AppHost.idleUntil("Aarhus C's forecast", () -> AARHUS.equals(WeatherData.getID(app)), 60000);
        AppHost.JobQueue.runAll(); // choosing a place refreshes the stored text without a notification
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1111));

        // Fired through main, since main's context holds this alarm.
        fire(main, alarm);
        assertEquals(List.of(".extra.DailyService"), AppHost.JobQueue.waiting());
        AppHost.JobQueue.runAll();
        Notification daily = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1111);
        assertTrue(daily.extras.getString(Notification.EXTRA_TITLE), daily.extras.getString(Notification.EXTRA_TITLE).startsWith("Udsigt for Aarhus C, "));
        // (?s) lets . match line breaks, so each day's text may span lines. The three day labels
        // must still start lines in this order.
        assertTrue(String.valueOf(daily.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)),
                String.valueOf(daily.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).matches("(?s)I dag: .*\nI morgen: .*\nI overmorgen: .*"));
    }

    /** The limits as the alert settings store them, for the given warning city, all five checks on. */
    private void limits(String city, int overTemperature, int gust, int wind, int rainTimesTen, int uv) {
        WeatherData.saveTemperatureWarningCity(city, app);
        WeatherData.saveTemperatureLimitOver(true, app);
        WeatherData.saveTemperatureLimit(overTemperature, app);
        WeatherData.saveWindLimit(gust, app);
        WeatherData.saveWindAvgLimit(wind, app);
        // The rain limit in tenths, as the name says. For example, a limit of 2.5 is passed as 25.
        WeatherData.savePrecipLimit(rainTimesTen, app);
        WeatherData.saveUVLimit(uv, app);
        checks(true);
    }

    private void checks(boolean on) {
        // All five warning checkboxes are set together. limits always turns them on, and the
        // failure test turns them off before its last alarm.
        WeatherData.setTemperatureWarningCheckbox(on, app);
        WeatherData.setWindWarningCheckbox(on, app);
        WeatherData.setWindAvgWarningCheckbox(on, app);
        WeatherData.setPrecipWarningCheckbox(on, app);
        WeatherData.setUvWarningCheckbox(on, app);
    }

    /** The boot broadcast, and the check it queues run as the system runs it. */
    private void boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.JobQueue.runAll();
    }

    /** The repeating check's alarm going off, and the check it queues run as the system runs it. */
    private void alarm() throws Exception {
        // Finds only an alarm set through the application context. An alarm set by an activity
        // needs fire with that activity, as in the daily test.
        fire(app, alarmOf(app, AlarmReciever.class));
        AppHost.JobQueue.runAll();
    }

    /** An alarm going off (Robolectric keeps the alarms per context that set them). */
    private static void fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
        // fireAlarm delivers the alarm's intent, and idling the main looper lets the receiver run
        // and enqueue its job.
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the notifications shown (the job's own foreground notice has none). */
    private Set<String> posted() {
        Set<String> titles = new HashSet<>();
        // Only titled notifications count. A set keeps one copy of each title, so two posts with
        // one title count once.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.extras.getString(Notification.EXTRA_TITLE) != null) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmOf(Context context, Class<?> receiver) {
        // Turns a null from AppHost.alarmOf into a failure that names the receiver, so callers can
        // read the interval and trigger time without a null check.
        ShadowAlarmManager.ScheduledAlarm alarm = AppHost.alarmOf(context, receiver);
        if (alarm == null) throw new AssertionError("no alarm for " + receiver.getSimpleName());
        return alarm;
    }


    /** A DMI location id (the stand-in's forecast) where it rains within the hours the check reads. */
    private static String rainyPlace() throws Exception {
        // Walks west to east along latitude 56 in steps of 0.25, which is 28 positions from 8 to
        // 14.75, and returns the id of the first forecast with rain.
        for (double lon = 8; lon < 15; lon += 0.25) {
            JSONObject forecast = RemoteCallTaskMovie.readData("https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lon + "&lat=56");
            JSONArray hours = forecast.getJSONArray("timeserie");
            // Looks only at hours 1 to 43, so rain only in hour 0 would not count.
            for (int i = 1; i < 44; i++)
                if (hours.getJSONObject(i).getDouble("precip1") > 0) return forecast.getString("id");
        }
        throw new AssertionError("no rain in the forecast");
    }
}

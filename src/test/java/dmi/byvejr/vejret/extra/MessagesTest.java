/*
 * Checks the message list MessageCenter builds, when it is opened from the main screen's toolbar
 * and from a warning notification through ResultActivity. Tests store settings and warnings
 * through WeatherData and CheckboxListAdapter, then run the queued jobs. They then build
 * MessageCenter by hand from the intent the launching activity recorded, since under Robolectric
 * one activity does not really start another. Each list row is read as its title, text and date
 * views joined by newlines. The location ids and chooseKommuner are shared with BackgroundTest.
 */
package dmi.byvejr.vejret.extra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.google.android.material.appbar.MaterialToolbar;

import dmi.byvejr.vejret.AppHost;
import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.kommune.CheckboxListAdapter;
import dmi.byvejr.vejret.kommune.GetKommuneCity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages (MessageCenter, and ResultActivity in front of it) as the user opens them: from the
 * main screen's messages button and from a warning notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /** DMI location ids as the city search returns them (the stand-in encodes the position). */
    static final String ESBJERG = "11454818846", VARDE = "11456218848", AALBORG = "11470518992", AARHUS = "11461619021";

    @Before
    public void setUp() {
        // Clears jobs left from earlier, so only jobs this test causes run or are waited for.
        AppHost.JobQueue.clear();
    }

    @Test
    public void messagesButtonShowsWarningsLimitsSeaLevelAndDailyText() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // two kommuner on the west coast (wind), one in Vendsyssel (rain), one the server does not know
        chooseKommuner(ESBJERG, "Esbjerg", VARDE, "Varde", AALBORG, "Aalborg", "999", "Ukendt");
        WeatherData.setDkEnabled(false, app);
        WeatherData.setTemperatureWarningCheckbox(true, app);
        WeatherData.saveTemperatureLimitOver(true, app);
        // A limit of -50 for Aarhus, the place picked below, so any forecast above -50 °C passes
        // it.
        WeatherData.saveTemperatureLimit(-50, app);
        WeatherData.saveTemperatureWarningCity(AARHUS, app);
        WeatherData.setSealevelAlertID("90003", app);
        // Only the above limit is set, so the list shows a high-water row and no low-water row.
        WeatherData.saveSealevelAboveLimit(0, app);

        DMIbyvejrActivity main = AppHost.startMain();
        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        AppHost.idleUntil("Aarhus C's forecast", () -> AARHUS.equals(WeatherData.getID(app)), 60000);
        // Runs the queued jobs, so the warnings, limit notices and daily text are stored before
        // the list is opened.
        AppHost.JobQueue.runAll();
        MessageCenter center = openMessages(main);

        List<String> rows = rows(center);
        // Seven rows in this order: sea level, temperature limit, the two merged official warnings
        // (in either order), the daily text, the kommune notice and the welcome row.
        assertEquals(rows.toString(), 7, rows.size());
        // Limit rows have an empty date view, so the joined row ends in a newline.
        assertTrue(rows.get(0), rows.get(0).matches("Høj vandstand\n.+ \\d{4} \\d+ cm\n"));
        assertTrue(rows.get(1), rows.get(1).matches("Temperaturen når over grænsen\n.+ \\d{4} Temperatur -?\\d+°C\n"));
        // alerts of the same text and time merge, their areas listed; a warning without a title is titled by its text
        assertTrue(rows.toString(), rows.subList(2, 4).stream().anyMatch(r -> r.startsWith("Kraftig blæst ved vestkysten\nKraftig blæst\nEsbjerg, Varde\n")));
        assertTrue(rows.toString(), rows.subList(2, 4).stream().anyMatch(r -> r.startsWith("Kraftig regn\nKraftig regn\nAalborg\n")));
        assertTrue(rows.get(4), rows.get(4).matches("(?s)Udsigt for Aarhus C, .*\nI dag: .*\nI morgen: .*\nI overmorgen: .*"));
        assertTrue(rows.get(5), rows.get(5).startsWith("Vælg områder til varsler\n"));
        assertTrue(rows.get(6), rows.get(6).startsWith("Velkommen\n"));
    }

    @Test
    public void welcomeRowHidesWaterLevelToggleAndNoticeRowChoosesKommuner() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        MessageCenter center = openMessages(main);
        // The welcome row is last, so its position is count − 1, and the kommune notice sits just
        // above it.
        int welcome = center.getListAdapter().getCount() - 1;

        // Taps 1 to 8 turn the water-level option on with a toast. Taps 9 to 20 leave it on, and
        // tap 21 turns it off again.
        for (int tap = 1; tap <= 8; tap++) center.getListView().performItemClick(null, welcome, welcome);
        assertTrue(main.weatherData.isWaterActive(main));
        assertEquals("Du kan nu vælge vandstand i søgeikonet", ShadowToast.getTextOfLatestToast());
        for (int tap = 9; tap <= 20; tap++) center.getListView().performItemClick(null, welcome, welcome);
        assertTrue(main.weatherData.isWaterActive(main));
        center.getListView().performItemClick(null, welcome, welcome);
        assertFalse(main.weatherData.isWaterActive(main));
        assertEquals("Du har nu disablet vandstand igen", ShadowToast.getTextOfLatestToast());

        // the notice row opens the kommune choice; coming back closes the list and checks the warnings anew
        AppHost.JobQueue.clear();
        center.getListView().performItemClick(null, welcome - 1, welcome - 1);
        // Answers the kommune choice with RESULT_OK, as if the user had confirmed, and feeds the
        // result straight into MessageCenter.
        shadowOf(center).receiveResult(started(center, GetKommuneCity.class), Activity.RESULT_OK, new Intent());
        assertTrue(center.isFinishing());
        assertEquals(12, shadowOf(center).getResultCode());
        // MessageCenter closes with result code 12. Handing that code and its intent to main is
        // what queues the warning check.
        shadowOf(main).receiveResult(center.getIntent(), 12, shadowOf(center).getResultIntent());
        assertTrue(AppHost.JobQueue.waiting().contains(".extra.UpdateNoticeJobService"));
    }

    @Test
    public void warningNotificationOpensResultActivityWithTheWarnings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // no kommune chosen: the warnings for all of Denmark (on unless turned off)
        WeatherData.setSealevelAlertID("90007", app); // a station without sea-level data: the server answers an error
        WeatherData.saveSealevelAboveLimit(0, app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.JobQueue.runAll();

        Notification wind = null;
        // Keeps the last notification titled Kraftig blæst. If there is none, wind stays null and
        // the next line throws.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("Kraftig blæst".equals(n.extras.getString(Notification.EXTRA_TITLE))) wind = n;
        Intent[] stack = shadowOf(wind.contentIntent).getSavedIntents();
        // Builds ResultActivity from the last intent of the notification's saved stack, the one
        // the tap would bring to the front.
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, stack[stack.length - 1]).setup().get();
        // ResultActivity starts the list only after some work, so the test idles up to 60000 ms
        // for its started activity.
        AppHost.idleUntil("the message list", () -> shadowOf(result).peekNextStartedActivityForResult() != null, 60000);
        Intent list = started(result, MessageCenter.class);
        List<String> rows = rows(Robolectric.buildActivity(MessageCenter.class, list).setup().get());
        assertEquals(rows.toString(), 4, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Kraftig blæst ved vestkysten\nKraftig blæst\nEsbjerg, Herning, Holstebro, Thisted, Varde\n")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Kraftig regn\nKraftig regn\nAalborg, Frederikshavn, Hjørring, Nørresundby, Skagen\n")));

        // closing the list brings the main screen forward
        shadowOf(result).receiveResult(list, Activity.RESULT_CANCELED, null);
        // Returning RESULT_CANCELED with no data is what makes ResultActivity start the main
        // screen and finish.
        assertEquals(DMIbyvejrActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void everyStoredWarningIsOneRowAndAlertsMergeOnlyWithTheSameTextAndTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A wind warning saved as text only. Its row has an empty title view, which gives
        // "\nVindstød 25 m/s\n".
        WeatherData.setWindWarningText(app, "Vindstød 25 m/s");
        // A and D share text and day, so they merge into one row. C has the same text on another
        // day and B has other text, so each keeps a row of its own.
        WeatherData.saveArray(app, new ArrayList<>(List.of(alert("Storm", "mandag", "A"), alert("Regn", "tirsdag", "B"),
                alert("Storm", "tirsdag", "C"), alert("Storm", "mandag", "D"))));

        MessageCenter center = openMessages(AppHost.startMain());

        // a warning stored without a title still has its row, and the rows after it keep theirs;
        // alerts merge only with those of the same text, from and to
        List<String> rows = rows(center);
        assertFalse(center.isFinishing());
        // Six rows: the untitled warning, three alert rows, the kommune notice and the welcome
        // row.
        assertEquals(rows.toString(), 6, rows.size());
        assertEquals("\nVindstød 25 m/s\n", rows.get(0));
        // The merged row stands where its first alert was stored and lists the areas in stored
        // order, A then D.
        assertEquals(List.of("Storm\nStorm\nA, D\nmandag 06:00\nmandag 18:00\nmandag 05:00",
                "Regn\nRegn\nB\ntirsdag 06:00\ntirsdag 18:00\ntirsdag 05:00",
                "Storm\nStorm\nC\ntirsdag 06:00\ntirsdag 18:00\ntirsdag 05:00"), rows.subList(1, 4));
        assertTrue(rows.get(4), rows.get(4).startsWith("Vælg områder til varsler\n"));
    }

    /** An official warning as the warning check stores it. */
    private static String alert(String text, String day, String area) throws Exception {
        // issuedAt is the day plus the area, so no two alerts share it. A and D still merge, so
        // merging goes by text, from and to alone.
        return new JSONObject().put("area", area).put("warningText", text).put("warningTitle", text).put("validFromText", day + " 06:00")
                .put("validToText", day + " 18:00").put("issuedAt", day + area).put("issuedAtText", day + " 05:00").toString();
    }

    /** The main screen's messages button, and the list it opens. */
    private static MessageCenter openMessages(DMIbyvejrActivity main) {
        MaterialToolbar bar = main.findViewById(R.id.topAppBar);
        // Runs the toolbar action as a tap would. main then records the MessageCenter intent, and
        // the list is built from that intent.
        bar.getMenu().performIdentifierAction(R.id.action_messages, 0);
        return Robolectric.buildActivity(MessageCenter.class, started(main, MessageCenter.class)).setup().get();
    }

    /** The kommuner as the kommune choice stores them. */
    static void chooseKommuner(String... idsAndNames) {
        ArrayMap<String, String> map = new ArrayMap<>();
        // Arguments alternate id and name, so an odd count reads past the end and throws. ArrayMap
        // keeps one entry per id, so a repeated id keeps its last name. No arguments save an empty
        // map.
        for (int i = 0; i < idsAndNames.length; i += 2) map.put(idsAndNames[i], idsAndNames[i + 1]);
        CheckboxListAdapter.saveMap(map, RuntimeEnvironment.getApplication());
    }

    /** The intent of the next activity of the given class the activity started. */
    private static Intent started(Activity activity, Class<?> cls) {
        ShadowActivity.IntentForResult next;
        // Takes started intents in order until one names the class. The intents it skips are used
        // up, so a second call for the same class finds only a later start.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(cls.getName()))
                return next.intent;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Each row of the message list as shown: its title, text and date lines. */
    private static List<String> rows(MessageCenter center) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = center.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position. Empty
            // views still leave their newline in the joined string.
            View row = adapter.getView(i, null, center.getListView());
            rows.add(((TextView) row.findViewById(R.id.tv)).getText() + "\n" + ((TextView) row.findViewById(R.id.messagetest)).getText()
                    + "\n" + ((TextView) row.findViewById(R.id.date)).getText());
        }
        return rows;
    }
}

/*
 * Exercises the app's home-screen widgets under Robolectric by playing the system, the launcher
 * and the user. setUp reroutes widget broadcasts to the manifest's providers, addWidget binds an
 * id with provider info read from the manifest, and configure starts that widget's configure
 * activity. chooseItem, type, setInterval and back then drive its dialogs. The widgets' output is
 * read back through the shadow AppWidgetManager's views with text and image, and tap turns a click
 * into the activity intent it starts. Each test waits with AppHost.idleUntil for the asynchronous
 * drawing and work before asserting.
 */
package dmi.byvejr.vejret;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dmi.byvejr.vejret.widget.CurrentWidgetProvider;
import dmi.byvejr.vejret.widget.MyWidgetProvider;
import dmi.byvejr.vejret.widget.MyWidgetProvider3_9;
import dmi.byvejr.vejret.widget.UpdateWorkerCurrent;
import dmi.byvejr.vejret.widget.WebWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen widgets: added, configured, drawn, tapped and removed as a launcher does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * Indexed by digit value, so the order must run n0 to n9: type turns '8' into index 8 and
     * presses R.id.n8.
     */
    private static final int[] DIGITS = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * text, image and tap read each widget's current view through shadowOf(widgets).getViewFor,
     * and configure reads the bound info back from here.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * JUnit builds a new instance for each test, so ids restart at 1 in every test; all widgets
     * take their id from here, so no two widgets in one test share an id.
     */
    private int nextId = 1;

    @Before
    public void setUp() {
        // Runs before any widget is added, so the WorkManager used by the providers, updatesDone
        // and unfinished is ready.
        AppHost.initWorkManager();
        // Must precede every addWidget; otherwise a broadcast meant for one provider would not
        // reach it only.
        deliverToWidgetProviders();
    }

    @Test
    public void currentWidgetForPostalCodeTypedOnKeypad() {
        int id = addWidget(CurrentWidgetProvider.class);
        Activity configure = configure(id);
        // Item 0 of the first dialog is the choice these tests follow with type, pressing digits
        // on the keypad dialog it opens.
        chooseItem(0);
        type("8000");
        // Back ends configuration; the launcher keeps a widget only if the configure activity's
        // result is RESULT_OK, which is checked next.
        back(configure);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        AppHost.idleUntil("the widget drawn", () -> text(id, R.id.widget_current_city).equals("Aarhus C"), 60000);
        // Accepts an optional minus sign, digits and a degree sign, e.g. "-3°" or "12°"; the
        // message argument shows the actual text if it fails.
        assertTrue(text(id, R.id.widget_current_temp), text(id, R.id.widget_current_temp).matches("-?\\d+\u00B0"));
    }

    @Test
    public void currentWidgetForDevicePosition() {
        // Granted before configuring so that item 2, the device-position choice, can read a
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix must exist before the widget is configured; the test expects these coordinates
        // to be named "Odense C".
        moveTo(55.396, 10.388);
        int id = addWidget(CurrentWidgetProvider.class);
        Activity configure = configure(id);
        chooseItem(2);
        back(configure);
        AppHost.idleUntil("the widget drawn", () -> text(id, R.id.widget_current_city).equals("Odense C"), 60000);
        assertTrue(text(id, R.id.widget_current_temp).matches("-?\\d+\u00B0"));
    }

    @Test
    public void twoDayAndThreeToNineDayWidgetsForTwoPlaces() {
        int twoDay = addWidget(MyWidgetProvider.class);
        int nineDay = addWidget(MyWidgetProvider3_9.class);
        // The widgets are configured one after the other because chooseItem and type act on the
        // latest dialog, which a second open configure activity would replace.
        Activity first = configure(twoDay);
        chooseItem(0);
        type("8000");
        back(first);
        Activity second = configure(nineDay);
        chooseItem(2);
        // Item 2 on an image widget starts the world-city search for a result, which pickWorldCity
        // plays through and returns.
        pickWorldCity(second, "Oslo");
        back(second);
        AppHost.idleUntil("both images", () -> image(twoDay) != null && image(nineDay) != null, 60000);
        assertEquals(360, image(twoDay).getHeight()); // the stand-in's two-day chart
        assertEquals(300, image(nineDay).getHeight()); // its 3-9 day chart
        // A tap carries the widget's place in the "postnummer" extra: a postal code, or for a
        // world city the id the search returned.
        assertEquals("8000", tap(twoDay, R.id.widget_image_layout).getStringExtra("postnummer"));
        assertEquals("11499119075", tap(nineDay, R.id.widget_image_layout).getStringExtra("postnummer")); // Oslo's DMI id
    }

    @Test
    public void tapOpensAppWhichRefreshesThatWidget() {
        ActivityController<DMIbyvejrActivity> chosen = AppHost.startMainController(); // a city chosen in the app earlier
        AppHost.pickPostalCode(chosen.get(), "6700", "Esbjerg");
        AppHost.idleUntil("Esbjerg's forecast", () -> chosen.get().weatherData.getNewDmiData() != null, 60000);
        // Fully torn down so that the main activities the taps open later are fresh instances.
        chosen.pause().stop().destroy();
        int twoDay = addWidget(MyWidgetProvider.class);
        Activity configure = configure(twoDay);
        // Item 1 starts GetCity for a result; Robolectric does not run started activities, so the
        // test builds GetCity itself and hands its result back with receiveResult.
        chooseItem(1);
        ShadowActivity.IntentForResult list = shadowOf(configure).getNextStartedActivityForResult();
        Activity getCity = Robolectric.buildActivity(GetCity.class, list.intent).setup().get();
        ListView rows = getCity.findViewById(android.R.id.list);
        // Finds the first row whose text contains 8000; if no row does, getItem runs past the end
        // and throws.
        int aarhus = 0;
        while (!rows.getAdapter().getItem(aarhus).toString().contains("8000")) aarhus++;
        rows.performItemClick(null, aarhus, aarhus);
        shadowOf(configure).receiveResult(list.intent, shadowOf(getCity).getResultCode(), shadowOf(getCity).getResultIntent());
        back(configure);
        int nineDay = addWidget(MyWidgetProvider3_9.class);
        // Closed without choosing anything, so these widgets take the configure activity's
        // default; the wait below expects the nine-day one to show widget_no_place.
        back(configure(nineDay));
        int current = addWidget(CurrentWidgetProvider.class);
        back(configure(current));
        AppHost.idleUntil("the widgets drawn", () -> image(twoDay) != null && !text(current, R.id.widget_current_time).isEmpty()
                && text(nineDay, R.id.widget_image_text).equals(app.getString(R.string.widget_no_place)), 60000);

        Intent open = tap(twoDay, R.id.widget_image_layout);
        assertEquals("8000", open.getStringExtra("postnummer"));
        // Beyond the intent naming DMIbyvejrActivity, the started activity must send an update
        // broadcast to exactly this provider and widget id.
        ActivityController<DMIbyvejrActivity> main = assertOpensAppThatRefreshes(open, MyWidgetProvider.class, twoDay);
        AppHost.idleUntil("the widget's place shown", () -> main.get().weatherData.getNewDmiData() != null
                && main.get().weatherData.getNewDmiData().contains("Aarhus"), 60000);
        main.pause().stop().destroy();
        // Each main activity is destroyed before the next tap's activity is built, so only one is
        // live at a time.
        assertOpensAppThatRefreshes(tap(nineDay, R.id.widget_image_layout), MyWidgetProvider3_9.class, nineDay).pause().stop().destroy();
        assertOpensAppThatRefreshes(tap(current, R.id.widget_current_layout), CurrentWidgetProvider.class, current);
    }

    @Test
    public void removingCurrentWidgetCancelsItsWorkAndAlarm() {
        // A unique work under another name, delayed a day so it stays enqueued, checks that
        // removal cancels only the widget's own work.
        WorkManager.getInstance(app).enqueueUniqueWork("other", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(OtherWork.class).setInitialDelay(1, TimeUnit.DAYS).build());
        int id = addWidget(CurrentWidgetProvider.class);
        back(configure(id));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AppHost.idleUntil("the alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null, 60000);
        // Exactly one unfinished entry must exist under the unique name the test expects the
        // provider to use.
        assertEquals(1, unfinished("currentwidgetprovider_sfs").size());
        ComponentName provider = new ComponentName(app, CurrentWidgetProvider.class); // the system's broadcasts on removing the last one
        // DELETED is sent before DISABLED, in the system's order; setComponent makes the receiver
        // registered by deliverToWidgetProviders take them.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        AppHost.idleUntil("the work cancelled", () -> unfinished("currentwidgetprovider_sfs").isEmpty(), 10000);
        // The scheduled alarm must be gone, not only the work.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(1, unfinished("other").size()); // the app's other work stays
    }

    /** Robolectric's WebView draws nothing and keeps no size, so the overlay's page is followed until it is asked for and let go. */
    @Test
    public void webWidgetAsksForItsPageOnEveryUpdate() throws Exception {
        // Bound by hand without a configure activity, since WebWidget is driven straight through
        // onUpdate below.
        int id = nextId++;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WebWidget.class);
        shadowOf(widgets).addBoundWidget(id, info);
        for (int update = 0; update < 2; update++) { // the second on the worker thread the first used
            new WebWidget().onUpdate(app, widgets, new int[]{id});
            // The overlay window appears asynchronously; both the WebView and the URL it was asked
            // to load must exist before its engine is patched.
            AppHost.idleUntil("the page asked for", () -> page() != null && shadowOf(page()).getLastLoadedUrl() != null, 10000);
            WebView page = page();
            // Patched before onPageFinished is delivered, so any visual-state request made in
            // response still completes.
            reportsVisualStates(page);
            // Robolectric loads no page, so the finish is delivered by hand with the URL the
            // widget asked for.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            // The next pass starts only once the overlay is gone, so page() cannot hand back the
            // previous WebView.
            AppHost.idleUntil("the overlay removed", () -> page() == null, 10000);
        }
    }

    @Test
    public void currentWidgetRedrawnByItsRefreshButtonAndAlarm() throws Exception {
        // Only fine location is granted here, unlike the position test above.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int id = addWidget(CurrentWidgetProvider.class);
        Activity configure = configure(id);
        chooseItem(2);
        back(configure);
        // With permission but no simulated fix yet, the widget shows widget_no_data and "-" for
        // the temperature.
        AppHost.idleUntil("no position yet", () -> text(id, R.id.widget_current_city).equals(app.getString(R.string.widget_no_data)), 60000);
        assertEquals("-", text(id, R.id.widget_current_temp));
        moveTo(55.396, 10.388);
        // Clicking the refresh view fires its PendingIntent, which must pick up the fix just
        // simulated.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_current_refresh).performClick();
        AppHost.idleUntil("the refreshed widget", () -> text(id, R.id.widget_current_city).equals("Odense C"), 60000);
        moveTo(57.048, 9.919);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Moving again and then firing the scheduled alarm's PendingIntent directly shows that the
        // alarm redraws too; if no alarm was set, peek returns null and this line throws.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        AppHost.idleUntil("the widget updated by its alarm", () -> text(id, R.id.widget_current_city).equals("Aalborg"), 60000);
    }

    @Test
    public void updateIntervalSetsTheAlarmAndWarnsUnderAnHour() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        int never = addWidget(CurrentWidgetProvider.class);
        Activity first = configure(never);
        // With zero hours and zero minutes the latest alert dialog must still be the picker this
        // helper returns.
        assertEquals(setInterval(first, 0, 0), ShadowAlertDialog.getLatestAlertDialog()); // no warning after the picker
        back(first);
        // updatesDone joins the wait so no running update worker can still set an alarm before the
        // count below.
        AppHost.idleUntil("the widget drawn", () -> !text(never, R.id.widget_current_time).isEmpty() && updatesDone(), 60000);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        int halfHourly = addWidget(CurrentWidgetProvider.class);
        Activity second = configure(halfHourly);
        // Thirty minutes is under an hour, so the warning message is expected on the latest
        // dialog.
        setInterval(second, 0, 30);
        assertEquals(app.getString(R.string.warning_widget_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        back(second);
        AppHost.idleUntil("the alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null, 60000);
        // Integer division floors, and the range allows for time spent between scheduling and this
        // read: a trigger 29 min 40 s ahead gives 29.
        long inMinutes = (shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue("alarm in " + inMinutes + " min", inMinutes >= 28 && inMinutes <= 30);
    }

    @Test
    public void keypadBackspaceAndAPlaceNobodyKnows() {
        int id = addWidget(CurrentWidgetProvider.class);
        Activity configure = configure(id);
        chooseItem(0);
        type("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.slet).performClick(); // else 1099, København K
        // After the backspace the keypad is empty, so it ends up holding 0999, which the test
        // expects to match no place.
        type("0999");
        back(configure);
        AppHost.idleUntil("the widget drawn", () -> !text(id, R.id.widget_current_time).isEmpty(), 60000);
        // An unknown place gives the same widget_no_data text and "-" temperature as having no
        // position.
        assertEquals(app.getString(R.string.widget_no_data), text(id, R.id.widget_current_city));
        assertEquals("-", text(id, R.id.widget_current_temp));
    }

    @Test
    public void imageWidgetWithoutPlaceAndPostalCodeReplacingWorldCity() {
        int none = addWidget(MyWidgetProvider3_9.class);
        back(configure(none));
        // A nine-day widget closed without a place shows widget_no_place.
        AppHost.idleUntil("the widget drawn", () -> text(none, R.id.widget_image_text).equals(app.getString(R.string.widget_no_place)), 30000);

        int id = addWidget(MyWidgetProvider3_9.class);
        Activity configure = configure(id);
        chooseItem(2);
        ShadowActivity.IntentForResult search = shadowOf(configure).getNextStartedActivityForResult();
        // Plays the world-city search finishing with that id, without running the search activity.
        shadowOf(configure).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("dmi.byvejr.vejret.enteredNumber", "11499119075"));
        ((ListView) configure.findViewById(android.R.id.list)).performItemClick(null, 0, 0); // "choose a new city"
        // Then takes the postal-code route, so the tap below must carry 5000 and not the
        // world-city id set just before.
        chooseItem(0);
        type("5000");
        back(configure);
        AppHost.idleUntil("the image", () -> image(id) != null, 60000);
        assertEquals("5000", tap(id, R.id.widget_image_layout).getStringExtra("postnummer"));
    }

    // --- the system's, the launcher's and the user's part ---

    /**
     * The system's part for the manifest's widget providers, which this build's Robolectric does not
     * register (its test config names no manifest): a broadcast naming a provider reaches that
     * provider alone (Robolectric would hand it to every receiver whose filter has the action).
     */
    private void deliverToWidgetProviders() {
        try {
            // setPackage limits the query to this app's receivers for APPWIDGET_UPDATE, which are
            // the widget providers.
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(update, 0)) {
                // Copied before the loop because unregisterReceiver changes the registered list;
                // an earlier instance of the same class is removed so a broadcast is not delivered
                // twice.
                for (ShadowApplication.Wrapper w : new java.util.ArrayList<>(shadowOf(app).getRegisteredReceivers()))
                    if (w.broadcastReceiver.getClass().getName().equals(r.activityInfo.name)) app.unregisterReceiver(w.broadcastReceiver);
                // A fresh instance with an empty filter matches no action, so it is reached only
                // through broadcasts that set its component.
                app.registerReceiver((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance(), new IntentFilter(), Context.RECEIVER_EXPORTED);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Binds a new widget of the provider with the info its manifest meta-data names, as a launcher does. */
    private int addWidget(Class<? extends AppWidgetProvider> cls) {
        try {
            ComponentName provider = new ComponentName(app, cls);
            // GET_META_DATA is needed; without it metaData is null and the next line throws
            // NullPointerException.
            ActivityInfo receiver = app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
            XmlResourceParser xml = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (xml.next() != XmlResourceParser.START_TAG) ;
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = provider;
            // Read with the android namespace, as the attribute is written android:configure in
            // the XML.
            String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
            // Widgets whose XML has no configure attribute keep info.configure null, so
            // configure(id) must not be called for them.
            if (configure != null) info.configure = new ComponentName(app.getPackageName(), configure);
            int id = nextId++;
            shadowOf(widgets).addBoundWidget(id, info);
            return id;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The widget's configure activity, started with its id as the launcher does. */
    @SuppressWarnings("unchecked")
    private Activity configure(int id) {
        ComponentName configure = widgets.getAppWidgetInfo(id).configure;
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        try {
            // setup runs create, start, resume and visible, so any dialog the activity shows on
            // starting is the latest dialog when this returns.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(configure.getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chooseItem(int item) {
        // Acts on whichever alert dialog was shown last, so the caller must first make the
        // intended dialog the newest.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void type(String digits) {
        Dialog pad = ShadowDialog.getLatestDialog();
        // c - '0' turns each character into its digit; a non-digit character indexes outside
        // DIGITS and throws.
        for (char c : digits.toCharArray()) pad.findViewById(DIGITS[c - '0']).performClick();
    }

    private static android.app.AlertDialog setInterval(Activity configure, int hours, int minutes) {
        ((ListView) configure.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((net.simonvt.numberpicker.NumberPicker) picker.findViewById(R.id.min_picker)).setValue(hours);
        ((net.simonvt.numberpicker.NumberPicker) picker.findViewById(R.id.max_picker)).setValue(minutes);
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any dialog posted after the click, such as the warning, show
        // before the caller checks the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return picker;
    }

    private void moveTo(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The fix is delivered as the GPS provider's location, with the current time set on it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static void back(Activity activity) {
        // Only the key-down event is sent; the assertions after back depend on the configure
        // activities finishing and setting their result on it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void pickWorldCity(Activity configure, String name) {
        ShadowActivity.IntentForResult search = shadowOf(configure).getNextStartedActivityForResult();
        Activity world = Robolectric.buildActivity(GetWorldCityDmi.class, search.intent).setup().get();
        ((EditText) world.findViewById(R.id.city_text)).setText(name);
        world.findViewById(R.id.city_search).performClick();
        ListView found = world.findViewById(android.R.id.list);
        AppHost.idleUntil("places found", () -> found.getAdapter().getCount() > 0, 30000);
        found.performItemClick(null, 0, 0);
        // Waiting until the activity is finishing ensures its result code and intent are set
        // before they are handed back.
        AppHost.idleUntil("the place picked", world::isFinishing, 30000);
        shadowOf(configure).receiveResult(search.intent, shadowOf(world).getResultCode(), shadowOf(world).getResultIntent());
    }

    private String text(int id, int viewId) {
        View view = shadowOf(widgets).getViewFor(id);
        TextView text = view == null ? null : view.findViewById(viewId);
        // Yields "" instead of null when the widget has no view yet or lacks the view id, so wait
        // conditions can call equals and isEmpty before anything is drawn.
        return text == null ? "" : text.getText().toString();
    }

    private android.graphics.Bitmap image(int id) {
        View view = shadowOf(widgets).getViewFor(id);
        ImageView image = view == null ? null : view.findViewById(R.id.widget_image);
        // null until a drawable is set; a drawable that is not a BitmapDrawable would throw
        // ClassCastException.
        return image == null || image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Taps the widget's view and returns the activity intent its PendingIntent starts. */
    private Intent tap(int id, int viewId) {
        shadowOf(widgets).getViewFor(id).findViewById(viewId).performClick();
        // getNextStartedActivity also removes the intent from the queue, so each tap reads its own
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private ActivityController<DMIbyvejrActivity> assertOpensAppThatRefreshes(Intent tap, Class<?> provider, int id) {
        assertEquals(DMIbyvejrActivity.class.getName(), tap.getComponent().getClassName());
        // Cleared first so only broadcasts sent while this activity starts are examined.
        shadowOf(app).clearBroadcastIntents();
        ActivityController<DMIbyvejrActivity> main = Robolectric.buildActivity(DMIbyvejrActivity.class, tap).setup();
        // -1 is the default when the extra is missing, and ids start at 1, so an intent without an
        // id never matches.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(provider.getName()) && i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == id));
        return main;
    }

    private boolean updatesDone() {
        try {
            // WorkManager tags every request with its worker's class name; noneMatch on an empty
            // list yields true, so no update work at all also counts as done.
            return WorkManager.getInstance(app).getWorkInfosByTag(UpdateWorkerCurrent.class.getName()).get()
                    .stream().noneMatch(w -> w.getState() == WorkInfo.State.RUNNING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<WorkInfo> unfinished(String name) {
        try {
            // isFinished covers succeeded, failed and cancelled, so enqueued, blocked and running
            // entries remain in the list.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
                    .stream().filter(w -> !w.getState().isFinished()).collect(java.util.stream.Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Work of another part of the app. */
    public static class OtherWork extends Worker {
        public OtherWork(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            // Its outcome does not matter; the removal test only checks that it stays unfinished.
            return Result.success();
        }
    }

    /** The WebView in the web widget's overlay window, or null. */
    private static WebView page() {
        // Scans every window's root view; the first FrameLayout whose first child is a WebView is
        // taken as the overlay.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (window instanceof FrameLayout && ((FrameLayout) window).getChildAt(0) instanceof WebView) return (WebView) ((FrameLayout) window).getChildAt(0);
        return null;
    }

    /** The web engine's part that Robolectric's WebView lacks: it reports each visual state asked for as ready. */
    private static void reportsVisualStates(WebView page) throws Exception {
        // mProvider is the private field through which WebView reaches its engine; putting a proxy
        // there routes every engine call through the handler below.
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        Object engine = field.get(page);
        field.set(page, Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> {
            if (method.getName().equals("insertVisualStateCallback"))
                page.post(() -> ((WebView.VisualStateCallback) args[1]).onComplete((Long) args[0]));
            // Every call, this one included, still reaches the original engine, so the WebView
            // keeps its normal behaviour.
            return method.invoke(engine, args);
        }));
    }
}

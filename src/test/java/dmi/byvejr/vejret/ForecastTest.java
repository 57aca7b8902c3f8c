/*
 * Drives the main screen under Robolectric the way a user would, against the live forecast
 * services, and checks the forecast images, the sun and moon line, the zoom gestures, the three
 * table tabs and what happens when a server fails. Each test starts the main screen through
 * AppHost, makes a choice through ChooseListener, finishes the picker that the choice started with
 * pickIn, and then polls with AppHost.idleUntil because loading happens off the main looper.
 * Server failures are staged with a process-wide ProxySelector that sends chosen requests to a
 * loopback socket. That socket stays silent, closes connections, or is already closed, and each
 * test restores the default selector in a finally block.
 */
package dmi.byvejr.vejret;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.tabs.TabLayout;

import dmi.byvejr.vejret.data.WeatherData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main tab's DMI forecast images with sun and moon times and the
 * double-tap zoom, and the three table tabs, for places chosen as a user chooses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

    @Test
    public void mainTabShowsTheForecastImagesSunAndMoonTimesAndZoomsOnDoubleTap() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();

        // Offline, a pick only brings the connection message; "try again" then loads it.
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network info the app finds no connection. The saved NetworkInfo is put
        // back before the dialog's button is pressed, so the retry sees a network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The choice only starts a picker activity for a result; pickIn completes it and hands the
        // result back.
        main.ChooseListener.onFinishChooseDialog(-3, main.weatherData);
        pickIn(main, GetCity.class, list -> clickRow(list, "90002 Aarhus"));
        // dialogSaying throws if no showing AlertDialog carries this message, so this line also
        // asserts that the offline dialog appeared.
        AlertDialog offline = dialogSaying(main.getString(R.string.online_message));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // waitForImages only accepts a new array, so images left over from startup cannot satisfy
        // this wait.
        waitForImages(main, 3);
        assertEquals("Aarhus", main.getSupportActionBar().getTitle().toString());

        // A world city found by the search: two images, DMI's sun times for it, the moon times.
        main.ChooseListener.onFinishChooseDialog(1, main.weatherData);
        // The search choice shows a confirming dialog first; its positive button starts the search
        // activity, and idling the looper lets that start be recorded before pickIn reads it.
        dialogSaying(main.getString(R.string.graph_search_text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickIn(main, GetWorldCityDmi.class, search -> {
            ((EditText) search.findViewById(R.id.city_text)).setText("Oslo");
            search.findViewById(R.id.city_search).performClick();
            // The result list fills asynchronously, so the first row is clicked only once the
            // adapter has at least one entry.
            AppHost.idleUntil("the places found", () -> search.getListAdapter().getCount() > 0, 30000);
            shadowOf(search.getListView()).performItemClick(0);
        });
        waitForImages(main, 2);
        assertSunAndMoon(main, "Oslo");

        // A postal code: three images for Aarhus's own forecast.
        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        // The bitmaps are kept so the zoomed image can be checked against them by identity.
        Bitmap[] images = waitForImages(main, 3);
        assertSunAndMoon(main, "Aarhus C");

        // A double tap on the second image opens it zoomed; a double tap there closes the zoom.
        ViewFlipper flipper = main.findViewById(R.id.flipper1);
        ByvejrZoom zoom = main.findViewById(R.id.byvejrzoommain);
        // Taps at the first bitmap's height plus 10 px fall just below the first image. The
        // asserts that follow check that this opened the second one, with image2 holding
        // images[1].
        doubleTap(main.findViewById(R.id.byvejr_zoom), images[0].getHeight() + 10);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(main.getString(R.string.three_days), ((TextView) main.findViewById(R.id.vejrtext)).getText().toString());
        assertSame(images[1], ((BitmapDrawable) zoom.image2.getDrawable()).getBitmap());

        // Drags on the zoomed image, as the window hands them on, flip the images: up twice to the
        // last one, then down one back (not a pull-to-refresh).
        TextView shown = main.findViewById(R.id.vejrtext);
        // A negative dy moves the finger upward; dispatching through the window lets parent views
        // such as the swipe-refresh layout see the gesture first.
        drag(main, zoom, -150);
        drag(main, zoom, -150);
        assertEquals(main.getString(R.string.ten_days), shown.getText().toString());
        drag(main, zoom, 150);
        assertEquals(main.getString(R.string.three_days), shown.getText().toString());
        // The upward and downward drags must have reached the zoom view and not started a refresh.
        assertFalse(main.weatherData.getWeatherTabFragment().getmSwipeRefreshLayout().isRefreshing());
        // A double tap near the top of the zoom view flips back to child 0.
        doubleTap(zoom, 10);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void tableTabsShowTheDmiAndYrForecastOfTheChosenPlace() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);

        // A water-level station has no tables; both hour tables say so.
        main.ChooseListener.onFinishChooseDialog(-3, main.weatherData);
        pickIn(main, GetCity.class, list -> clickRow(list, "90003 Esbjerg"));
        waitForImages(main, 3);
        // texts brackets each visible text, so a tab that shows only the water-level message
        // yields exactly this one bracketed string.
        String noTable = "[" + main.getString(R.string.watererror) + "]";
        // Per tabView, tab 2 is the hour-table fragment and tab 3 the met.no hour fragment.
        assertEquals(noTable, texts(showTab(main, tabs, 2, view -> texts(view).length() > 0)));
        assertEquals(noTable, texts(showTab(main, tabs, 3, view -> texts(view).length() > 0)));

        // The same checks run for two postal codes in one activity, so the tables must switch from
        // the first place's data to the second's.
        for (String[] place : new String[][]{{"8000", "Aarhus C"}, {"3700", "Rønne"}}) {
            tabs.getTabAt(0).select();
            AppHost.pickPostalCode(main, place[0], place[1]);
            waitForImages(main, 3);
            // DMI's raw JSON held by WeatherData is the reference the expected table rows are
            // built from.
            JSONObject dmi = new JSONObject(main.weatherData.getNewDmiData());
            assertEquals(place[1], dmi.getString("city"));

            // Five days from each source, day after day, under the place's name.
            View fiveDays = showTab(main, tabs, 1, view -> texts(view).startsWith("[" + place[1] + "]")
                    && ((ViewGroup) view.findViewById(R.id.layoutdaydmi)).getChildCount() == 5
                    && ((ViewGroup) view.findViewById(R.id.layoutdayyr)).getChildCount() == 5);
            assertFiveDaysInARow(fiveDays.findViewById(R.id.layoutdayyr));
            assertFiveDaysInARow(fiveDays.findViewById(R.id.layoutdaydmi));

            // DMI's hours: an hour of the series with its temperature, the day's UV index.
            JSONObject hour = dmi.getJSONArray("timeserie").getJSONObject(3);
            String time = hour.getString("time");
            // Math.round rounds half up, so 4.5 gives "5°" and -0.5 gives "0°", which must match
            // how the table shows the temperature.
            String row = "[" + time.substring(8, 10) + ":" + time.substring(10, 12) + "][" + Math.round(hour.getDouble("temp")) + "°]";
            // The trailing space stops a UV value of 3 from matching a shown "UV: 30".
            String uv = "[UV: " + uvOn(dmi, time.substring(0, 8)) + " ";
            String dmiTable = texts(showTab(main, tabs, 2, view -> texts(view).startsWith("[" + place[1] + "]")));
            assertTrue(dmiTable, dmiTable.contains(row) && dmiTable.contains(uv));

            // met.no's hours: the place's name, then the days' hour rows.
            String yrTable = texts(showTab(main, tabs, 3, view -> texts(view).startsWith("[" + place[1] + "]")));
            // The pattern matches an hour row such as "[14:00][-3°]"; any one such row is enough.
            assertTrue(yrTable, Pattern.compile("\\[\\d\\d:00]\\[-?\\d+°]").matcher(yrTable).find());
        }
    }

    @Test
    public void mainTabSaysSoWhenDmisImageServerStaysSilentAlsoOnTheRetry() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        TextView warning = main.findViewById(R.id.fcoowarning);
        ProxySelector direct = ProxySelector.getDefault();
        // A loopback server socket on a free port that never calls accept: connections wait in its
        // backlog and get no reply, so the requests sent to it hang until their timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Only requests to DMI's image server host go through the silent socket as an HTTP
            // proxy; all others go direct.
            ProxySelector.setDefault(through(silent.getLocalSocketAddress(), uri -> "servlet.dmi.dk".equals(uri.getHost())));
            AppHost.pickPostalCode(main, "8000", "Aarhus C");
            // The long wait leaves room for both the first request and its retry to time out.
            AppHost.idleUntil("the warning", () -> warning.getVisibility() == View.VISIBLE, 60000);
        } finally {
            // The ProxySelector is global to the JVM, so it must be reset even if the wait fails.
            ProxySelector.setDefault(direct);
        }
        assertEquals(main.getString(R.string.warning_dmi_down), warning.getText().toString());
        assertEquals(main.getString(R.string.dmi_toat_not_working), ShadowToast.getTextOfLatestToast());
        // After the failure the pager has moved to the DMI_YR page.
        assertEquals(DMIbyvejrActivity.DMI_YR, main.pager.getCurrentItem());
    }

    @Test
    public void anImageThatFailsLastIsAskedForAgainAtOnceAndTheSetStaysWhole() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        // The reference of the old array is kept so that a newly stored array can be recognised.
        Bitmap[] before = main.weatherData.getmBitmapByVejr();
        ProxySelector direct = ProxySelector.getDefault();
        try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Aarhus's last image: its first connection is closed once the other two are in.
            new Thread(() -> {
                try {
                    while (true) try (Socket socket = closing.accept()) {
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                    // closed with the test
                }
            }).start();
            // getAndSet(false) is true only once, so only the first request for that URL is routed
            // to the closing socket and the request made again goes direct.
            AtomicBoolean first = new AtomicBoolean(true);
            ProxySelector.setDefault(through(closing.getLocalSocketAddress(),
                    uri -> uri.toString().contains("by=8000&tabel=dag10_15") && first.getAndSet(false)));
            AppHost.pickPostalCode(main, "8000", "Aarhus C");
            AppHost.idleUntil("Aarhus's images", () -> main.weatherData.getmBitmapByVejr() != before, 60000);
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The set is whole: all three images are present after the repeated request, and no
        // warning is shown.
        assertEquals(3, main.weatherData.getmBitmapByVejr().length);
        assertEquals(View.GONE, main.findViewById(R.id.fcoowarning).getVisibility());
    }

    @Test
    public void yrsForecastFollowsTheOwnPositionWhileDmiAndTheTimeZoneLookupAreDown() throws Exception {
        // The device position is set before startup, so the first lookup of the own position gets
        // Aarhus.
        AppHost.standAt(56.16, 10.19); // Aarhus
        // Storing the own-position choice through a fresh WeatherData makes startup follow the
        // device position instead of a chosen city.
        new WeatherData().setCityLocation(RuntimeEnvironment.getApplication(), true); // chosen on an earlier run
        ProxySelector direct = ProxySelector.getDefault();
        SocketAddress nowhere;
        // The socket is closed straight away, so its address has no listener and connections
        // routed there fail at once.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            nowhere = closed.getLocalSocketAddress();
        }
        ProxySelector.setDefault(through(nowhere, uri -> uri.getHost().equals("dmi.dk") || uri.getHost().equals("secure.geonames.org")));
        try {
            DMIbyvejrActivity main = AppHost.startMain();
            TabLayout tabs = main.findViewById(R.id.tabs);
            Pattern hours = Pattern.compile("\\[\\d\\d:00]\\[-?\\d+°]");
            // The first met.no hour rows are kept so that the next step can tell when they are
            // replaced.
            String aarhus = texts(showTab(main, tabs, 3, view -> hours.matcher(texts(view)).find()));

            // In Odense the own position is asked for again: met.no's hours for Odense follow.
            AppHost.standAt(55.40, 10.39);
            main.ChooseListener.onFinishChooseDialog(0, main.weatherData);
            // Only the wait gates this step: it passes once tab 3 shows hour rows that differ from
            // Aarhus's.
            showTab(main, tabs, 3, view -> !texts(view).equals(aarhus) && hours.matcher(texts(view)).find());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void aPanUndoneByPinchingBackOpensTheTopImageOnDoubleTap() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        AppHost.pickPostalCode(main, "8000", "Aarhus C");
        Bitmap[] images = waitForImages(main, 3);
        View image = main.findViewById(R.id.byvejr_zoom);

        // Down past the first image, then zoomed in and pinched back to the fitted size, which
        // shows the top again: a double tap there opens the first image.
        for (int drag = 0; drag < 3; drag++) {
            // Besides the 300 ms of looper time inside drag, Thread.sleep lets wall-clock time
            // pass between the drags.
            drag(main, image, -150);
            Thread.sleep(300);
        }
        // The span grows 200→300 in 20 px steps, comes back to 200 the same way, and ends with a 9
        // px step to 191.
        pinch(image, 200, 300, 191);
        Thread.sleep(300);
        // A double tap 10 px from the top should hit the first image once the view shows the top
        // again.
        doubleTap(image, 10);
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.flipper1)).getDisplayedChild());
        assertEquals(main.getString(R.string.two_days), ((TextView) main.findViewById(R.id.vejrtext)).getText().toString());
    }

    // --- helpers: what a user and the host do ---

    /** The host's network: the requests the rule picks go through that address, the others direct. */
    private static ProxySelector through(SocketAddress address, Predicate<URI> rule) {
        // Selected requests get an HTTP proxy at the given address; connectFailed is empty, so
        // failed connections are not reported anywhere else.
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(rule.test(uri) ? new Proxy(Proxy.Type.HTTP, address) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    /**
     * The user acts in the activity the main screen started for a result; the system pauses the
     * main screen meanwhile, hands the result back and resumes it (Activity's own lifecycle steps,
     * as Robolectric's ActivityController takes them).
     */
    private static <T extends Activity> void pickIn(DMIbyvejrActivity main, Class<T> started, Consumer<T> user) throws Exception {
        // The request recorded by the main screen's shadow supplies both the intent for the picker
        // and the one that receiveResult matches.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The hidden lifecycle methods are found by reflection with their exact parameter types;
        // getDeclaredMethod throws NoSuchMethodException if Activity has no such method.
        Method pause = Activity.class.getDeclaredMethod("performPause");
        Method resume = Activity.class.getDeclaredMethod("performResume", boolean.class, String.class);
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(main);
        // setup runs the picker through create, start and resume with the main screen's own
        // intent.
        T picker = Robolectric.buildActivity(started, request.intent).setup().get();
        user.accept(picker);
        // The pick is done when the picker has called finish, which happens after it sets its
        // result.
        AppHost.idleUntil("the pick", picker::isFinishing, 30000);
        // The result reaches onActivityResult before the resume, in the order the system uses.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        resume.invoke(main, false, "pick");
    }

    private static AlertDialog dialogSaying(String message) {
        // Only showing AlertDialogs are searched, and the first one with an exactly equal message
        // is returned.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString()))
                return (AlertDialog) dialog;
        throw new AssertionError("no dialog says: " + message);
    }

    private static void clickRow(ListActivity list, String row) {
        // Every row with equal text is clicked; when no row matches nothing happens, and the later
        // wait for the pick fails instead.
        for (int i = 0; i < list.getListAdapter().getCount(); i++)
            if (list.getListAdapter().getItem(i).toString().equals(row))
                shadowOf(list.getListView()).performItemClick(i);
    }

    /** Waits for a new set of forecast images with the given count. */
    private static Bitmap[] waitForImages(DMIbyvejrActivity main, int count) {
        Bitmap[] before = main.weatherData.getmBitmapByVejr();
        // The check is by reference, so a reload counts only when a new array is stored, and it
        // must also have the given length.
        AppHost.idleUntil(count + " forecast images", () -> main.weatherData.getmBitmapByVejr() != before
                && main.weatherData.getmBitmapByVejr().length == count, 60000);
        return main.weatherData.getmBitmapByVejr();
    }

    /** DMI's sunrise and sunset for the shown place ("0847" shown as 08:47), then moonrise and moonset. */
    private static void assertSunAndMoon(DMIbyvejrActivity main, String city) throws Exception {
        // The wait matches the city as a JSON substring, so the data must belong to this place
        // before the strings are built from it.
        AppHost.idleUntil("DMI's forecast for " + city, () -> main.weatherData.getNewDmiData().contains("\"city\":\"" + city + "\""), 30000);
        JSONObject dmi = new JSONObject(main.weatherData.getNewDmiData());
        String sunrise = dmi.getString("sunrise"), sunset = dmi.getString("sunset");
        String sun = main.getString(R.string.sunrise) + " " + sunrise.substring(0, 2) + ":" + sunrise.substring(2) + " "
                + main.getString(R.string.sunset) + " " + sunset.substring(0, 2) + ":" + sunset.substring(2);
        // The moon times are not taken from DMI's data; only their place and hh:mm form are
        // checked.
        String moon = main.getString(R.string.moonrise) + " \\d\\d:\\d\\d " + main.getString(R.string.moonset) + " \\d\\d:\\d\\d";
        TextView view = main.findViewById(R.id.sunset);
        // startsWith leaves room for the moon times that follow the sun times on the same line.
        AppHost.idleUntil("the sun times of " + city, () -> view.getText().toString().startsWith(sun), 30000);
        assertTrue(view.getText().toString(), Pattern.compile(moon).matcher(view.getText()).find());
    }

    /** A vertical drag by dy from the middle of the view, dispatched through the window; a pause then. */
    private static void drag(Activity activity, View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The drag is centred on the view's middle: for dy = -150 it starts 75 px below the centre
        // and ends 75 px above it.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f - dy / 2f;
        View window = activity.getWindow().getDecorView();
        // Five moves 10 ms apart and the up event at 60 ms give the gesture a steady speed.
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++)
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x, y + dy * step / 5f, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        // idleFor advances the looper clock by 300 ms and runs what is due, such as delayed flings
        // or animations.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** Two fingers on the view's middle line, spread from one span to another and back to a third, in steps of 20 px. */
    private static void pinch(View view, int from, int to, int back) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f, x = view.getWidth() / 2f;
        // The first finger goes down where twoFingers places finger 0, half the span left of the
        // middle.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - from / 2f, y, 0));
        // Pointer index 1 is encoded into the action, so the second finger is the one going down.
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
        int span = from;
        for (int target : new int[]{to, back})
            while (span != target) {
                // Each step moves at most 20 px toward the target: from 280 toward 191 the steps
                // go 260, 240 and so on to 200, then to 191.
                span += Integer.signum(target - span) * Math.min(20, Math.abs(target - span));
                view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, x, y, span));
            }
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, span));
        // The first finger lifts at its last position, half the final span left of the middle.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x - span / 2f, y, 0));
    }

    private static MotionEvent twoFingers(long now, int action, float x, float y, int span) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Finger 0 sits half the span left of x and finger 1 half the span right of it, so
            // their distance is exactly the span.
            at[i].x = x + (i == 0 ? -span : span) / 2f;
            at[i].y = y;
            at[i].pressure = at[i].size = 1;
        }
        // All events share one timestamp; both precisions are 1, and meta state, button state,
        // device, edge flags and flags are 0.
        return MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void doubleTap(View view, float y) {
        // Both taps land at x = 10 with no time between down and up; only the clock time between
        // the two loop passes separates them.
        for (int tap = 0; tap < 2; tap++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        }
    }

    /** Selects a tab as a user taps it and waits until its view shows what is expected. */
    private static View showTab(DMIbyvejrActivity main, TabLayout tabs, int tab, Predicate<View> shown) {
        tabs.getTabAt(tab).select();
        // The tab counts as shown only when the pager is on it, its fragment has a view, and the
        // predicate holds for that view.
        AppHost.idleUntil("tab " + tab, () -> main.pager.getCurrentItem() == tab && tabView(main, tab) != null && shown.test(tabView(main, tab)), 30000);
        return tabView(main, tab);
    }

    private static View tabView(DMIbyvejrActivity main, int tab) {
        // Tab 1 maps to the met.no day fragment and tab 2 to the hour fragment; every other index,
        // including 3, maps to the met.no hour fragment.
        androidx.fragment.app.Fragment fragment = tab == 1 ? main.weatherData.getYrDayTabFragment()
                : tab == 2 ? main.weatherData.getHourTabFragment() : main.weatherData.getYrTabFragment();
        return fragment == null ? null : fragment.getView();
    }

    private static void assertFiveDaysInARow(ViewGroup days) {
        // The platform's short weekday array has an empty first entry, so subList(1, 8) holds the
        // seven names of the default locale.
        List<String> week = Arrays.asList(new DateFormatSymbols().getShortWeekdays()).subList(1, 8);
        assertEquals(5, days.getChildCount());
        for (int i = 1; i < 5; i++) {
            int before = week.indexOf(((TextView) days.getChildAt(i - 1).findViewById(R.id.day)).getText().toString());
            int day = week.indexOf(((TextView) days.getChildAt(i).findViewById(R.id.day)).getText().toString());
            // The modulo handles the end of the week: index 6 is followed by index 0. A label that
            // is not a short weekday gives -1, which fails unless the next one is index 0.
            assertEquals((before + 1) % 7, day);
        }
    }

    private static String uvOn(JSONObject dmi, String day) throws Exception {
        // Returns the first aggData entry whose time equals the day key; with no match it returns
        // null, and the expected text becomes "UV: null ".
        for (int i = 0; i < dmi.getJSONArray("aggData").length(); i++)
            if (dmi.getJSONArray("aggData").getJSONObject(i).getString("time").equals(day))
                return dmi.getJSONArray("aggData").getJSONObject(i).getString("uvRadiation");
        return null;
    }

    /** The texts a view shows, each in brackets, in order. */
    private static String texts(View view) {
        // The walk is depth-first; newlines become '|', and invisible TextViews are left out,
        // though the children of an invisible group are still visited.
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            all.append('[').append(((TextView) view).getText().toString().replace('\n', '|')).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

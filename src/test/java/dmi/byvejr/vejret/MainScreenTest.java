/*
 * Drives the main weather activity under Robolectric through its user flows and checks what it
 * shows, stores and starts. Each test starts the activity with AppHost.startMain and then drains
 * the main looper with idle or settle, because dialogs, page changes and drawer actions are posted
 * rather than run at once. Dialogs are read from Robolectric's global list of shown dialogs.
 * shownSince takes a count captured before a start, so only that start's dialogs are compared, and
 * titlesOf turns them into comparable titles. Drawer taps go through pick and dialog buttons
 * through click, and both idle afterwards so the next assertion sees the effect.
 */
package dmi.byvejr.vejret;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.raltatia.sdk.domain.RaltatiaSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.mobileservices.Ads;
import dmi.byvejr.vejret.settings.AlertSettingsActicity;
import dmi.byvejr.vejret.settings.SettingsActicity;
import stubs.ads.AdBanner;
import stubs.billing.BillingClient;
import stubs.research.ResearchService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's own flows: its tabs and drawer, the first-run questions, ads and the ad-free
 * purchase, the drawer entries and the radar tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithSixTabsAndTheDrawer() {
        // Starting the activity posts its setup work, and idle drains the main looper so that work
        // has run before any view is read.
        DMIbyvejrActivity main = AppHost.startMain();
        idle();

        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // The titles are read by tab index, so the expected list pins the order of the tabs and
        // not just which titles exist.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Byvejr", "5 døgn", "DMI timer", "YR timer", "Graf", "Radar"), titles);

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Only the first entry, the help entry and the last entry of the drawer are checked, so
        // entries can be added between them without breaking this test.
        assertEquals("Varsler", drawer.getItem(0).getTitle().toString());
        assertEquals("Hjælp", drawer.findItem(R.id.help_menu).getTitle().toString());
        assertEquals("Målinger af mobilnettet", drawer.getItem(drawer.size() - 1).getTitle().toString());
    }

    @Test
    public void firstRunAsksInOrderAndRecordsTheAnswers() {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        // Counting from index 0 takes every dialog this fresh app has shown. shownSince drops the
        // city chooser, which appears alongside these questions because no city is chosen yet.
        List<Dialog> asked = shownSince(0);
        // The six questions come in this fixed order. The last one is the change log, and its
        // first-run text is recognised by its welcome line.
        assertEquals(List.of("Notifikationer", "Målinger af mobilnettet", "Hjælp DMI med lufttryksmålinger",
                "Varsler for din position", "Daglig vejrudsigt", "Nyt i appen"), titlesOf(asked));
        assertTrue(changeLogText(asked.get(5)).contains("Velkommen"));

        // Answers are clicked by position in the list above, so reordering the questions in the
        // app means updating both the expected titles and these indexes.
        click(asked.get(0), DialogInterface.BUTTON_NEGATIVE);   // notifications: turn off
        click(asked.get(1), DialogInterface.BUTTON_POSITIVE);   // network measurements: allow
        click(asked.get(2), DialogInterface.BUTTON_NEGATIVE);   // research: no thanks
        click(asked.get(3), DialogInterface.BUTTON_NEGATIVE);   // warnings for my position: cancel
        click(asked.get(4), DialogInterface.BUTTON_POSITIVE);   // daily forecast: yes
        click(asked.get(5), DialogInterface.BUTTON_POSITIVE);   // change log: close

        // Each assertion pairs with one answer. Declining notifications turns warnings off, and
        // allowing network measurements sets both the stored flag and the SDK's collection.
        // Declining research still marks that question as shown, and a yes to the daily forecast
        // stores the choice and schedules an alarm.
        assertFalse(WeatherData.isWarningEnabled(main));
        assertTrue(main.weatherData.getAllowTutela());
        assertTrue(RaltatiaSdk.isDataCollectionEnabled(main));
        assertTrue(main.weatherData.getResearchDMIShown());
        assertFalse(main.weatherData.getAllowDMI());
        assertTrue(main.weatherData.isLocationAlertAsked());
        assertTrue(main.weatherData.getDailyForecastEnabled());
        assertNotNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The next start asks only about cookies; accepting ends the first run.
        int before = ShadowDialog.getShownDialogs().size();
        // This start runs on the same application, so the preferences written above are kept,
        // which is why only the cookie question remains.
        AppHost.startMain();
        idle();
        List<Dialog> next = shownSince(before);
        assertEquals(List.of("Cookies og samtykke"), titlesOf(next));
        click(next.get(0), DialogInterface.BUTTON_POSITIVE);
        // The first-run flag lives in the localPreferences file, not in the default preferences.
        // Reading it with a default of true makes a missing key fail the check.
        assertFalse(localPrefs().getBoolean("isFirstRun", true));

        before = ShadowDialog.getShownDialogs().size();
        AppHost.startMain();
        idle();
        // A third start, with the flag cleared, must show no dialog at all apart from the city
        // chooser.
        assertEquals(List.of(), titlesOf(shownSince(before)));
    }

    @Test
    public void cookieDialogReturnsUntilAccepted() {
        // Pre-answers the first-run questions so that the cookie dialog is the only one left to
        // observe.
        answeredFirstRun();
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        List<Dialog> asked = shownSince(0);
        assertEquals(List.of("Cookies og samtykke"), titlesOf(asked));
        // The dialog's message is exactly the text Ads.getCookieString returns, so the two stay in
        // step.
        assertEquals(Ads.getCookieString(), shadowOf((AlertDialog) asked.get(0)).getMessage().toString());

        // Neither the more-info button nor the ad-free button counts as acceptance, which the
        // restarts below prove by asking again.
        click(asked.get(0), DialogInterface.BUTTON_NEUTRAL);   // more info: the privacy policy
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals("https://developer.example/privatlivspolitik", page.getDataString());
        // EXTRA_SESSION is the extra a Custom Tabs intent carries, so its presence tells a Custom
        // Tab apart from a plain view intent.
        assertTrue(page.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        int before = ShadowDialog.getShownDialogs().size();
        AppHost.startMain();
        idle();
        asked = shownSince(before);
        assertEquals(List.of("Cookies og samtykke"), titlesOf(asked));
        click(asked.get(0), DialogInterface.BUTTON_NEGATIVE);  // ad-free: the price dialog
        // The negative button does more than close the dialog: it opens the ad-free price dialog,
        // found here as the latest alert dialog.
        assertEquals("Reklamefri app", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        before = ShadowDialog.getShownDialogs().size();
        AppHost.startMain();
        idle();
        assertEquals(List.of("Cookies og samtykke"), titlesOf(shownSince(before)));
    }

    @Test
    public void bannerStaysWhileUnpaidAndGoesOnceTheStoreReportsThePurchase() {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        ViewGroup bottom = main.findViewById(R.id.linear_layout_parent);
        // bannerIn returns the first AdBanner child or null, so the assertSame below also shows
        // that no replacement banner was added.
        AdBanner banner = bannerIn(bottom);
        assertTrue(banner.isLoaded());

        pick(main, drawerItem(main, R.id.adfree));
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        // The ad-free entry opens a price dialog whose message gives the price with a decimal
        // comma.
        assertTrue(shadowOf(price).getMessage().toString().contains("15,00"));
        click(price, DialogInterface.BUTTON_POSITIVE);
        // With no purchase recorded in the billing stub, buying ends in the failure toast and
        // leaves both the banner and the stored ad-free flag unchanged.
        assertEquals("Købet blev ikke gennemført.", ShadowToast.getTextOfLatestToast());
        assertSame(banner, bannerIn(bottom));
        assertFalse(main.weatherData.getAdfree());

        // Marking the product as purchased in the billing stub is what lets the next attempt
        // succeed, and the banner is then removed from the bottom layout at once.
        BillingClient.setPurchased(main, DMIbyvejrActivity.AD_FREE_PURCHASE, true);
        pick(main, drawerItem(main, R.id.adfree));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tak for købet. Appen er nu reklamefri.", ShadowToast.getTextOfLatestToast());
        assertNull(bannerIn(bottom));

        // A new start must also leave the banner out, so the ad-free state outlives the activity
        // that made the purchase.
        DMIbyvejrActivity again = AppHost.startMain();
        idle();
        assertNull(bannerIn(again.findViewById(R.id.linear_layout_parent)));
    }

    @Test
    public void aStoredAdFreeThatTheStoreDoesNotConfirmStillShowsTheBanner() {
        // Writes the ad-free flag straight into the default preferences, as if it had been stored
        // earlier, while the billing stub knows of no purchase.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ad_free", true).commit();
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        // The start drops the stored flag because the store does not confirm it, and the banner
        // loads as it does for any unpaid user.
        assertFalse(main.weatherData.getAdfree());
        assertTrue(bannerIn(main.findViewById(R.id.linear_layout_parent)).isLoaded());
    }

    @Test
    public void drawerEntriesDoWhatTheySay() {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        // The shadow keeps a queue of started intents, and each getNextStartedActivity call takes
        // the oldest one. Every pick below that starts something must therefore be followed by
        // exactly one read.
        ShadowActivity screen = shadowOf(main);

        // The first page opened asks once before it opens in the browser.
        pick(main, drawerItem(main, R.id.notices));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bemærk", String.valueOf(shadowOf(notice).getTitle()));
        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://dmi.dk/varsler/", screen.getNextStartedActivity().getDataString());

        // Builds today's date in the Copenhagen zone in the path pattern the dryness map URL uses,
        // so the expected URL matches on any day.
        String day = LocalDate.now(ZoneId.of("Europe/Copenhagen")).format(DateTimeFormatter.ofPattern("yyyy/MM/yyyyMMdd"));
        // Each row holds a drawer item id, the URL that entry must open, and whether it opens in a
        // Custom Tab (true) or as a plain view intent for another app (false).
        Object[][] pages = {
                {R.id.landforecast, "https://dmi.dk/danmark/", true},
                {R.id.last24hours, "https://www.dmi.dk/malinger-seneste-24-timer/", true},
                {R.id.water_temp, "http://servlet.dmi.dk/vandstand/servlet/ImageServlet?type=Vandtemperatur&pres=Oversigt", true},
                {R.id.sea_prognose, "https://dmi.dk/lokation/show/DK/6/Bælthavet_og_Sundet/", true},
                {R.id.tidevand, "https://www.dmi.dk/hav-og-is/temaforside-tidevand/tidevandstabeller-for-danmark/?L=0", true},
                {R.id.pollen, "https://www.astma-allergi.dk/dagenspollental", true},
                {R.id.dryindex, "https://www.dmi.dk/fileadmin/tkdata/KlGridDK/grid_maps/day/212/interpolated_1/" + day + ".png", true},
                {R.id.weatherarchive, "https://www.dmi.dk/vejrarkiv/", true},
                {R.id.privacypolicy, "https://developer.example/privatlivspolitik", true},
                {R.id.facebook_link, "https://www.facebook.com/ExamplePage", false},
                {R.id.rate_menu, "market://details?id=dmi.byvejr.vejret", false},
        };
        for (Object[] entry : pages) {
            pick(main, drawerItem(main, (Integer) entry[0]));
            Intent page = screen.getNextStartedActivity();
            assertEquals(entry[1], page.getDataString());
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // The message names the URL, so a failure says which entry opened the wrong way.
            assertEquals(entry[1] + " in a Custom Tab", entry[2], page.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
        pick(main, drawerItem(main, R.id.weather_maps_wetterzentrale));
        // Only the start of this map URL is checked.
        assertTrue(screen.getNextStartedActivity().getDataString().startsWith("https://www.meteoblue.com/en/weather/webmap/"));

        pick(main, drawerItem(main, R.id.send_mail));
        // The started intent carries the mail intent in its EXTRA_INTENT extra, as a chooser does,
        // so the real request is unwrapped before it is checked.
        Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart leaves only the address after the scheme of the mail URI.
        assertEquals("info@developer.example", mail.getData().getSchemeSpecificPart());
        assertEquals("DMI byvejr til Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        pick(main, drawerItem(main, R.id.share_menu));
        Intent share = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Prøv DMI byvejr: https://market.android.com/details?id=dmi.byvejr.vejret", share.getStringExtra(Intent.EXTRA_TEXT));

        pick(main, drawerItem(main, R.id.alertsettings));
        assertEquals(AlertSettingsActicity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        pick(main, drawerItem(main, R.id.settings));
        assertEquals(SettingsActicity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        pick(main, drawerItem(main, R.id.help_menu));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hjælp", String.valueOf(shadowOf(help).getTitle()));
        // The help dialog is recognised by its title and by the opening word of its text.
        assertTrue(shadowOf(help).getMessage().toString().startsWith("Widgets:"));

        pick(main, drawerItem(main, R.id.moreapps));
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nyt i appen", String.valueOf(shadowOf(news).getTitle()));
        // Opened from the drawer, the change log leaves out the welcome text a first run shows and
        // lists the news instead.
        assertFalse(changeLogText(news).contains("Velkommen"));
        assertTrue(changeLogText(news).contains("Varsler om middelvind og UV-indeks."));

        pick(main, drawerItem(main, R.id.cookie_title));
        assertEquals(Ads.getCookieString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // These two entries are looked up by title, so renaming them in the menu makes drawerItem
        // fail with an AssertionError.
        pick(main, drawerItem(main, "Hjælp DMI med lufttryksmålinger"));
        assertEquals("Hjælp DMI med lufttryksmålinger", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        pick(main, drawerItem(main, "Målinger af mobilnettet"));
        assertEquals("Målinger af mobilnettet", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Weather maps and lightning open the radar tab in their mode.
        pick(main, drawerItem(main, R.id.weather_maps));
        // settle lets two seconds of looper time pass, so the pager's page change and the setup of
        // the page finish before the current tab is read.
        settle();
        assertEquals(DMIbyvejrActivity.RADAR, main.pager.getCurrentItem());
        assertEquals("Vælg radar, vind eller lyn med knapperne øverst.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.dmi.dk/#radar", radarUrl(main));
        // Moving away first lets the second pick prove that the lightning entry switches the pager
        // back to the radar tab.
        main.pager.setCurrentItem(DMIbyvejrActivity.DMI_OLD);
        settle();
        pick(main, drawerItem(main, R.id.lightning));
        settle();
        assertEquals(DMIbyvejrActivity.RADAR, main.pager.getCurrentItem());
        assertTrue(radarUrl(main).startsWith("https://www.lightningmaps.org/?lang=en#y="));
    }

    @Test
    public void radarButtonsLoadTheirMaps() {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        main.pager.setCurrentItem(DMIbyvejrActivity.RADAR);
        settle();
        // With no choice stored, the radar tab first loads the wind map.
        assertTrue(radarUrl(main).startsWith("https://embed.windy.com/embed2.html?lat="));

        main.findViewById(R.id.dmibutton).performClick();
        assertEquals("https://www.dmi.dk/#radar", radarUrl(main));
        // Each button stores its own index as the radar choice (0 for this button, 2 for
        // lightning, 1 for the wind map) and is the only button marked as selected.
        assertEquals(0, main.weatherData.getRadarSelected());
        assertTrue(main.findViewById(R.id.dmibutton).isSelected());

        main.findViewById(R.id.lightingbutton).performClick();
        assertTrue(radarUrl(main).startsWith("https://www.lightningmaps.org/?lang=en#y="));
        assertEquals(2, main.weatherData.getRadarSelected());
        assertFalse(main.findViewById(R.id.dmibutton).isSelected());

        main.findViewById(R.id.windybutton).performClick();
        assertTrue(radarUrl(main).startsWith("https://embed.windy.com/embed2.html?lat="));
        assertEquals(1, main.weatherData.getRadarSelected());
    }

    @Test
    public void radarMapTakesSwipesThatStartAwayFromTheEdges() {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        main.pager.setCurrentItem(DMIbyvejrActivity.RADAR);
        settle();
        WebView map = main.findViewById(R.id.rainviewerwebview);
        // The display width decides where the edges are. The down events below land at half the
        // width and at one tenth of it.
        int width = main.getWindowManager().getDefaultDisplay().getWidth();

        // A touch going down at mid-width turns off pager swiping so the map gets the gesture, and
        // lifting the finger turns swiping back on.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2f, 10, 0));
        assertFalse(main.pager.isUserInputEnabled());
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2f, 10, 0));
        assertTrue(main.pager.isUserInputEnabled());
        // A touch going down at 10% of the width counts as near the edge, so the pager keeps
        // taking swipes.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.1f, 10, 0));
        assertTrue(main.pager.isUserInputEnabled());
    }

    @Test
    public void consentsChangedFromTheDrawerStartAndStopWhatTheyAllow() {
        // ResearchService is cleared through a static call so that the count of received readings
        // below starts from zero.
        ResearchService.clear();
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // A pressure sensor is added to the shadow sensor manager so that the app has one to
        // register with.
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);

        // Joining the research asks for the position (request 98); the barometer runs once granted.
        pick(main, drawerItem(main, "Hjælp DMI med lufttryksmålinger"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Agreeing does not start the sensor yet; it first asks for the position permission.
        assertFalse(shadowOf(sensors).hasListener(main, barometer));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(98, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The shadow does not call back by itself, so the grant is delivered by hand. The new int
        // array is all zeros, and zero is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(98, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(shadowOf(sensors).hasListener(main, barometer));
        // One reading sent to the listener must reach the research service exactly once, carrying
        // the same pressure within 0.001.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{1013.5f}).build());
        assertEquals(1, ResearchService.getReceived().size());
        assertEquals(1013.5f, ResearchService.getReceived().get(0).pressure, 0.001f);

        pick(main, drawerItem(main, "Hjælp DMI med lufttryksmålinger"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining from the drawer later unregisters the barometer listener.
        assertFalse(shadowOf(sensors).hasListener(main, barometer));

        pick(main, drawerItem(main, "Målinger af mobilnettet"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(RaltatiaSdk.isDataCollectionEnabled(main));
        pick(main, drawerItem(main, "Målinger af mobilnettet"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining network measurements switches off both the SDK's collection and the stored
        // allow flag.
        assertFalse(RaltatiaSdk.isDataCollectionEnabled(main));
        assertFalse(main.weatherData.getAllowTutela());
    }

    @Test
    public void afterAnUpdateOnlyTheNewsAreShown() {
        answeredFirstRun();
        // DmiByvejrFile holds the version last seen. Any value other than VERSION_NUMBER + 1 makes
        // the start treat itself as an update and show the news.
        SharedPreferences versions = RuntimeEnvironment.getApplication().getSharedPreferences("DmiByvejrFile", Context.MODE_PRIVATE);
        versions.edit().putInt("version", 46).commit();
        // Clearing the first-run flag keeps the cookie question away, so the news dialog is the
        // only dialog shown.
        localPrefs().edit().putBoolean("isFirstRun", false).commit();
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        List<Dialog> asked = shownSince(0);
        assertEquals(List.of("Nyt i appen"), titlesOf(asked));
        assertFalse(changeLogText(asked.get(0)).contains("Velkommen"));
        // After the news is shown the stored version becomes VERSION_NUMBER + 1, so the next start
        // stays quiet.
        assertEquals(DMIbyvejrActivity.VERSION_NUMBER + 1, versions.getInt("version", 0));

        click(asked.get(0), DialogInterface.BUTTON_NEUTRAL);    // send a suggestion
        // The suggestion mail arrives wrapped in the EXTRA_INTENT extra, like the drawer's mail
        // entry.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@developer.example", mail.getData().getSchemeSpecificPart());
        click(asked.get(0), DialogInterface.BUTTON_NEGATIVE);   // positive feedback: the store page
        assertEquals("market://details?id=dmi.byvejr.vejret", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void resettingCookieConsentAsksAgainAndReloadsTheBanner() {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        AdBanner banner = bannerIn(main.findViewById(R.id.linear_layout_parent));
        // Before any consent is given, the banner is loaded without personalised ads.
        assertFalse(banner.isPersonalized());

        pick(main, drawerItem(main, R.id.cookie_title));
        AlertDialog cookies = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(cookies).getMessage().toString().contains("Du har ikke givet samtykke"));
        // A reset asks the consent question again. Allowing it switches the same banner object to
        // personalised ads and records the consent in the cookie text.
        click(cookies, DialogInterface.BUTTON_POSITIVE);        // reset
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Må annonceudbyderen bruge cookies til at vise annoncer, der er tilpasset dig?", shadowOf(question).getMessage().toString());
        click(question, DialogInterface.BUTTON_POSITIVE);       // allow
        assertTrue(banner.isPersonalized());
        assertTrue(Ads.getCookieString().contains("Du gav samtykke til personlige annoncer den"));

        pick(main, drawerItem(main, R.id.cookie_title));
        // A reset withdraws personalisation at once, before any answer is given, and declining
        // keeps it off.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(banner.isPersonalized());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);   // decline
        assertFalse(banner.isPersonalized());
        assertTrue(Ads.getCookieString().contains("Du fravalgte personlige annoncer den"));
    }

    @Test
    public void theGraphPageTakesSixTimesTheTouchSlop() throws Exception {
        DMIbyvejrActivity main = AppHost.startMain();
        idle();
        // ViewPager2 holds its pages in a RecyclerView at child 0. The private mTouchSlop field of
        // that RecyclerView is read by reflection to get the drag distance the pager currently
        // uses.
        RecyclerView pages = (RecyclerView) main.pager.getChildAt(0);
        Field touchSlop = RecyclerView.class.getDeclaredField("mTouchSlop");
        touchSlop.setAccessible(true);
        int base = touchSlop.getInt(pages);

        main.pager.setCurrentItem(DMIbyvejrActivity.DMI_YR);
        settle();
        // On the graph page the slop is six times the base value, so a horizontal drag on the
        // graph must travel further before the pager takes it. Leaving the page restores the base
        // value.
        assertEquals(6 * base, touchSlop.getInt(pages));
        main.pager.setCurrentItem(DMIbyvejrActivity.YR_TABLE);
        settle();
        assertEquals(base, touchSlop.getInt(pages));
    }

    // ---- helpers ----

    /** Let the pager's page change and the pages it brings finish. */
    private static void settle() {
        // Letting a fixed two seconds of looper time pass also runs tasks posted with a delay,
        // which idle alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The questions of a first run, answered earlier (notifications allowed). */
    private static void answeredFirstRun() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the notification permission beforehand keeps the notifications question from
        // being asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // These three flags mark the network measurements, research and position-warning questions
        // as already shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("raltaTiaShown", true)
                .putBoolean("researchDMIShown", true).putBoolean("locationAlertShown", true).commit();
        // Storing VERSION_NUMBER + 1 matches what a start writes after showing the news, so the
        // change log is not shown either.
        app.getSharedPreferences("DmiByvejrFile", Context.MODE_PRIVATE).edit()
                .putInt("version", DMIbyvejrActivity.VERSION_NUMBER + 1).commit();
    }

    private static MenuItem drawerItem(DMIbyvejrActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    private static MenuItem drawerItem(DMIbyvejrActivity main, String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        throw new AssertionError("no drawer entry " + title);
    }

    /** A tap on a drawer entry, as the NavigationView hands it on. */
    private static void pick(DMIbyvejrActivity main, MenuItem item) {
        ((MenuBuilder) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()).performItemAction(item, 0);
        // performItemAction with flag 0 runs the item's action through the menu, as the
        // NavigationView does on a tap. idle then runs whatever that action posted.
        idle();
    }

    private static AdBanner bannerIn(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof AdBanner) return (AdBanner) layout.getChildAt(i);
        // null means no banner is present, which the ad-free tests assert.
        return null;
    }

    private static String radarUrl(DMIbyvejrActivity main) {
        WebView web = main.findViewById(R.id.rainviewerwebview);
        // The shadow records the last URL passed to loadUrl on the radar web view.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void idle() {
        // Runs only the tasks that are already due; delayed tasks wait for settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences localPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    }

    /** Dialogs shown from index on, without the city chooser (shown while no city is chosen). */
    private static List<Dialog> shownSince(int index) {
        // The list of shown dialogs keeps growing across starts within one test, so callers pass
        // the size they took before a start.
        List<Dialog> all = ShadowDialog.getShownDialogs();
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : all.subList(index, all.size()))
            if (!"Hvordan vil du vælge byen?".equals(String.valueOf(shadowOf(d).getTitle()))) shown.add(d);
        return shown;
    }

    private static List<String> titlesOf(List<Dialog> dialogs) {
        List<String> titles = new ArrayList<>();
        for (Dialog d : dialogs) titles.add(String.valueOf(shadowOf(d).getTitle()));
        return titles;
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private static String changeLogText(Dialog dialog) {
        // The change log uses a custom view: a ScrollView whose first child is the TextView
        // holding the text. A different layout makes these casts fail.
        ScrollView view = (ScrollView) shadowOf((AlertDialog) dialog).getView();
        return ((TextView) view.getChildAt(0)).getText().toString();
    }
}

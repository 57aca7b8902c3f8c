/*
 * Runs the main screen's city choices end to end. Each test starts the app through AppHost and
 * opens the chooser dialog, the toolbar or the drawer. It then plays the system's part for started
 * activities, permission answers and location fixes, and waits with AppHost.idleUntil for the
 * title, the stored city or the drawer to change. The private helpers do the repeated steps:
 * showChooser and clickChooserItem work on the fragment tagged "dialog", search walks a
 * GetWorldCityDmi search through to its result, answerPermissionRequest dispatches an answer, and
 * drawerCities reads the recent cities. DeviceGeocoder shadows the reverse lookup for one test and
 * records which thread asked it.
 */
package dmi.byvejr.vejret;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dmi.byvejr.vejret.data.FavoriteData;
import dmi.byvejr.vejret.data.WeatherData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the city: search by name, the water-level list, the device's position, the
 * recent cities in the drawer, the star favourite and the temperature-warning city, each from the
 * app's start with the stand-in servers answering.
 */
@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {

    @Test
    public void searchByNameShowsTheCitysWeather() {
        ActivityController<DMIbyvejrActivity> main = AppHost.startMainController();
        DMIbyvejrActivity activity = main.get();
        TextView sunTimes = activity.findViewById(R.id.sunset);

        // First run: the chooser offers the search; its one-time warning leads to the search.
        clickChooserItem(activity, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Item 1 of the normal chooser is the search. Idling lets the warning's positive click
        // start the search activity before search() looks for it.
        idle();
        // search() asserts the request code and returns the result intent, so the checks below can
        // compare the number that was picked.
        Intent oslo = search(main, "Oslo");
        AppHost.idleUntil("Oslo's sun times", () -> sunTimes.getText().length() > 0, 60000);
        assertEquals("Oslo", activity.getSupportActionBar().getTitle());
        // The stored ID must equal the number the search handed back, which ties the shown weather
        // to the place that was picked.
        assertEquals(oslo.getStringExtra("dmi.byvejr.vejret.enteredNumber"), WeatherData.getID(activity));

        // Later searches start from the toolbar.
        String osloSunTimes = sunTimes.getText().toString();
        ((Toolbar) activity.findViewById(R.id.topAppBar)).getMenu().performIdentifierAction(R.id.action_websearch, 0);
        // The toolbar action starts the same search for result that the chooser started.
        idle();
        Intent tokyo = search(main, "Tokyo");
        // The sun times were already filled in for Oslo, so the wait is for them to change rather
        // than to appear.
        AppHost.idleUntil("Tokyo's sun times", () -> !sunTimes.getText().toString().equals(osloSunTimes), 60000);
        assertEquals("Tokyo", activity.getSupportActionBar().getTitle());
        assertEquals(tokyo.getStringExtra("dmi.byvejr.vejret.enteredNumber"), WeatherData.getID(activity));

        // A name nothing answers to: a message, no place, no result.
        ((Toolbar) activity.findViewById(R.id.topAppBar)).getMenu().performIdentifierAction(R.id.action_websearch, 0);
        idle();
        // The search activity is built directly from the started intent instead of through
        // search(), because no place will be picked and no result handed back.
        GetWorldCityDmi none = Robolectric.buildActivity(GetWorldCityDmi.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) none.findViewById(R.id.city_text)).setText("Atlantis");
        // The count is taken before the click, so only a toast shown after it ends the wait.
        int toasts = ShadowToast.shownToastCount();
        none.findViewById(R.id.city_search).performClick();
        AppHost.idleUntil("the message", () -> ShadowToast.shownToastCount() > toasts, 30000);
        assertEquals(none.getString(R.string.city_none_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, none.getListView().getCount());
        // The activity stays open so the user can try another name.
        assertFalse(none.isFinishing());
    }

    @Test
    public void waterLevelStationIsPickedFromTheList() {
        // Water level is turned on before startMain, so the chooser's item 2 is the water-level
        // list instead of cancel.
        WeatherData.setWaterActive(RuntimeEnvironment.getApplication(), true);
        DMIbyvejrActivity activity = AppHost.startMain();

        clickChooserItem(activity, 2);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 15 is the request code the main screen uses for this list.
        assertEquals(15, started.requestCode);
        GetCity list = Robolectric.buildActivity(GetCity.class, started.intent).setup().get();
        ((EditText) list.findViewById(R.id.city_text)).setText("Esb");
        // Typing filters the list. "Esb" leaves exactly one station, shown as its number followed
        // by its name.
        AppHost.idleUntil("the filtered list", () -> list.getListView().getCount() == 1, 10000);
        assertEquals("90003 Esbjerg", list.getListView().getItemAtPosition(0).toString());
        list.getListView().performItemClick(null, 0, 0);
        // The result code and intent are the ones GetCity set when the item was clicked, passed
        // back as the system would.
        shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // A non-null bitmap shows that the sea-level graphs have loaded. The stored city is the
        // station number, while the drawer shows only its name.
        AppHost.idleUntil("the sea-level graphs", () -> activity.weatherData.getvTargetBitmap() != null, 60000);
        assertEquals("90003", activity.weatherData.getCityOne());
        assertEquals(Arrays.asList("Esbjerg"), drawerCities(activity));
        assertTrue(activity.weatherData.isWater());
    }

    @Test
    public void ownPositionGivesTheNearestPostalCode() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted before start, so choosing the position asks nothing and waits only
        // for the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DMIbyvejrActivity activity = AppHost.startMain();

        clickChooserItem(activity, 0);
        // Without the DeviceGeocoder shadow, this fix ends as the bare postal code. The geocoded
        // test below stores the coordinates alongside it.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(position(56.16, 10.19));

        AppHost.idleUntil("the nearest city", () -> "Aarhus C".equals(activity.getSupportActionBar().getTitle()), 60000);
        assertEquals("8000", activity.weatherData.getCityOne());
        // getCityLocation turns true after a position choice. It stays false after the refused
        // permission in positionWithoutPermissionOrProviderFallsBack.
        assertTrue(activity.weatherData.getCityLocation(activity));
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void ownPositionIsGeocodedOffTheMainThread() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DMIbyvejrActivity activity = AppHost.startMain();

        clickChooserItem(activity, 0);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(position(56.16, 10.19));

        AppHost.idleUntil("the geocoded city", () -> "Aarhus C".equals(activity.getSupportActionBar().getTitle()), 60000);
        // The stored city joins the fix's latitude and longitude with the postal code from
        // DeviceGeocoder's address.
        assertEquals("{ lat : 56.16, long : 10.19, city : 8000}", activity.weatherData.getCityOne());
        // The flag is accumulated with |=, so a single call on the main thread anywhere in the run
        // fails this check.
        assertFalse(DeviceGeocoder.askedOnMainThread);
    }

    @Test
    public void positionOutsideDenmarkShowsThePlaceDmiNames() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DMIbyvejrActivity activity = AppHost.startMain();

        clickChooserItem(activity, 0);
        // A fix outside Denmark: the title comes from the place name, and the stored city carries
        // "outside" instead of a postal code.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(position(59.91, 10.75));

        AppHost.idleUntil("the place's weather", () -> "Oslo".equals(activity.getSupportActionBar().getTitle()), 60000);
        assertTrue(activity.weatherData.getCityOne().contains("outside"));
    }

    @Test
    public void positionWithoutPermissionOrProviderFallsBack() {
        Application app = RuntimeEnvironment.getApplication();
        DMIbyvejrActivity activity = AppHost.startMain();

        // Permission refused: a message, the chooser again, and the position is not followed.
        clickChooserItem(activity, 0);
        // 99 is the request code the main screen asks with. Every requested permission is answered
        // PERMISSION_DENIED.
        answerPermissionRequest(activity, 99, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.title_location_permission_settings), ShadowToast.getTextOfLatestToast());
        // After the refusal the city does not follow the device position.
        assertFalse(activity.weatherData.getCityLocation(activity));

        // Granted at the second ask, but every provider off: the user is sent to the location settings.
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Both providers are turned off before the second ask, so the granted request finds no
        // provider to listen to.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        clickChooserItem(activity, 0);
        answerPermissionRequest(activity, 99, PackageManager.PERMISSION_GRANTED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's positive click, which starts the settings screen for result.
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Network on, and the wait for a fix cancelled: the last known position is used.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider is back on with a last known fix at 55.40, 10.39, which is where
        // Odense C is expected.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position(55.40, 10.39));
        // The chooser is shown again by hand before item 0 is clicked a third time.
        showChooser(activity, activity.ChooseListener);
        clickChooserItem(activity, 0);
        // Cancelling the waiting dialog makes the app fall back to the last known fix instead of
        // waiting for a new one.
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idleUntil("the last known city", () -> "Odense C".equals(activity.getSupportActionBar().getTitle()), 60000);
        assertEquals("5000", activity.weatherData.getCityOne());
    }

    @Test
    public void recentCitiesReorderInTheDrawer() {
        DMIbyvejrActivity activity = AppHost.startMain();
        AppHost.pickPostalCode(activity, "8000", "Aarhus C");
        AppHost.pickPostalCode(activity, "5000", "Odense C");
        AppHost.pickPostalCode(activity, "9000", "Aalborg");
        // The newest pick comes first.
        assertEquals(Arrays.asList("Aalborg", "Odense C", "Aarhus C"), drawerCities(activity));

        AppHost.pickPostalCode(activity, "6700", "Esbjerg");
        // The drawer holds three recent cities, so a fourth pick pushes out the oldest, Aarhus C.
        assertEquals(Arrays.asList("Esbjerg", "Aalborg", "Odense C"), drawerCities(activity));
        AppHost.pickPostalCode(activity, "5000", "Odense C");
        // Picking a city that is already listed moves it to the top and does not add a second
        // entry.
        assertEquals(Arrays.asList("Odense C", "Esbjerg", "Aalborg"), drawerCities(activity));

        // Tapping a recent city in the drawer shows it and moves it to the top.
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        ((MenuBuilder) drawer.getMenu()).performItemAction(drawer.getMenu().getItem(2), 0);
        // Item 2 was Aalborg in the order Odense C, Esbjerg, Aalborg. The reorder shows at once,
        // while the title waits for the weather to load.
        assertEquals(Arrays.asList("Aalborg", "Odense C", "Esbjerg"), drawerCities(activity));
        AppHost.idleUntil("Aalborg's weather", () -> "Aalborg".equals(activity.getSupportActionBar().getTitle()), 60000);
        assertEquals("9000", activity.weatherData.getCityOne());
    }

    @Test
    public void starTogglesTheFavourite() {
        DMIbyvejrActivity activity = AppHost.startMain();
        AppHost.pickPostalCode(activity, "8000", "Aarhus C");
        ImageView star = activity.findViewById(R.id.favorite);

        // A FavoriteData with the same id and name is used to ask whether the shown city is
        // stored.
        FavoriteData aarhus = new FavoriteData();
        aarhus.setCityId("8000");
        aarhus.setCityName("Aarhus C");

        star.performClick();
        // The star's drawable is checked through the resource id it was created from.
        assertEquals(R.drawable.ic_menu_star_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
        // isFavorite gives 0 while Aarhus is the only favourite and -1 once the second click has
        // removed it.
        assertEquals(0, activity.weatherData.isFavorite(aarhus));

        star.performClick();
        assertEquals(R.drawable.ic_menu_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(-1, activity.weatherData.isFavorite(aarhus));
    }

    @Test
    public void temperatureWarningCityLeavesTheShownCity() {
        ActivityController<DMIbyvejrActivity> main = AppHost.startMainController();
        DMIbyvejrActivity activity = main.get();
        AppHost.pickPostalCode(activity, "8000", "Aarhus C");
        AppHost.idleUntil("Aarhus' weather", () -> "Aarhus C".equals(activity.getSupportActionBar().getTitle()), 60000);

        // In temperature-city mode the chooser offers only the search, so item 0 opens the warning
        // dialog and then the search.
        activity.weatherData.setGettingTempCity(true);
        showChooser(activity, activity.ChooseListener);
        clickChooserItem(activity, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent oslo = search(main, "Oslo");

        // The search result goes to the temperature-warning city, while the shown city, the drawer
        // and the title keep Aarhus C.
        assertEquals(oslo.getStringExtra("dmi.byvejr.vejret.enteredNumber"), WeatherData.loadTemperatureWarningCity(activity));
        assertEquals("Oslo", WeatherData.loadTemperatureWarningCityFriendlyName(activity));
        assertEquals("8000", activity.weatherData.getCityOne());
        assertEquals(Arrays.asList("Aarhus C"), drawerCities(activity));
        assertEquals("Aarhus C", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void chooserHandsTheActionOfEachItem() {
        DMIbyvejrActivity activity = AppHost.startMain();
        List<Integer> actions = new ArrayList<>();
        // This listener replaces the main screen's own, so a click only records its action and
        // changes nothing.
        ChooseDialog.ItemClickedDialogListener record = (action, weatherData) -> actions.add(action);

        // Temperature-city mode: the only item is the search.
        activity.weatherData.setGettingTempCity(true);
        showChooser(activity, record);
        clickChooserItem(activity, 0);
        // Normal mode: position, search, cancel.
        activity.weatherData.setGettingTempCity(false);
        // Items 0, 1 and 2 of the normal chooser give actions 0, 1 and 2.
        for (int item = 0; item < 3; item++) {
            showChooser(activity, record);
            clickChooserItem(activity, item);
        }
        // With the water level on, the third item is the water-level list.
        WeatherData.setWaterActive(activity, true);
        // With water level on, item 2 gives -3, after the -1 of temperature-city mode and the
        // three normal actions.
        showChooser(activity, record);
        clickChooserItem(activity, 2);

        assertEquals(Arrays.asList(-1, 0, 1, 2, -3), actions);
    }

    @Test
    public void searchInDenmarkOnlyOffersDanishPlaces() {
        // The "denmark" extra limits the search: Oslo finds nothing, while Aarhus finds one place.
        Intent denmark = new Intent(RuntimeEnvironment.getApplication(), GetWorldCityDmi.class).putExtra("denmark", true);
        GetWorldCityDmi search = Robolectric.buildActivity(GetWorldCityDmi.class, denmark).setup().get();
        EditText name = search.findViewById(R.id.city_text);

        name.setText("Oslo");
        search.findViewById(R.id.city_search).performClick();
        AppHost.idleUntil("the message", () -> ShadowToast.shownToastCount() > 0, 30000);
        assertEquals(search.getString(R.string.city_none_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, search.getListView().getCount());

        name.setText("Aarhus");
        search.findViewById(R.id.city_search).performClick();
        AppHost.idleUntil("the places", () -> search.getListView().getCount() == 1, 30000);
        search.getListView().performItemClick(null, 0, 0);
        // The wait polls until the pick finishes the activity, and then reads the result it set.
        AppHost.idleUntil("the pick", search::isFinishing, 30000);
        assertEquals("Aarhus C", shadowOf(search).getResultIntent().getStringExtra("dmi.byvejr.vejret.enteredName"));
    }

    private static void idle() {
        // Runs only the tasks already posted to the main looper and does not wait for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chooser as the main screen shows it. */
    private static void showChooser(DMIbyvejrActivity activity, ChooseDialog.ItemClickedDialogListener listener) {
        // Each call shows a new ChooseDialog under the tag "dialog", which is the tag
        // clickChooserItem looks up.
        ChooseDialog dialog = new ChooseDialog();
        dialog.setItemListenerWeather(listener, activity.weatherData);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        idle();
    }

    private static void clickChooserItem(DMIbyvejrActivity activity, int item) {
        // A chooser fragment tagged "dialog" must be showing, or the lookup or its dialog is null.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(item);
        idle();
    }

    /**
     * The search the main screen started: the name typed and searched, the first place picked,
     * its result handed back while the main screen comes to the front again, as the system does.
     */
    private static Intent search(ActivityController<DMIbyvejrActivity> main, String name) {
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(WeatherData.ACTIVITY_GET_WORLD_CITY_DMI, started.requestCode);
        // The main screen is paused and stopped while the search is in front. restart, then the
        // result, then resume follow the system's order, so onActivityResult runs before onResume.
        main.pause().stop();
        GetWorldCityDmi search = Robolectric.buildActivity(GetWorldCityDmi.class, started.intent).setup().get();
        ((EditText) search.findViewById(R.id.city_text)).setText(name);
        search.findViewById(R.id.city_search).performClick();
        ListView places = search.getListView();
        // The first place is picked however many are listed.
        AppHost.idleUntil("the places", () -> places.getCount() > 0, 30000);
        places.performItemClick(null, 0, 0);
        AppHost.idleUntil("the pick", search::isFinishing, 30000);
        main.restart();
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        main.resume();
        idle();
        // The result intent is returned so callers can compare its enteredNumber with what was
        // stored.
        return shadowOf(search).getResultIntent();
    }

    /** The user's answer to the permission request, handed back as the system does. */
    private static void answerPermissionRequest(DMIbyvejrActivity activity, int requestCode, int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        // One result is made per requested permission, all with the same answer.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, answer);
        if (answer == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Clearing the started activities means later getNextStartedActivity calls see only what
        // follows the answer.
        shadowOf(activity).clearNextStartedActivities();
        // These are the extras Activity's hidden dispatchRequestPermissionsResult reads. Calling
        // it runs the activity's permission callback as on a device.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle();
    }

    /** A device's geocoder with its backend: it knows 8000 Aarhus C, and notes the thread it is asked on. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The field is static so the test can read it after the lookups. |= keeps it true once any
         * call has run on the main thread.
         */
        static boolean askedOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // The same Aarhus C address is returned whatever the coordinates or maxResults.
            Address address = new Address(Locale.getDefault());
            address.setPostalCode("8000");
            address.setCountryCode("DK");
            address.setLocality("Aarhus C");
            return List.of(address);
        }
    }

    private static Location position(double latitude, double longitude) {
        // The fix comes from the GPS provider and is stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The recent cities at the top of the drawer. */
    private static List<String> drawerCities(DMIbyvejrActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> cities = new ArrayList<>();
        // Reads from the top while the item id is 0 and stops at the first item with any other id,
        // so recent cities must come first and carry id 0. For Aalborg, Odense C, Esbjerg and then
        // an item with a nonzero id, the list is those three names.
        for (int i = 0; i < menu.size() && menu.getItem(i).getItemId() == 0; i++)
            cities.add(menu.getItem(i).getTitle().toString());
        return cities;
    }
}

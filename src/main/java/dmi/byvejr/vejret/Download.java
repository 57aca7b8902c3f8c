/*
 * Fetches and coordinates the weather for the selected location. showsite checks connectivity,
 * picks the entered number, postal code or position, and resolves it to a location request sent
 * through urlThread. xmlDataListener stores the returned coordinates, timezone and id, then
 * continues through postalRecevied, handleData and handleDataUI. handleDataUI refreshes the tabs
 * and calls getYrData, which resolves coordinates off the UI thread and either looks up a timezone
 * or fetches the forecast directly; the result ends in handleYrData, which retries a limited
 * number of times. calculateSunsetNew separately builds the sun, moon and day-length HTML lines.
 * Network work always runs on new threads, and each result is posted back through runOnUiThread;
 * the flags dmiIsDown, retries and gettingYrData carry state between these steps.
 */
package dmi.byvejr.vejret;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import dmi.byvejr.vejret.data.WeatherData;
import dmi.byvejr.vejret.data.XmlCommonData;
import dmi.byvejr.vejret.extra.BrandLocation;
import dmi.byvejr.vejret.extra.DailyService;
import dmi.byvejr.vejret.extra.XmlYrCallTask;
import dmi.byvejr.vejret.mobileservices.BaseActivity;
import dmi.byvejr.vejret.widget.MyWidgetConfigure3_9;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance works on one WeatherData model, and its listeners and retry counters belong to
 * that model's refresh cycle.
 */
public class Download {
    /**
     * The shared model that every step reads from and writes to; setWeatherData can replace it,
     * and the anonymous listeners always read the current field.
     */
    WeatherData weatherData;
    /**
     * Set true when the location request returns null and false when it returns JSON;
     * handleDataUI, onExecuteGetYrData, setLocationInfoForBeta, postExecuteGetYrData and getYrData
     * all branch on it to fall back to postal-code and saved-timezone paths.
     */
    boolean dmiIsDown = false;
    /**
     * Cleared each time a location request is issued.
     */
    private boolean retriedbeta = false;
    /**
     * Written by showsite(boolean) before the request starts and read back by xmlDataListener when
     * the response arrives, so it applies to the most recent showsite call.
     */
    boolean refreshRequested = false;

    /**
     * Receives the location JSON on the UI thread and turns it into city coordinates, timezone,
     * country and id, then hands off to postalRecevied or, when the response is null, to
     * handleData.
     */
    private RemoteCallTaskMovie.RemoteCallTaskMovieListener xmlDataListener = new RemoteCallTaskMovie.RemoteCallTaskMovieListener() {
        @Override
        public void onRemoteCallTaskMovieComplete(JSONObject json) {
            android.util.Log.d("dmi", "WhichISFirst 3 datalistener");
            String myenteredNumber;
            // The number is chosen the same way as in showsite: a number that must not be saved
            // comes from getCity and is never treated as water, otherwise cityOne and its water
            // flag are used.
            if (weatherData.isDonotsaveEnteredNumber()) {
                myenteredNumber = weatherData.getCity();
                weatherData.setWater(false);
            } else {
                myenteredNumber = weatherData.getCityOne();
                weatherData.setWater(weatherData.getCityOneWater());
            }
            if (json != null) {
                try {
                    dmiIsDown = false;
                    // Sunrise and sunset sit in their own try, so a response without them still
                    // gets processed; the static fields then keep their previous values for
                    // calculateSunsetNew.
                    try {
                        sunset = json.getString("sunset");
                        sunrise = json.getString("sunrise");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // toString(2) can throw JSONException, which sends the whole response to the
                    // catch below.
                    android.util.Log.d("dmi", json.toString(2));
                    String timezone = json.getString("timezone");
                    Double longitude = json.getDouble("longitude");
                    final Double latitude = json.getDouble("latitude");
                    final String country = json.getString("country");

                    final String city = json.getString("city");
                    final String id = json.getString("id");
                    // A stored city name is replaced with the response's city only when it still
                    // contains "Unknown".
                    if (weatherData.getCityOneName() != null && weatherData.getCityOneName().contains("Unknown")) {
                        weatherData.setCityLocationName(city);
                        weatherData.setCityOneName(city);
                    }
                    weatherData.setCityLongitude(longitude);
                    weatherData.setCityLatitude(latitude);
                    weatherData.setTimeZone(timezone);
                    weatherData.setTimeZoneSaved(timezone);
                    android.util.Log.d("dmi", "timezone set download" + timezone);
                    weatherData.setCountry(country);
                    weatherData.setID(id);
                    // A local copy that shadows the field, because a widget-bound request must
                    // always be treated as a refresh without changing the field for later calls.
                    boolean refreshRequested = Download.this.refreshRequested;
                    if (weatherData.getWidgetId() != -1) {
                        // The widget's long number is saved only if none is stored yet, so an
                        // existing widget setting is kept.
                        if (weatherData.getLongNumber().length() == 0) {
                            MyWidgetConfigure3_9.saveEnterNumberLongPref(weatherData.getMainActivity().getApplicationContext(), weatherData.getWidgetId(), id);
                        }
                        refreshRequested = true;
                    }
                    // Needs a final copy because the background Runnable below reads it after this
                    // method returns.
                    final boolean finalRefreshRequested = refreshRequested;
                    weatherData.setNewDmiData(json.toString());
                    if (weatherData.getGraphTabFragment() != null)
                        weatherData.getGraphTabFragment().setDMIData(json);
                    android.util.Log.d("dmi", "arraylist " + myenteredNumber);
                    // Entries longer than 5 characters with country DK or GL go through a
                    // background thread. For GL the entered number is kept; for DK
                    // BrandLocation.getPostnummer derives a postal code from the coordinates, and
                    // the result reaches postalRecevied on the UI thread. Example: a 7-character
                    // entry with country "dk" uppercases to "DK" and takes this route.
                    if (myenteredNumber.length() > 5 && (country.toUpperCase().compareTo("DK") == 0 || country.toUpperCase().compareTo("GL") == 0)) {
                        new Thread(new Runnable() {
                            public void run() {
                                String posta;
                                posta = myenteredNumber;
                                if (country.toUpperCase().compareTo("GL") != 0)
                                    posta = BrandLocation.getPostnummer(longitude.toString(), latitude.toString(), weatherData);
                                final String posta2 = posta;
                                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        weatherData.setNewCityPost(posta2);
                                        android.util.Log.d("dmi", "arraylist postalcode " + posta2);
                                        postalRecevied(posta2, city, finalRefreshRequested);
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // Shorter entries and other countries skip the postal lookup and continue
                        // at once with the entered number and the returned city.
                        weatherData.setNewCityPost("");
                        postalRecevied(myenteredNumber, city, refreshRequested);
                    }
                } catch (JSONException e) {
                    // A malformed response still moves on: the entered number stands in for both
                    // postcode and city, and the refresh indicator is stopped.
                    android.util.Log.d("dmi", "arraylist = catch");
                    e.printStackTrace();
                    postalRecevied(myenteredNumber, myenteredNumber, refreshRequested);
                    setRefreshing(false);
                }
            } else {
                // A null response marks the service as down and clears the cached location name,
                // data and postal code. When the weather tab exists, handleData runs only if no
                // old postal code is stored, because otherwise that tab keeps its previous data.
                android.util.Log.d("dmi", "arraylist = null");
                weatherData.setCityLocationName("");
                weatherData.setNewDmiData("");
                weatherData.setNewCityPost("");
                dmiIsDown = true;
                setRefreshing(false);
                if (weatherData.getWeatherTabFragment() != null) {
                    String old_posta = weatherData.getOldPostalCode();
                    if (old_posta.length() <= 0)
                        handleData(myenteredNumber, refreshRequested);
                } else
                    handleData(myenteredNumber, refreshRequested);
            }
        }
    };

    /**
     * Shared by all instances and written from the location JSON; calculateSunsetNew inserts a
     * colon two characters from the end, so "0512" is shown as "05:12".
     */
    static String sunrise, sunset;

    /**
     * The listeners and retry counters start fresh for each instance, bound to the given model.
     */
    public Download(WeatherData wd) {
        weatherData = wd;
    }

    public static void calculateSunsetNew(final int humidity, final WeatherData weatherData) {
        new Thread(new Runnable() {
            public void run() {
                List<String> titlestring = new ArrayList<> ();
                try {
                    String cityOne = weatherData.getCityOneName();
                    SimpleDateFormat sdfAmerica;
                    TimeZone tz;

                    // floatValue narrows the stored Double before widening back, so the
                    // coordinates carry float precision.
                    double mLon = weatherData.getCityLongitude().floatValue();
                    double mLat = weatherData.getCityLatitude().floatValue();
                    Location location = null;
                    String tzone = weatherData.getTimeZone();

                    // If either coordinate is exactly 0 the location counts as unknown and fixed
                    // default coordinates are used.
                    if (mLon != 0 && mLat != 0)
                        location = new Location(mLat, mLon);
                    else
                        location = new Location("55.676097", "12.568337");

                    Calendar today = Calendar.getInstance();
                    tz = TimeZone.getDefault();
                    sdfAmerica = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    SunriseSunsetCalculator calculator = null;


                    // The calculator and the formatters use the stored zone ID when one is set,
                    // otherwise the device default.
                    if (tzone != null) {
                        calculator = new SunriseSunsetCalculator(location, tzone);
                        tz = TimeZone.getTimeZone(tzone);
                    } else {
                        calculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());
                    }

                    // The offset in milliseconds at this moment, so daylight saving is included;
                    // it becomes the "+HH:MM" string sent with the moon request.
                    int offsetInMillis = tz.getOffset(today.getTimeInMillis());
                    sdfAmerica.setTimeZone(tz);
                    String officialSunrise = calculator.getOfficialSunriseForDate(today);
                    String officialSunset = calculator.getOfficialSunsetForDate(today);

                    // Sunset is taken on the date of the computed sunrise calendar, so both times
                    // describe the same day.
                    Calendar calendarSunrise = calculator.getOfficialSunriseCalendarForDate(Calendar.getInstance());

                    long longSunrise = calendarSunrise.getTimeInMillis();
                    Calendar calendarSunset = calculator.getOfficialSunsetCalendarForDate(calendarSunrise);

                    long longSunset = calendarSunset.getTimeInMillis();

                    boolean southernHemisphere = false;
                    if (mLat != 0 && mLat < 0)
                        southernHemisphere = true;

                    // true while the days are getting shorter
                    boolean dayLengthDecreasing;
                    // Calendar.MONTH is zero-based, so 5 is June and 11 is December. Example: 10
                    // May gives month 4, which takes the first branch, so a northern place counts
                    // as lengthening. 22 June gives month 5 with day 22 > 21, which falls to the
                    // last branch, so it is shortening.
                    if (calendarSunrise.get(Calendar.MONTH) <= 5 && !(calendarSunrise.get(Calendar.MONTH) == 5 && calendarSunrise.get(Calendar.DAY_OF_MONTH) > 21)) {
                        // up to 21 June
                        dayLengthDecreasing = southernHemisphere;
                    } else if (calendarSunrise.get(Calendar.MONTH) == 11 && calendarSunrise.get(Calendar.DAY_OF_MONTH) >= 21) {
                        // from 21 December to the end of the year
                        dayLengthDecreasing = southernHemisphere;
                    } else {
                        // between the two solstices
                        dayLengthDecreasing = !southernHemisphere;
                    }

                    // The condition is true exactly when one of dayLengthDecreasing and
                    // southernHemisphere holds, and then the reference is 22 June of the same
                    // calendar year; otherwise it is 21 December. Example: a northern place in
                    // October is shortening, so its day is compared with 22 June.
                    if ((dayLengthDecreasing && !southernHemisphere) || (southernHemisphere && !dayLengthDecreasing)) {
                        // compare with 22 June
                        calendarSunset.set(calendarSunset.get(Calendar.YEAR), 5, 22);
                    } else {
                        // compare with 21 December
                        calendarSunset.set(calendarSunset.get(Calendar.YEAR), 11, 21);
                    }
                    // Day length on the reference date is computed with the same calculator and
                    // location as today's.
                    Calendar calendarSunsetBefore = calculator.getOfficialSunsetCalendarForDate(calendarSunset);
                    long longSunsetBefore = calendarSunsetBefore.getTimeInMillis();
                    Calendar calendarSunriseBefore = calculator.getOfficialSunriseCalendarForDate(calendarSunset);

                    long longSunriseBefore = calendarSunriseBefore.getTimeInMillis();
                    // Today's sunrise and sunset in epoch milliseconds are stored on the model
                    // before any moon lookups that may fail.
                    weatherData.setSunrise(longSunrise);
                    weatherData.setSunset(longSunset);
                    SimpleDateFormat sdfAmerica1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    String trendMessage = "";

                    String uvString = "";
                    // The UV text comes from the first entry of the cached location JSON's UV
                    // array and stays empty when there is no activity or no cached data.
                    BaseActivity baseActivity = weatherData.getBaseActivity();
                    if (baseActivity != null) {
                        String old_dmi = weatherData.getNewDmiData();

                        if (old_dmi.length() > 0) {

                            XmlCommonData xmlCommonData = new XmlCommonData(weatherData.getMainActivity(), "dmi");
                            xmlCommonData.setUvArray(old_dmi);
                            List<String> uvlist = xmlCommonData.getUvdata();
                            if (!uvlist.isEmpty())
                                uvString = "UV: <b>" + uvlist.get(0) + "</b> ";

                        }
                    }
                    if (dayLengthDecreasing) {
                        // While days shorten, reference length minus today's length stays
                        // positive. Example: 17 h 30 min against 11 h 5 min gives 385 minutes,
                        // split into 6 hours and 25 minutes.
                        long diffInMillis = longSunsetBefore - longSunriseBefore - (longSunset - longSunrise);
                        long diffOutMinutes = diffInMillis / 1000 / 60;
                        long diffOutHours = 0;

                        // Below 60 minutes the hour count stays 0 and the minutes are shown as
                        // they are.
                        if (diffOutMinutes >= 60) {
                            diffOutHours = diffOutMinutes / 60;
                            diffOutMinutes = diffOutMinutes % 60;
                        }
                        // Exactly one hour takes the singular hour string; every other count,
                        // including 0, takes the plural.
                        if (diffOutHours == 1)
                           trendMessage = weatherData.getMainActivity().getString(R.string.decreased) + " <b>" + diffOutHours + "</b> " + weatherData.getMainActivity().getString(R.string.hour) + " <b>" + diffOutMinutes + "</b> " + weatherData.getMainActivity().getString(R.string.minutes);
                        else
                            trendMessage = weatherData.getMainActivity().getString(R.string.decreased) + " <b>" + diffOutHours + "</b> " + weatherData.getMainActivity().getString(R.string.hours) + " <b>" + diffOutMinutes + "</b> " + weatherData.getMainActivity().getString(R.string.minutes);
                    } else {
                        // While days lengthen, the subtraction is reversed so the shown difference
                        // is today's length minus the reference length.
                        long diffInMillis = longSunset - longSunrise - (longSunsetBefore - longSunriseBefore);
                        long diffOutMinutes = diffInMillis / 1000 / 60;
                        long diffOutHours = 0;
                        if (diffOutMinutes >= 60) {
                            diffOutHours = diffOutMinutes / 60;
                            diffOutMinutes = diffOutMinutes % 60;
                        }
                        if (diffOutHours == 1)
                            trendMessage = weatherData.getMainActivity().getString(R.string.increased) + " <b>" + diffOutHours + "</b> " + weatherData.getMainActivity().getString(R.string.hour) + " <b>" + diffOutMinutes + "</b> " + weatherData.getMainActivity().getString(R.string.minutes);
                        else
                            trendMessage = weatherData.getMainActivity().getString(R.string.increased) + " <b>" + diffOutHours + "</b> " + weatherData.getMainActivity().getString(R.string.hours) + " <b>" + diffOutMinutes + "</b> " + weatherData.getMainActivity().getString(R.string.minutes);
                    }

                    trendMessage += "<br>" + uvString;

                    // Hours and minutes come from the signed offset and are shown as absolute
                    // values, with the sign added after. Example: -12600000 ms gives -3 hours and
                    // -210 % 60 = -30 minutes, which becomes "03:30" and then "-03:30".
                    String offset = String.format(java.util.Locale.getDefault(), "%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));

                    offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
                    // latitude longitude round to 2
                    double latitude = (double) Math.round(mLat * 100);
                    latitude /= 100;
                    double longitude = (double) Math.round(mLon * 100);
                    longitude /= 100;

                    JSONObject json = null;
                    // load moonrise data if it is the same date
                    String lat = WeatherData.getApiUrl(weatherData.getMainActivity(), "moonrise_lat1");
                    String lon = WeatherData.getApiUrl(weatherData.getMainActivity(), "moonrise_long1");
                    // This date-and-offset string is part of the request and also serves as the
                    // cache key compared with moonrise_day1.
                    String moon_today = "&date=" + sdfAmerica.format(new Date()) + "&offset=" + offset;
                    String moonapi = "https://aa052wdd2oxt4w195.api.met.no/weatherapi/sunrise/3.0/moon?lat=" + latitude +
                            "&lon=" + longitude + moon_today;


                    // if same location (around 10 km)
                    String moon_date = WeatherData.getApiUrl(weatherData.getMainActivity(), "moonrise_day1");
                    // The cache counts as the same place only when both stored coordinates exist
                    // and each lies within 0.1 degree of the current one; otherwise the flag is
                    // cleared.
                    boolean sameLocation = true;
                    if (lat.isEmpty() || lon.isEmpty())
                        sameLocation = false;
                    else
                    {
                        if (Math.abs(Float.parseFloat(lat) - mLat) < 0.1 && Math.abs(Float.parseFloat(lon) - mLon) < 0.1);
                        else sameLocation = false;
                    }
                    // Cached moon JSON is reused only for the same date-and-offset key at a nearby
                    // place. A miss stores the new key and coordinates, fetches, and caches the
                    // response under "moonrise".
                    if (moon_date.equals(moon_today) && sameLocation) {
                        json = WeatherData.getApiMetJsonObject(weatherData.getMainActivity(), "moonrise");
                    }
                    if (json == null)
                    {

                        WeatherData.setApiUrl(weatherData.getMainActivity(), moon_today, "moonrise_day1");
                        WeatherData.setApiUrl(weatherData.getMainActivity(), Double.toString(longitude), "moonrise_long1");
                        WeatherData.setApiUrl(weatherData.getMainActivity(), Double.toString(latitude), "moonrise_lat1");

                        json = RemoteCallTaskMovie.readData(moonapi);
                        WeatherData.setApiMetJsonObject(weatherData.getMainActivity(), json, "moonrise");
                    }
                    // Each of these stays "-" in the output when its lookup below fails.
                    String sunrisePublished = "-";
                    String sunsetPublished = "-";
                    String moonPhaseForward = "-";
                    String iconPhase = "-";
                    if ( json != null)
                    {
                        try {
                            SimpleDateFormat sdfAmerica_time= new SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
                            // XXX reads ISO offsets such as +02:00, so the time is converted
                            // correctly before it is formatted in the location's zone.
                            String dateFormat = "yyyy-MM-dd'T'HH:mmXXX";
                            final SimpleDateFormat sdfAmerica2 = new SimpleDateFormat(dateFormat, java.util.Locale.getDefault());
                            sdfAmerica2.setTimeZone(tz);
                            sdfAmerica_time.setTimeZone(tz);
                            try {
                                sunrisePublished = json.getJSONObject("properties").getJSONObject("moonrise").getString("time");
                                // A JSON null reads back from getString as the text "null", which
                                // means the moon does not rise on this date; tomorrow's moonrise
                                // is fetched without caching.
                                if (sunrisePublished.equals("null")) {
                                    // no moonrise today: use tomorrow's
                                    Date currentTime_1 = new Date();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(currentTime_1);
                                    c.add(Calendar.DATE, 1);
                                    moon_today = "&date=" + sdfAmerica.format(c.getTime()) + "&offset=" + offset;
                                    JSONObject json_updated = RemoteCallTaskMovie.readData("https://aa052wdd2oxt4w195.api.met.no/weatherapi/sunrise/3.0/moon?lat=" + latitude +
                                            "&lon=" + longitude + moon_today);
                                    sunrisePublished = json_updated.getJSONObject("properties").getJSONObject("moonrise").getString("time");

                                }
                                // Any failure in this block leaves sunrisePublished at the last
                                // value assigned, either "-" or the raw text.
                                Date date = sdfAmerica2.parse(sunrisePublished);
                                sunrisePublished = sdfAmerica_time.format(date);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                sunsetPublished = json.getJSONObject("properties").getJSONObject("moonset").getString("time");
                                Date date = sdfAmerica2.parse(sunsetPublished);
                                sunsetPublished = sdfAmerica_time.format(date);
                                // When today's moonset is already past, tomorrow's moonset is
                                // shown. Its response is cached under "moonrise2" and keyed by
                                // moonrise_day2, with the same 0.1 degree location check.
                                if (date.before(new Date())) {
                                    // the moon has already set: use tomorrow's moonset
                                    Date currentTime_1 = new Date();
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(currentTime_1);
                                    c.add(Calendar.DATE, 1);
                                    String moonapiTomorrow = "https://aa052wdd2oxt4w195.api.met.no/weatherapi/sunrise/3.0/moon?lat=" + latitude +
                                            "&lon=" + longitude + "&date=" + sdfAmerica.format(c.getTime()) + "&offset=" + offset;

                                    // if same location (around 10 km)
                                    JSONObject json_updated = null;
                                    String moon_date2 = WeatherData.getApiUrl(weatherData.getMainActivity(), "moonrise_day2");
                                    sameLocation = true;
                                    if (lat.isEmpty() || lon.isEmpty())
                                        sameLocation = false;
                                    else {
                                        if (Math.abs(Float.parseFloat(lat) - mLat) < 0.1 && Math.abs(Float.parseFloat(lon) - mLon) < 0.1) ;
                                        else sameLocation = false;
                                    }
                                    if (moon_date2.equals(moon_today) && sameLocation) {
                                        json_updated = WeatherData.getApiMetJsonObject(weatherData.getMainActivity(), "moonrise2");
                                    }

                                    if (json_updated == null) {

                                        WeatherData.setApiUrl(weatherData.getMainActivity(), moon_today, "moonrise_day2");
                                        WeatherData.setApiUrl(weatherData.getMainActivity(), Double.toString(longitude), "moonrise_long1");
                                        WeatherData.setApiUrl(weatherData.getMainActivity(), Double.toString(latitude), "moonrise_lat1");

                                        json_updated = RemoteCallTaskMovie.readData(moonapiTomorrow);
                                        WeatherData.setApiMetJsonObject(weatherData.getMainActivity(), json_updated, "moonrise2");
                                    }
                                    // Tomorrow's moonset replaces today's; if the new value cannot
                                    // be parsed, the raw string stays.
                                    sunsetPublished = json_updated.getJSONObject("properties").getJSONObject("moonset").getString("time");
                                    // overwrite
                                    try {
                                        date = sdfAmerica2.parse(sunsetPublished);
                                        sunsetPublished = sdfAmerica_time.format(date);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                                // keep the moonset value found so far
                            }
                            try {
                                // The phase value is mapped by getMoonPhaseString to a symbol
                                // name, which is used as a bare image source and as a 15 px asset
                                // image.
                                moonPhaseForward = json.getJSONObject("properties").getString("moonphase");
                                String moonPhaseSymbol = getMoonPhaseString(Float.parseFloat(moonPhaseForward), southernHemisphere);
                                moonPhaseForward = "<img src=" + moonPhaseSymbol + ">";
                                iconPhase = "<img src=file:///android_asset/" + moonPhaseSymbol + ".png height=15px width=15px>";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            iconPhase = "-";
                        }
                    }
                    // Times from the location JSON override the calculated ones, with a colon
                    // inserted before the last two digits.
                    if (sunset != null)
                    {
                        String fixedsunset = new StringBuilder(sunset).insert(sunset.length()-2, ":").toString();
                        officialSunset = fixedsunset;
                    }
                    if (sunrise!= null)
                    {
                        String fixedsunrise = new StringBuilder(sunrise).insert(sunrise.length()-2, ":").toString();
                        officialSunrise = fixedsunrise;
                    }
                    // With humidity there are two lines plus the trend, so index 2 of the list is
                    // the trend text. Without humidity there are three lines plus the trend, so
                    // index 2 is the HTML-label line with moon data. In both, landscape separates
                    // the trend with spaces and portrait with a line break.
                    if (humidity != -1) {
                        if (weatherData.getMainActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            titlestring.add("<b>" + cityOne + "</b>&nbsp;&nbsp;&nbsp;&nbsp;" + weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b> " + weatherData.getMainActivity().getString(R.string.humidity) + " <b>" + humidity + "% " + "</b>" + "    " + trendMessage);
                            titlestring.add(weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b> " + weatherData.getMainActivity().getString(R.string.humidity) + " <b>" + humidity + "% " + "</b>" + "    " + trendMessage);
                        } else {
                            titlestring.add("<b>" + cityOne + "</b>&nbsp;&nbsp;&nbsp;&nbsp;" + weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b> " + weatherData.getMainActivity().getString(R.string.humidity) + " <b>" + humidity + "% " + "</b>" + "<br>" + trendMessage);
                            titlestring.add(weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + "<b>" + officialSunset + "</b> " + weatherData.getMainActivity().getString(R.string.humidity) + " <b>" + humidity + "% " + "</b>" + "<br>" + trendMessage);
                        }
                    } else {
                        String sunrise_html = weatherData.getMainActivity().getString(R.string.sunrise_html);
                        String moonrise_html = weatherData.getMainActivity().getString(R.string.moonrise_html);
                        String sunset_html = weatherData.getMainActivity().getString(R.string.sunset_html);
                        String moonset_html = weatherData.getMainActivity().getString(R.string.moonset_html);

                        if (weatherData.getMainActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            titlestring.add("<b>" + cityOne + "</b>&nbsp;&nbsp;&nbsp;&nbsp;" + weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b>    " + trendMessage);
                            titlestring.add(weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b>    " + weatherData.getMainActivity().getString(R.string.moonrise) + " <b>" + sunrisePublished + "</b> " + weatherData.getMainActivity().getString(R.string.moonset) + " <b>" + sunsetPublished + "</b>    " + trendMessage);
                            titlestring.add(sunrise_html + " <b>" + officialSunrise + "</b> " + sunset_html + " <b>" + officialSunset + "</b>" + moonrise_html + " <b>" + sunrisePublished + "</b> " + moonset_html + " <b>" + sunsetPublished + "</b>    " + trendMessage);
                        } else {
                            titlestring.add("<b>" + cityOne + "</b>&nbsp;&nbsp;&nbsp;&nbsp;" + weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b><br>" + trendMessage);
                            titlestring.add(weatherData.getMainActivity().getString(R.string.sunrise) + " <b>" + officialSunrise + "</b> " + weatherData.getMainActivity().getString(R.string.sunset) + " <b>" + officialSunset + "</b>" + weatherData.getMainActivity().getString(R.string.moonrise) + " <b>" + sunrisePublished + "</b> " + weatherData.getMainActivity().getString(R.string.moonset) + " <b>" + sunsetPublished + "</b> " + moonPhaseForward + "<br>" + trendMessage);
                            titlestring.add(sunrise_html + " <b>" + officialSunrise + "</b> " + sunset_html + " <b>" + officialSunset + "</b>" + moonrise_html + " <b>" + sunrisePublished + "</b> " + moonset_html + " <b>" + sunsetPublished + "</b> " + iconPhase + "<br>" + trendMessage);

                        }
                    }
                    // The trend text always comes last, after the orientation-specific lines.
                    titlestring.add(trendMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (titlestring != null && titlestring.size() > 0 && weatherData != null && weatherData.getGraphTabFragment() != null)
                    weatherData.getGraphTabFragment().updateSunsetview(titlestring.get(2));
                final List<String> finalTitleString = titlestring;
                // The fragments are updated on the UI thread: index 2 goes to the graph tab and
                // index 1 to the weather tab, each only when that fragment exists.
                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (finalTitleString != null && finalTitleString.size() > 0 && weatherData != null && weatherData.getGraphTabFragment() != null)
                            weatherData.getGraphTabFragment().updateSunsetview(finalTitleString.get(2));
                        if (finalTitleString != null && finalTitleString.size() > 0 && weatherData != null && weatherData.getWeatherTabFragment() != null)
                            weatherData.getWeatherTabFragment().updateSunsetview(finalTitleString.get(1));
                    }
                });
            }
        }).start();
    }

    /**
     * Turns a postal code into coordinates on a background thread with the platform Geocoder,
     * appending ",DK" and asking for a single result. On success it continues in handleDMIPostal.
     * Any exception, including an empty result list or a failure inside handleDMIPostal, clears
     * address_beta and switches to the web geocoder with the model's city name.
     */
    private void getLocFromLocation(String postalcode) {
        new Thread(new Runnable() {
            public void run() {
                List<Address> address_beta = null;
                Geocoder geocoder = new Geocoder(weatherData.getMainActivity().getApplicationContext(), Locale.getDefault());
                try {
                    address_beta = geocoder.getFromLocationName(postalcode + ",DK", 1);
                    Address location = address_beta.get(0);
                    String lat = Double.toString(location.getLatitude());
                    String lng = Double.toString(location.getLongitude());
                    String cityname = location.getLocality();
                    String pnum = location.getPostalCode();
                    handleDMIPostal(lat, lng, pnum, cityname);
                } catch (Exception e) {
                    e.printStackTrace();
                    address_beta = null;
                }
                if (address_beta == null) {
                    // The fallback searches by getCity rather than by the postal code that failed.
                    CityPosInfo pos = getPosFromHere(weatherData.getCity() + ",DK");
                    if (pos != null) {
                        String lat = Double.toString(pos.latitude);
                        String lng = Double.toString(pos.longitude);
                        // Clearing the flag before the request makes xmlDataListener read cityOne,
                        // and postalRecevied skips its own OrderFavorites call, since the favorite
                        // is added here.
                        weatherData.setDonotsaveEnteredNumber(false);
                        String url = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;

                        String favorite = "";
                        // The favorite uses the lat/long keys that onExecuteGetYrData and
                        // setLocationInfoForBeta parse back when a city string is 20 characters or
                        // longer.
                        favorite = "{ lat : " + lat + ", long : " + lng + ", city : " + weatherData.getCity() + "}";
                        // the drawer that OrderFavorites rebuilds belongs to the UI thread
                        final String favoriteFound = favorite;
                        weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    weatherData.getMainActivity().OrderFavorites(favoriteFound, weatherData.getCity(), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The request URL is recorded next to each location request.
                        tempUrlToRetry = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;
                        retriedbeta = false;
                        // This code already runs on a background thread, so doInBackground is
                        // called directly and only onPostExecute is posted to the UI thread.
                        final RemoteCallTaskMovie task = new RemoteCallTaskMovie(xmlDataListener);
                        final JSONObject json = task.doInBackground(url);
                        weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                task.onPostExecute(json);
                            }
                        });
                    }
                }
            }

        }).start();
    }


    /**
     * Holds the coordinates returned by getPosFromHere.
     */
    private static class CityPosInfo {
        Double longitude, latitude;
    }

    /**
     * Queries a web geocoding service and returns the position of its first item. It returns null
     * when there are no items or on any failure, including a null response, which fails at
     * getJSONArray and is caught.
     */
    private static CityPosInfo getPosFromHere(String city)
    {
        String url = "https://geocode.search.hereapi.com/v1/geocode?" +
                "q=" + city;

        android.util.Log.d("dmi", "from HERE download " + url);
        JSONObject json = RemoteCallTaskMovie.readData( url + "&apiKey=YOUR_HERE_API_KEY");
        try {
            JSONArray jsonArray = json.getJSONArray("items");
            if (jsonArray.length() > 0)
            {
                JSONObject obj = jsonArray.getJSONObject(0).getJSONObject("position");
                Double lat = obj.getDouble("lat");
                Double lng = obj.getDouble("lng");
                CityPosInfo res = new CityPosInfo();
                res.latitude = lat;
                res.longitude = lng;
                return res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Adds the geocoded place to the favorites on the UI thread, labelled with its postal number
     * and city name, then requests the location JSON by longitude and latitude on a new thread.
     * The response arrives in xmlDataListener.
     */
    private void handleDMIPostal(String lat, String lng, String postnummer, String cityName) {
        String url = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;
        weatherData.setDonotsaveEnteredNumber(false);

        String favorite = "";
        favorite = "{ lat : " + lat + ", long : " + lng + ", city : " + postnummer + "}";
        // the drawer that OrderFavorites rebuilds belongs to the UI thread
        final String favoriteFound = favorite;
        weatherData.getBaseActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    weatherData.getMainActivity().OrderFavorites(favoriteFound, cityName, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tempUrlToRetry = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;
        retriedbeta = false;
        final RemoteCallTaskMovie task = new RemoteCallTaskMovie(xmlDataListener);
        new Thread(new Runnable() {
            public void run() {
                final JSONObject json = task.doInBackground(url);
                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        task.onPostExecute(json);
                    }
                });
            }
        }).start();
    }

    /**
     * Entries longer than 20 characters count as a position. They are turned into a postal code by
     * BrandLocation.getPostnummer on a background thread, the favorite is saved, and handleDataUI
     * runs on the UI thread. Shorter entries, for example a 4-character postal code, go straight
     * to handleDataUI on the calling thread.
     */
    final void handleData(final String postDesc, final boolean refreshRequest) {

        android.util.Log.d("dmi", "WhichISFirst 4 handledata");
        if (postDesc.length() > 20) // position
        {
            new Thread(new Runnable() {
                public void run() {
                    String postal = BrandLocation.getPostnummer(postDesc, weatherData);
                    weatherData.saveFavorite(true);
                    weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            handleDataUI(postal, refreshRequest);
                        }
                    });
                }
            }).start();
        } else
            handleDataUI(postDesc, refreshRequest);
    }

    /**
     * Runs on the UI thread. It refreshes the hour and radar tabs, reloads the weather tab, starts
     * the forecast fetch, saves cityOne under "postnummer" for non-water entries that may be
     * saved, and rebuilds the sun summary without humidity.
     */
    final void handleDataUI(String postcode, boolean refreshRequest) {
        if (weatherData.getHourTabFragment() != null) {
            weatherData.getHourTabFragment().updateHourTabData();
        }
        if (weatherData.getTabRadarFragment() != null)
            weatherData.getTabRadarFragment().updateRadarData();
        if (weatherData.getWeatherTabFragment() != null) {
            String postnummer_dmi = weatherData.getPostalCodeDmi();

            // While the service is down and a postal code is stored, the weather tab is skipped
            // here, because getYrData and onExecuteGetYrData reload it from that postal code.
            if (!dmiIsDown || postnummer_dmi.length() <= 0)
                weatherData.getWeatherTabFragment().handleData(postcode, refreshRequest);
        }

        getYrData();

        if (weatherData.isWater()) {
            String area1 = weatherData.getUrl1_water();
            String area1x = weatherData.getUrl1_2_water();
            Date currentTime = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(currentTime);
            String day  = (c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE);
            String month = (c.get(Calendar.MONTH) + 1 < 10 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
            String year  = Integer.toString(c.get(Calendar.YEAR));
            long msInDay = 1000 * 60 * 60 * 24;
            c.setTimeInMillis(c.getTimeInMillis() + msInDay);
            String day2  = (c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE);
            String month2 = (c.get(Calendar.MONTH) + 1 < 10 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
            String year2  = Integer.toString(c.get(Calendar.YEAR));
            c.setTimeInMillis(c.getTimeInMillis() + msInDay);
            String day3  = (c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE);
            String month3 = (c.get(Calendar.MONTH) + 1 < 10 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
            String year3  = Integer.toString(c.get(Calendar.YEAR));
        }


        // Only a saved, non-water entry is persisted, so a temporary lookup never replaces the
        // stored postal number.
        if (!weatherData.isDonotsaveEnteredNumber() && !weatherData.isWater()) {
            SharedPreferences mSharedPreferences = weatherData.getMainActivity().getSharedPreferences("DmiByvejrFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("postnummer", weatherData.getCityOne());
            editor.apply();
        }
        calculateSunsetNew(-1, weatherData);
    }

    /**
     * Finishes a location request. An unsaved entry is cleared and added to the favorites,
     * DailyService is queued without a notification, messages are cleared, the data is handled,
     * and the drawer title is refreshed.
     */
    final void postalRecevied(String postcode, String city, boolean refreshRequest) {
        if (weatherData.isDonotsaveEnteredNumber()) {
            weatherData.setDonotsaveEnteredNumber(false);
            weatherData.getMainActivity().OrderFavorites(postcode, city, false);
        }
        Intent intent = new Intent();
        intent.putExtra("shownotification", false);
        if (weatherData.getMainActivity() != null) {
            DailyService.enqueueWork(weatherData.getMainActivity(), intent);
            weatherData.clearMessages();
        }
        handleData(postcode, refreshRequest);
        weatherData.getMainActivity().setTitleDrawer();
    }

    /**
     * Returns true when the active network is connected or connecting. Otherwise, when msgAfter is
     * set and the activity is active, it shows an error dialog whose try-again button calls
     * showsite() with a refresh request.
     */
    private boolean isOnline(WeatherData weatherData, boolean msgAfter) {

        ConnectivityManager connManager = (ConnectivityManager) weatherData.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }

        if (msgAfter && weatherData.getMainActivity() != null && weatherData.getMainActivity().isActive == true)
            new AlertDialog.Builder(weatherData.getMainActivity()).setTitle(weatherData.getMainActivity().getString(R.string.error)).setPositiveButton(weatherData.getMainActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setNegativeButton(weatherData.getMainActivity().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showsite();
                }
            }).setMessage(weatherData.getMainActivity().getString(R.string.online_message)).create().show();
        return false;
    }

    /**
     * Runs on a background thread and returns [latitude, longitude]. Coordinates are tried in this
     * order: stored city coordinates when the names match, JSON in cityOne of 20 or more
     * characters, geocoding of names longer than 4 characters, the stored coordinates for an empty
     * cityOne, and geocoding with ",DK" otherwise. A geocoder result then overrides the
     * coordinates. An empty list comes back only when the lookup fails and the stored city
     * coordinates cannot be read either.
     */
    private List<Double> onExecuteGetYrData()
    {
        List<Double> latlong = new ArrayList<>();
        android.util.Log.d("dmi", "WhichISFirst 5 dd getyrdata");
        double longitude = 0;
        double latitude = 0;
        Address address = null;
        List<Address> addressList = null;
        try {
            Log.d("dmi", "response refreshyr" + weatherData.getCityLocationName() + weatherData.getCityOneName());
            // Reuses the stored coordinates when the current name matches the name they were
            // stored for, for example after an earlier location response, provided the longitude
            // is not 0.
            if ((weatherData.getCityOneName().compareTo(weatherData.getCityLocationName()) == 0) && weatherData.getCityLongitude().floatValue() != 0) {
                longitude = weatherData.getCityLongitude().floatValue();
                latitude = weatherData.getCityLatitude().floatValue();
                Log.d("dmi", "response refreshyr" + weatherData.getCityLongitude() + weatherData.getCityLatitude());

                android.util.Log.d("dmi", "WhichISFirst 6 a");
            } else if (weatherData.getCityOne().length() >= 20) {
                android.util.Log.d("dmi", "WhichISFirst 6 d");
                try {
                    JSONObject obj = new JSONObject(weatherData.getCityOne());
                    longitude = Double.parseDouble(obj.getString("long"));
                    latitude = Double.parseDouble(obj.getString("lat"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (weatherData.getCityOne().length() > 4) {
                // up to two geocoder attempts
                for (int y = 0; y < 2; y++) {
                    Geocoder coder = new Geocoder(weatherData.getMainActivity().getBaseContext(), Locale.getDefault());
                    Log.d("dmi", "getting from geocoder22");
                    addressList = coder.getFromLocationName(weatherData.getCityOneName(), 5);
                    if (addressList != null)
                        break;
                }
                CityPosInfo pos;
                // The web geocoder is asked only when the Geocoder gave nothing. When a list
                // exists, the coordinates are zeroed here and taken from its first address below.
                if (addressList == null && (pos = getPosFromHere(weatherData.getCityOneName())) != null) {
                    longitude = pos.longitude;
                    latitude = pos.latitude;
                } else {
                    longitude = 0;
                    latitude = 0;
                }
                android.util.Log.d("dmi", "WhichISFirst 6 b");
            } else if (weatherData.getCityOne().length() == 0) {
                longitude = weatherData.getLongitude();
                latitude = weatherData.getLatitude();
                android.util.Log.d("dmi", "WhichISFirst 6 c");
            } else {
                android.util.Log.d("dmi", "WhichISFirst 6 e");
                // up to two geocoder attempts
                for (int y = 0; y < 2; y++) {
                    Geocoder coder = new Geocoder(weatherData.getMainActivity().getBaseContext(), Locale.getDefault());
                    Log.d("dmi", "getting from geocoder23");
                    addressList = coder.getFromLocationName(weatherData.getCityOneName() + ",DK", 5);
                    if (addressList != null)
                        break;
                }
                CityPosInfo pos;
                if (addressList == null && (pos = getPosFromHere(weatherData.getCityOneName() + ",DK")) != null) {
                    longitude = pos.longitude;
                    latitude = pos.latitude;
                } else {
                    latitude = 0;
                    longitude = 0;
                }
            }

            Log.d("dmi", "address " + addressList);
            Log.d("dmi", "getCityOne " + weatherData.getCityOne());
            Log.d("dmi", "getCityOneName " + weatherData.getCityOneName());
            // With no address list, the coordinates computed above are stored and the location
            // name is marked as matching cityOneName.
            if (addressList == null) {
                weatherData.setLongitude(longitude);
                weatherData.setLatitude(latitude);
                weatherData.setCityLocationName(weatherData.getCityOneName());
            } else {
                address = addressList.get(0);
                longitude = address.getLongitude();
                latitude = address.getLatitude();
                // While the service is down, a Danish 4-digit postal code from the geocoder lets
                // the weather tab load by postal code; otherwise it is reloaded with the raw
                // cityOne and the stored postal code is cleared.
                if (dmiIsDown)
                {
                    String pnum = address.getPostalCode();
                    String countryCode = address.getCountryCode();
                    if (pnum != null && pnum.length() == 4 && countryCode.toUpperCase().contains("DK"))
                    {
                        weatherData.setPostalCodeDmi(pnum);
                        if (dmiIsDown && weatherData.getWeatherTabFragment() != null)
                        {
                            weatherData.getWeatherTabFragment().setNoOfImages();
                            weatherData.getWeatherTabFragment().handleData(pnum, true);

                        }
                    }
                    else
                    {
                        weatherData.setPostalCodeDmi("");
                        if (dmiIsDown &&  weatherData.getWeatherTabFragment() != null)
                        {
                            weatherData.getWeatherTabFragment().setNoOfImages();
                            weatherData.getWeatherTabFragment().handleData(weatherData.getCityOne(), true);
                        }
                    }
                }
                weatherData.setLongitude(longitude);
                weatherData.setLatitude(latitude);
                weatherData.setCityLocationName(weatherData.getCityOneName());
            }
            String timezone = weatherData.getTimeZone();
        } catch (Exception e) {
            try {
                longitude = weatherData.getCityLongitude().floatValue();
                latitude = weatherData.getCityLatitude().floatValue();
                Log.d("dmi", "MY_ERROR : ############Address Not Found" + latitude + longitude);
                address = null;
            } catch (Exception e2)
            {
                android.util.Log.d("dmi", "WhichISFirst 5 Ee getyrdata");
                e2.printStackTrace();
                return latlong;
            }
        }
        try {
            android.location.Location locationGPS = null;
            // The last known position is read only when a location helper exists and a fine or
            // coarse location permission is granted.
            if (weatherData.getMainActivity().handleLocation != null && (ContextCompat.checkSelfPermission(weatherData.getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(weatherData.getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationGPS = weatherData.getMainActivity().handleLocation.getLastKnownLocation();
            }

            // Both coordinates must be nonzero to be used. Example: latitude 0 with longitude 10
            // falls through to the address, then the last known position, then fixed defaults.
            if (longitude != 0 && latitude != 0) {
                latlong.add(0, latitude);
                latlong.add(1, longitude);
            } else if (address != null) {
                latlong.add(0, address.getLatitude());
                latlong.add(1, address.getLongitude());
            } else if (locationGPS != null) {
                latlong.add(0, locationGPS.getLatitude());
                latlong.add(1, locationGPS.getLongitude());
            } else {
                latlong.add(0, 55.676097);
                latlong.add(1, 12.568337);
            }

            return latlong;
        } catch (Exception e)
        {
            android.util.Log.d("dmi", "WhichISFirst 5 Ee getyrdata");
            e.printStackTrace();
        }
        return latlong;
    }

    /**
     * The last location request URL, written with every location request.
     */
    private String tempUrlToRetry = "";
    /**
     * The last forecast URL built by postExecuteGetYrData, reused by the timezone listener and by
     * each retry in handleYrData.
     */
    String yrUrl = "";

    /**
     * Runs on the UI thread with the coordinates from onExecuteGetYrData, after the failure
     * handling below. While the service is down and either no timezone is saved or getCityLocation
     * reports a new location, the coordinates are stored and a timezone lookup comes before the
     * forecast. Otherwise the saved timezone is restored when the service is down, and the
     * forecast is fetched directly.
     */
    private void postExecuteGetYrData(List<Double> latlong)
    {
        // An empty or one-element list means no coordinates were found. The lookup is retried up
        // to 5 times, 100 ms apart, and then the yr tab shows an error. This counter is shared
        // with handleYrData, and kept across getYrData, which resets it.
        if (latlong == null || latlong.size() <= 1) {
            gettingYrData = false;
            if (retries < 5) {
                retries++;
                // Handler() binds to the looper of the current thread, which here is the UI thread
                // because this method is posted with runOnUiThread.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int tries = retries;
                        getYrData();
                        retries = tries;
                    }
                };
                Log.d("dni", "response yr" + retries);

                handler.postDelayed(runnable, 100);
            } else {
                if (weatherData.getYrTabFragment() != null)
                    weatherData.getYrTabFragment().showError();
            }
            return;
        }
        // Locale.ENGLISH keeps a dot as the decimal separator, and %.4g keeps four significant
        // digits. Example: 55.676097 becomes "55.68" and 8.5 becomes "8.500".
        String sLatitude = String.format(Locale.ENGLISH, "%.4g", latlong.get(0));
        String sLongitude = String.format(Locale.ENGLISH, "%.4g", latlong.get(1));
        String savedTimeZone = weatherData.getTimeZoneSaved();
        boolean enteredNew = false;
        enteredNew = weatherData.getCityLocation(weatherData.getMainActivity());
        yrUrl = "https://aa052wdd2oxt4w195.api.met.no/weatherapi/locationforecast/2.0/classic?lat=" + sLatitude + ";lon=" + sLongitude;

        if (dmiIsDown && (savedTimeZone.length() == 0 || enteredNew)) {
            android.util.Log.d("dmi", "WhichISFirst 6 AA");
            weatherData.setCityLongitude(latlong.get(1));
            weatherData.setCityLatitude(latlong.get(0));

            String urljson = "https://secure.geonames.org/timezoneJSON?lat=" + sLatitude + "&lng=" + sLongitude + "&username=YOUR_GEONAMES_USERNAME";
            urlThread(urljson, jsonTimeZoneListener, weatherData);
        } else {
            android.util.Log.d("dmi", "WhichISFirst 6 BB");
            if (dmiIsDown && savedTimeZone.length() != 0)
                weatherData.setTimeZone(savedTimeZone);
            retries = 0;
            final XmlYrCallTask task = new XmlYrCallTask(xmlYrListener, weatherData.getMainActivity());
            new Thread(new Runnable() {
                public void run() {
                    final XmlCommonData xmlData = task.doInBackground(yrUrl);
                    weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            android.util.Log.d("dmi", "WhichISFirst 7AA handleyrdata");
                            handleYrData(xmlData, true);
                            gettingYrData = false;
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Upper bound on forecast refetches in handleYrData.
     */
    private final int RETRY = 4;

    /**
     * Listener handed to each XmlYrCallTask; it handles a result the same way as the inline
     * UI-thread runnables and clears the in-progress flag.
     */
    private XmlYrCallTask.XmlYrCallListener xmlYrListener = new XmlYrCallTask.XmlYrCallListener() {
        @Override
        public void onRemoteCallComplete(XmlCommonData xmlData) {
            android.util.Log.d("dmi", "WhichISFirst 7AA handleyrdata");
            handleYrData(xmlData, true);
            gettingYrData = false;
        }
    };


    /**
     * One counter shared by the coordinate retries in postExecuteGetYrData and the forecast
     * retries in handleYrData; each fresh start sets it to 0.
     */
    private int retries = 0;


    /**
     * Guards against overlapping fetches. getYrData sets it, and it is cleared after a forecast is
     * handled or a coordinate lookup fails.
     */
    private boolean gettingYrData = false;

    /**
     * Returns true only when a new fetch was started. It returns false while a fetch is running,
     * for water entries, and when there is no model or activity. When XmlCommonData.getNewData
     * says no new data is needed, the stored forecast is shown instead, and while the service is
     * down a stored 4-digit postal code reloads the weather tab.
     */
    @SuppressLint("StaticFieldLeak")
    public boolean getYrData() {
        android.util.Log.d("dmi", "WhichISFirst 5 getyrdata");
        if (gettingYrData)
        {
            android.util.Log.d("dmi", "WhichISFirst 5 AA getyrdata");
            return false;
        }

        if (weatherData == null || weatherData.isWater() || weatherData.getBaseActivity() == null)
        {
            android.util.Log.d("dmi", "WhichISFirst 5 AA getyrdata");
            return false;
        }
        retries = 0;
        if (!XmlCommonData.getNewData(weatherData.getMainActivity(), "")) {
            handleYrData(null, false);
            android.util.Log.d("dmi", "use old yr data" + dmiIsDown + weatherData.getPostalCodeDmi());
            if (dmiIsDown && weatherData.getPostalCodeDmi().length() == 4) {
                if (weatherData.getWeatherTabFragment() != null) {
                    weatherData.getWeatherTabFragment().setNoOfImages();
                    weatherData.getWeatherTabFragment().handleData(weatherData.getPostalCodeDmi(), true);
                }
            }
            android.util.Log.d("dmi", "WhichISFirst 5 BB getyrdata");
            return false;
        }
        gettingYrData = true;
        android.util.Log.d("dmi", "WhichISFirst 5 CC getyrdata");
        new Thread(new Runnable() {
            public void run() {
                final List<Double> latlong = onExecuteGetYrData();
                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        postExecuteGetYrData(latlong);
                    }
                });
            }
        }).start();
        return true;
    }

    private void runINThread()
    {

    }

    /**
     * Receives the timezone lookup started by postExecuteGetYrData, then always continues with the
     * forecast fetch from yrUrl, whether or not the lookup succeeded.
     */
    private RemoteCallTaskMovie.RemoteCallTaskMovieListener jsonTimeZoneListener = new RemoteCallTaskMovie.RemoteCallTaskMovieListener() {
        @Override
        public void onRemoteCallTaskMovieComplete(JSONObject json) {
            // The default zone is set first, so a null or malformed response still leaves a usable
            // zone. Only a parsed timezoneId is saved and triggers a new sun summary.
            weatherData.setTimeZone("Europe/Copenhagen");
            if (json != null) {
                try {
                    String timezone = json.getString("timezoneId");
                    weatherData.setTimeZone(timezone);
                    weatherData.setTimeZoneSaved(timezone);

                    calculateSunsetNew(-1, weatherData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Log.d("dmi", yrUrl);
            retries = 0;
            final XmlYrCallTask task = new XmlYrCallTask(xmlYrListener, weatherData.getMainActivity());
            new Thread(new Runnable() {
                public void run() {
                    final XmlCommonData xmlData = task.doInBackground(yrUrl);
                    weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            android.util.Log.d("dmi", "WhichISFirst 7AA handleyrdata");
                            handleYrData(xmlData, true);
                            gettingYrData = false;
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Does nothing without a model or activity, so callbacks that arrive after the activity is
     * gone do not reach it.
     */
    public void setRefreshing(boolean value) {
        if (weatherData == null || weatherData.getBaseActivity() == null)
            return;
        weatherData.setRefreshing(value);
    }

    /**
     * A null result with retries used up, or with retry false, falls back to the stored forecast,
     * and that fallback is treated as missing when it has no hourly temperatures. Data is shown in
     * the day, yr and graph tabs. Missing data raises retries and refetches while retries ≤ RETRY.
     * Example: retries start at 0, failures raise them to 1 through 4 with a refetch each time,
     * then the stored fallback is tried, and if it is empty the tabs show errors.
     */
    void handleYrData(XmlCommonData xmlData, boolean retry) {
        android.util.Log.d("dmi", "WhichISFirst 7 handleyrdata");
        if (xmlData == null && (retries >= RETRY || !retry)) {
            xmlData = new XmlCommonData(null, "");
            Log.d("dmi", "yr was null yrtab");
            if (weatherData.getMainActivity() == null)
                return;
            xmlData.setContext(weatherData.getMainActivity());
            if (xmlData.getHourdatatemp().size() == 0) {
                Log.d("dmi", "arraylist was null");
                xmlData = null;
            }
        }
        if (xmlData != null) {
            if (weatherData.getYrDayTabFragment() != null) {
                // The day tab is first switched with false/true and then with true/false, in this
                // order.
                weatherData.getYrDayTabFragment().showYrDayTab(false, true);
                weatherData.getYrDayTabFragment().showYrDayTab(true, false);
            }
            if (weatherData.getYrTabFragment() != null) {
                weatherData.getYrTabFragment().showYrTab(xmlData, true);
            }
            if (weatherData.getGraphTabFragment() != null) {
                weatherData.getGraphTabFragment().refreshGraphs(xmlData, weatherData.getTimeZone(), "");
            }
        } else {
            retries++;
            if (retries <= RETRY) {
                Log.d("dmi", "retry" + retries);
                final XmlYrCallTask task = new XmlYrCallTask(xmlYrListener, weatherData.getMainActivity());
                new Thread(new Runnable() {
                    public void run() {
                        final XmlCommonData xmlData = task.doInBackground(yrUrl);
                        weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                android.util.Log.d("dmi", "WhichISFirst 7AA handleyrdata");
                                handleYrData(xmlData, true);
                                gettingYrData = false;
                            }
                        });
                    }
                }).start();
            } else {
                if (weatherData.getYrDayTabFragment() != null)
                    weatherData.getYrDayTabFragment().showError();
                if (weatherData != null && weatherData.getYrTabFragment() != null)
                    weatherData.getYrTabFragment().showError();
                // After the last retry the graph tab is still refreshed, and it is given null
                // data.
                if (weatherData.getGraphTabFragment() != null)
                    weatherData.getGraphTabFragment().refreshGraphs(xmlData, weatherData.getTimeZone(), "");
            }
        }
    }

    /**
     * Same as showsite(true): the load counts as a requested refresh.
     */
    public void showsite() {
        showsite(true);
    }

    /**
     * Main entry for loading the weather. It checks connectivity, records the refresh flag, writes
     * editor data and, under a lock on the model, checks SSL and picks the entered number.
     * Non-water entries clear the graphs, show the refresh indicator and go to showSiteUI, after a
     * background position-to-postal conversion when longer than 20 characters. Water entries go
     * straight to handleData and reload any old postal code. Offline only stops the refresh
     * indicator.
     */
    public void showsite(boolean refreshRequestd) {
        boolean connected = isOnline(weatherData, true);
        android.util.Log.d("dmi", "showsite");
        refreshRequested = refreshRequestd;
        weatherData.writeEditorData();
        // The lock covers only the setup; the threads started inside it run after it is released.
        synchronized (weatherData) {
            BaseActivity.checkSSL(weatherData.getMainActivity().getApplicationContext());

            if (connected && weatherData.getCityOne() != null) {
                String enteredNumber;
                if (weatherData.isDonotsaveEnteredNumber()) {
                    enteredNumber = weatherData.getCity();
                    weatherData.setWater(false);
                } else {
                    enteredNumber = weatherData.getCityOne();
                    weatherData.setWater(weatherData.getCityOneWater());
                }
                Log.d("dmi", "isDonotsaveEnteredNumber graph" + weatherData.isDonotsaveEnteredNumber());


                Log.d("dmi", "enteredNumber" + enteredNumber);
                Log.d("dmi", "enteredNumber" + weatherData.getCityOne());

                Log.d("dmi", "weatherData.isWater(" + weatherData.isWater());

                retriedbeta = false;

                if (!weatherData.isWater()) {
                    if (weatherData.getGraphTabFragment() != null)
                        weatherData.getGraphTabFragment().clearData();

                    setRefreshing(true);


                    String enteredNumberLong = weatherData.getLongNumber();
                    // An unsaved 4-character entry is replaced by the stored long number when one
                    // exists, so the request goes by id instead of through postal-code geocoding.
                    if (enteredNumberLong != null && enteredNumberLong.length() > 0 && enteredNumber.length() == 4 && weatherData.isDonotsaveEnteredNumber()) {
                        enteredNumber = enteredNumberLong;
                        Log.d("dmi", "enteredNumberLongGraph" + enteredNumberLong);
                    }

                    if (enteredNumber.length() > 20) // position
                    {
                        final String position = enteredNumber;
                        new Thread(new Runnable() {
                            public void run() {
                                String postal = BrandLocation.getPostnummer(position, weatherData);
                                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        showSiteUI(postal);
                                    }
                                });
                            }
                        }).start();
                    } else
                        showSiteUI(enteredNumber);
                } else {
                    handleData(enteredNumber, refreshRequestd);
                    if (weatherData.getWeatherTabFragment() != null) {
                        String old_posta = weatherData.getOldPostalCode();
                        if (old_posta.length() > 0) {

                            weatherData.getWeatherTabFragment().handleData(old_posta, true);
                        }
                    }
                }
            } else
                setRefreshing(false);

            return;
        }
    }

    /**
     * Runs on a background thread and stores coordinates for a request by longitude and latitude.
     * Names of 5 to 19 characters are geocoded as they are, an empty cityOne uses the stored
     * coordinates, 1 to 4 characters are geocoded with ",DK", and 20 or more are parsed as JSON.
     * Coordinates that stay 0 become the last known position or fixed defaults, and they are
     * written as both plain and city coordinates.
     */
    private void setLocationInfoForBeta() {
        List<Address> address_beta = null;
        double longitude = 0;
        double latitude = 0;
        try {
            // These reused coordinates can still be overwritten by any of the branches below.
            if ((weatherData.getCityOneName().compareTo(weatherData.getCityLocationName()) == 0) && weatherData.getCityLongitude().floatValue() != 0) {
                longitude = weatherData.getCityLongitude().floatValue();
                latitude = weatherData.getCityLatitude().floatValue();
            }
            if (weatherData.getCityOne().length() > 4 && weatherData.getCityOne().length() < 20) {
                Log.d("dmi", "getting from geocoder20");
                // up to two geocoder attempts
                for (int y = 0; y < 2; y++) {
                    Geocoder coder = new Geocoder(weatherData.getMainActivity().getApplicationContext(), Locale.getDefault());
                    address_beta = coder.getFromLocationName(weatherData.getCityOneName(), 5);
                    if (address_beta != null)
                        break;
                }
                if (address_beta == null) {
                    CityPosInfo pos = getPosFromHere(weatherData.getCityOneName());
                    if (pos != null) {
                        longitude = pos.longitude;
                        latitude = pos.latitude;
                    }
                }
            } else if (weatherData.getCityOne().length() == 0)
            {
                longitude = weatherData.getLongitude();
                latitude = weatherData.getLatitude();
            }
            else if (weatherData.getCityOne().length() < 20) {
                Log.d("dmi", "getting from geocoder21");
                // up to two geocoder attempts
                for (int y = 0; y < 2; y++) {
                    Geocoder coder = new Geocoder(weatherData.getMainActivity().getApplicationContext(), Locale.getDefault());
                    address_beta = coder.getFromLocationName(weatherData.getCityOneName() + ",DK", 5);
                    if (address_beta != null)
                        break;
                }
                if (address_beta == null) {
                    CityPosInfo pos = getPosFromHere(weatherData.getCityOneName() + ",DK");
                    if (pos != null) {
                        longitude = pos.longitude;
                        latitude = pos.latitude;
                    }
                }

            } else {
                try {
                    JSONObject obj = new JSONObject(weatherData.getCityOne());
                    longitude = Double.parseDouble(obj.getString("long"));
                    latitude = Double.parseDouble(obj.getString("lat"));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A cityOne that does not parse returns without storing anything, so
                    // showSiteUI's follow-up request uses the coordinates already in the model.
                    return;
                }

            }

            Log.d("dmi", "address " + address_beta);
            Log.d("dmi", "getCityOne " + weatherData.getCityOne());
            Log.d("dmi", "getCityOneName beta" + weatherData.getCityOneName());
            if (address_beta != null) {
                Address address2 = address_beta.get(0);
                longitude = address2.getLongitude();
                latitude = address2.getLatitude();
                // While the service is down, the first address's postal code loads the weather tab
                // in the same way as in onExecuteGetYrData.
                if (dmiIsDown)
                {
                    String pnum = address2.getPostalCode();
                    String countryCode = address2.getCountryCode();
                    if (pnum != null && pnum.length() == 4 && countryCode.toUpperCase().contains("DK"))
                    {
                        weatherData.setPostalCodeDmi(pnum);
                        if (dmiIsDown && weatherData.getWeatherTabFragment() != null)
                        {
                            weatherData.getWeatherTabFragment().setNoOfImages();
                            weatherData.getWeatherTabFragment().handleData(pnum, true);

                        }
                    }
                    else
                    {
                        weatherData.setPostalCodeDmi("");
                        if (dmiIsDown &&  weatherData.getWeatherTabFragment() != null)
                        {
                            weatherData.getWeatherTabFragment().setNoOfImages();
                            weatherData.getWeatherTabFragment().handleData(weatherData.getCityOne(), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            try {
                Log.d("dmi", "MY_ERROR : ############Address Not Found");
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace(); return;
            }
        }
        try {
            android.location.Location locationGPS = null;
            if (weatherData.getMainActivity().handleLocation != null && (ContextCompat.checkSelfPermission(weatherData.getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(weatherData.getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationGPS = weatherData.getMainActivity().handleLocation.getLastKnownLocation();
            }

            // If either coordinate is 0, the last known position is used when available, otherwise
            // fixed defaults.
            if (longitude == 0 || latitude == 0) {
                if (locationGPS != null) {
                    latitude = locationGPS.getLatitude();
                    longitude = locationGPS.getLongitude();
                } else {
                    latitude = 55.676097;
                    longitude = 12.568337;
                }
            }

            weatherData.setLongitude(longitude);
            weatherData.setLatitude(latitude);
            weatherData.setCityLongitude(longitude);
            weatherData.setCityLatitude(latitude);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks a request route. An unsaved 4-character entry is geocoded as a postal code. An entry
     * longer than 5 characters is requested by id unless getCityLocation is true. Anything else
     * has its coordinates resolved on a background thread before a request by longitude and
     * latitude. Each route delivers its JSON to xmlDataListener.
     */
    private void showSiteUI(final String enteredNumber) {
        String url;
        url = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&id=" + enteredNumber;
        tempUrlToRetry = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&id=" + enteredNumber;
        if (enteredNumber.length() == 4 && weatherData.isDonotsaveEnteredNumber()) {
            String postalcode = enteredNumber;
            postalcode = postalcode.contentEquals("1000") ? "1002" : postalcode;
            getLocFromLocation(postalcode);
        } else if (enteredNumber.length() > 5 && !weatherData.getCityLocation(weatherData.getMainActivity())) {
            if (weatherData.isDonotsaveEnteredNumber())
                urlThread(url, xmlDataListener, weatherData);
            else
                urlThread(url, xmlDataListener, weatherData);
        } else {
            new Thread(new Runnable() {
                public void run() {

                    setLocationInfoForBeta();

                    weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Double longitude = weatherData.getLongitude();

                            Double latitude = weatherData.getLatitude();
                            String url = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + longitude + "&lat=" + latitude;
                            tempUrlToRetry = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + longitude + "&lat=" + latitude;
                            urlThread(url, xmlDataListener, weatherData);
                        }
                    });
                }
            }).start();
        }
        // Called right away, without waiting for the location request to finish, so the forecast
        // fetch and old postal reload start in parallel with it.
        showSiteUI();
    }




    /**
     * Fetches a JSON array on a new thread and passes it to the task's onPostExecute on the UI
     * thread; weatherData must have an activity by the time the fetch finishes.
     */
    public static void urlJsonArrayThread(final String urlstring, final ReadJsonArray.RemoteWorldCityTaskListener listener, final WeatherData weatherData) {
        final ReadJsonArray task = new ReadJsonArray(listener);
        new Thread(new Runnable() {
            public void run() {
                final JSONArray json = task.doInBackground(urlstring);
                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        task.onPostExecute(json);
                    }
                });
            }
        }).start();
    }


    /**
     * Fetches a JSON object on a new thread and passes it to the task's onPostExecute on the UI
     * thread. Every location, timezone and moon-independent request in this class goes through
     * this path.
     */
    public static void urlThread( final String urlstring, final RemoteCallTaskMovie.RemoteCallTaskMovieListener listener, final WeatherData weatherData) {
        final RemoteCallTaskMovie task = new RemoteCallTaskMovie(listener);
        new Thread(new Runnable() {
            public void run() {
                final JSONObject json = task.doInBackground(urlstring);
                weatherData.getBaseActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        task.onPostExecute(json);
                    }
                });
            }
        }).start();
    }


    /**
     * Starts the forecast fetch and reloads the weather tab from an old postal code when one is
     * stored.
     */
    private void showSiteUI() {
        getYrData();

        if (weatherData.getWeatherTabFragment() != null) {
            String old_posta = weatherData.getOldPostalCode();
            if (old_posta.length() > 0) {

                weatherData.getWeatherTabFragment().handleData(old_posta, true);
            }
        }
    }




    /**
     * Maps the moonphase value into symbol bands. Below 20 gives symbol0 and 342 up to 361 gives
     * symbol1. The bands in between count up from 1 to 17 for the southern hemisphere and down
     * from 18 to 2 for the northern. Example: 45 falls under 60, giving symbol17 in the north and
     * symbol2 in the south. Values of 361 or more, and NaN, where every comparison is false, give
     * symbol0.
     */
    public static String getMoonPhaseString(float repr, boolean southern)
    {
        String moonPhase = "moon_phase_symbol1";
        if (repr < 20) {return moonPhase = "moon_phase_symbol0";
        } else if (repr < 40) { return  moonPhase = southern ?  "moon_phase_symbol1" : "moon_phase_symbol18";
        } else if (repr < 60) { return  moonPhase = southern ? "moon_phase_symbol2" : "moon_phase_symbol17";
        } else if (repr < 80) { return  moonPhase = southern ? "moon_phase_symbol3" : "moon_phase_symbol16";
        } else if (repr < 100) { return  moonPhase = southern ? "moon_phase_symbol4" : "moon_phase_symbol15";
        } else if (repr < 115) { return  moonPhase = southern ? "moon_phase_symbol5" : "moon_phase_symbol14";
        } else if (repr < 132) { return  moonPhase = southern ? "moon_phase_symbol6" : "moon_phase_symbol13";
        } else if (repr < 153) { return  moonPhase = southern ? "moon_phase_symbol7" : "moon_phase_symbol12";
        } else if (repr < 170) { return  moonPhase = southern ? "moon_phase_symbol8" : "moon_phase_symbol11";
        } else if (repr < 190) { return  moonPhase = southern ? "moon_phase_symbol9" : "moon_phase_symbol10";
        } else if (repr < 210) { return  moonPhase = southern ? "moon_phase_symbol10" : "moon_phase_symbol9";
        } else if (repr < 230) { return  moonPhase = southern ? "moon_phase_symbol11" : "moon_phase_symbol8";
        } else if (repr < 250) { return  moonPhase = southern ? "moon_phase_symbol12" : "moon_phase_symbol7";
        } else if (repr < 270) { return  moonPhase = southern ? "moon_phase_symbol13" : "moon_phase_symbol6";
        } else if (repr < 289) { return  moonPhase = southern ? "moon_phase_symbol14" : "moon_phase_symbol5";
        } else if (repr < 308) { return  moonPhase = southern ? "moon_phase_symbol15" : "moon_phase_symbol4";
        } else if (repr < 326) { return moonPhase = southern ?  "moon_phase_symbol16" : "moon_phase_symbol3";
        } else if (repr < 342) { return  moonPhase = southern ? "moon_phase_symbol17" : "moon_phase_symbol2";
        } else if (repr < 361) { return  moonPhase = "moon_phase_symbol1";}
        return moonPhase = "moon_phase_symbol0";
    }

    /**
     * Replaces the model for every later step, including callbacks of requests already in flight,
     * because they read the field when they run.
     */
    public void setWeatherData(WeatherData weatherData)
    {
        this.weatherData = weatherData;
    }
}

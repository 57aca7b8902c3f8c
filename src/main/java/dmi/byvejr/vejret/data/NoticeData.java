/*
 * Turns a forecast and published weather warnings into pending notifications. readAllNotifications
 * turns the saved location into a forecast URL. readDataSync checks that forecast against the
 * user's limits for temperature, gust, mean wind, precipitation and UV, and readNoticesBeta
 * fetches warning texts for the selected areas, the device location and optionally the whole of
 * Denmark. Each new notification is added through setNotificationInfo to four lists owned by the
 * caller, while clearing a notification goes straight to NotificationManager. The on/off state of
 * each kind is kept in WeatherData between runs, so a kind sends a notification only when its
 * state changes.
 */
package dmi.byvejr.vejret.data;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.collection.ArrayMap;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.RemoteCallTaskMovie;
import dmi.byvejr.vejret.kommune.CheckboxListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeData {

    Context context;
    /**
     * These four lists are filled in step by setNotificationInfo, so the same index in each
     * describes one notification. They are the caller's lists, held by reference, so entries added
     * here are visible to the caller; this class never posts from them.
     */
    List<String> notificationTitles;
    List<String> notificationTexts;
    List<Integer> notificationIds;
    List<Integer> notificationIcons;

    private int varselsRead=0;
    /**
     * Base for warning notification ids. readAllNotifications sets it to 0, readNoticesBeta sets
     * it to the number of stored warnings, and it then rises once for each icon first seen within
     * one area's response.
     */
    private int showWarning=0;
    /**
     * Running extremes during one forecast scan. Each starts at the user's limit and is raised
     * (lowered for an under-temperature limit) by the check methods. After the loop each holds the
     * most extreme value past the limit. saveprecip is kept at ten times the reading during the
     * scan.
     */
    private  double savetemp =0;
    private  double saveprecip = 0;
    private  double savewind = 0;
    private  double savewindavg = 0;
    private  double saveuv = 0;
    /**
     * Set when the matching value passed its limit at least once during the scan; show is the flag
     * for temperature.
     */
    private  boolean show = false;
    private  boolean showwind = false;
    private  boolean showwindavg = false;
    private  boolean showuv = false;
    private  boolean showprecip = false;
    /**
     * Forecast endpoint prefix. readAllNotifications appends the saved city id to it unless a
     * postal code lookup replaces the whole URL with a coordinate query.
     */
    private static String hourUrl ="https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&id=";

    public NoticeData(Context context, List<String> notificationTitles,List<String> notificationTexts,
                      List<Integer> notificationIds,List<Integer> notificationIcons){
       this.context=context;
       this.notificationTitles=notificationTitles;
       this.notificationTexts=notificationTexts;
       this.notificationIds=notificationIds;
       this.notificationIcons=notificationIcons;
    }


    /**
     * Cancels the notifications with ids 2 up to WeatherData.varselTypeEWS.length + 1. It is
     * called only when no area warning was seen in any response.
     */
    private void cancelWarnings(){
        for (int i = 0; i < WeatherData.varselTypeEWS.length; i++) {
           NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(i + 2);
        }
    }


    /**
     * Keeps a running peak. The parameter shadows the field and callers pass the field itself, so
     * this returns true only when a value beats both the limit and every earlier gust. With limit
     * 15 and gusts 14, 17, 16, 19 it returns true for 17 and 19, leaving savewind at 19 and the
     * date of the 19.
     */
    private boolean checkWind(double value,double savewind){
        if(value>savewind){
            this.savewind=value;
            showwind=true;
            return true;
        }
        return false;
    }

    /**
     * Same running-peak rule as checkWind, applied to the mean wind speed.
     */
    private boolean checkWindAvg(double value,double savewindavg){
        if(value>savewindavg){
            this.savewindavg=value;
            showwindavg=true;
            return true;
        }
        return false;
    }

    /**
     * Compares against a threshold in real units but stores the new peak times ten, which is why
     * readDataSync passes saveprecip/10. With a loaded limit of 50 the first call compares with
     * 5.0. A reading of 6.2 then stores 62, so the next reading must exceed 6.2.
     */
    private boolean checkPrecip(double value,double saveprecip){
        if(value>saveprecip){
            this.saveprecip=(value*10);
            showprecip=true;
            return true;
        }
        return false;
    }

    /**
     * Tracks the maximum when over is true and the minimum otherwise. With an under limit of 0 and
     * readings 2, -1, -3, -2 it returns true for -1 and -3, ending with savetemp at -3.
     */
    private boolean checkTemp(double numTemp,boolean over,double savetemp){
        if(over){
            if(numTemp>savetemp) {
                this.savetemp=numTemp;
                show=true;
                return true;
            }
        }else {
            if(numTemp<savetemp) {
                this.savetemp=numTemp;
                show=true;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id field from the forecast service's lookup for the last known device position.
     * It returns null when location warnings are off, the lookup yields nothing or any step
     * throws. When no last fix exists, location is null and the NullPointerException at
     * getLongitude lands in the generic catch.
     */
    private String getCityIdFromLocation() {
        String stationCode=null;
        boolean useLocation=WeatherData.getWarningFromLocation(context);
        if(useLocation) {
            Log.d("dmi","noticeservice fromlocation");
            try {
                Criteria criteria = new Criteria();

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                String provider = locationManager.getBestProvider(criteria, false);
                Location location = locationManager.getLastKnownLocation(provider);


                Double lng = location.getLongitude();
                Double lat = location.getLatitude();

                // Same forecast endpoint as hourUrl, but keyed by coordinates; only the returned
                // id is kept.
                String url = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;
                Log.d("dmi","noticeservice position "+url);
                JSONObject obj;

                obj = RemoteCallTaskMovie.readData(url);
                if (obj != null) {
                    try {
                        // city and country are read only for logging. A missing field throws
                        // JSONException before id is read, leaving stationCode null.
                        String city = obj.getString("city");
                        String postal = null;

                        String country = obj.getString("country");
                        Log.d("dmi","getfrom location "+city+postal+country);
                        stationCode=obj.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (SecurityException e) {
                // getLastKnownLocation throws SecurityException without location permission; the
                // method then returns null.
                e.printStackTrace();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return stationCode;
    }

    /**
     * Checks up to 45 forecast entries against the user's limits. Then, for each enabled kind, it
     * updates the stored warning title and text and queues a notification when the state changes.
     * A null object or every kind disabled does nothing. A JSONException or ParseException before
     * the UV block ends the whole method, so the remaining kinds are not updated in that run.
     */
    private void readDataSync(JSONObject obj) {
        // These locals say which kinds the user enabled. The fields of the same names, read
        // through this., record whether a limit was passed.
        boolean showtemp = WeatherData.getTemperatureWarningCheckbox(context);
        boolean showwind = WeatherData.getWindWarningCheckbox(context);
        boolean showprecip = WeatherData.getPrecipWarningCheckbox(context);
        boolean showwindavg = WeatherData.getWindAvgWarningCheckbox(context);
        boolean showuv = WeatherData.getUvWarningCheckbox(context);
        if (obj != null && (showtemp ||showwind||showprecip||showwindavg||showuv)) {
            // Each call starts from the stored limits, so peaks from an earlier call on this
            // instance are discarded.
            int tempSaveVal = WeatherData.loadTemperatureLimit(context);
            savewind = (double) WeatherData.loadWindLimit(context);
            saveprecip = (double) WeatherData.loadPrecipLimit(context);
            saveuv = (double) WeatherData.loadUVLimit(context);
            savewindavg = (double) WeatherData.loadWindAvgLimit(context);
            boolean over=WeatherData.loadTemperatureLimitOver(context);
            savetemp = tempSaveVal;
            show=false;
            this.showwind=false;
            this.showprecip=false;
            // Each holds the formatted day of the entry that set the current peak for its kind,
            // and stays empty when no value passes.
            String dateTemperature="";
            String dateWinds="";
            String datePrecip="";
            String dateWindsAvg="";

            JSONArray items;
            try {
                items = obj.getJSONArray("timeserie");
                JSONArray aggItems = null;
                // aggData holds the daily values used for UV. If it is missing the scan goes on
                // and only the UV block is skipped.
                try {
                    aggItems = obj.getJSONArray("aggData");
                } catch(Exception e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < items.length() && i<45; i++) {
                    JSONObject job = items.getJSONObject(i);
                    double numTemp;
                    final String dateTime;
                    try {
                        numTemp=job.getDouble("temp");
                        dateTime = job.getString("time");
                    }catch (JSONException ex){
                        // entries without temperature or time are skipped
                        continue;
                    }

                    // windSpeed is required. A missing one throws out of the loop into the outer
                    // catch and ends the method.
                    double numWindSpeed=job.getDouble("windSpeed");
                    double numWindMax=numWindSpeed;
                    try {
                        numWindMax=job.getDouble("windGust");
                    }catch (JSONException ex){
                        // no gust value, fall back to the mean wind speed
                    }

                    //precip1 precip3 precip6
                    double numPrecip;
                    // Uses the longest accumulation present: precip6 first, then precip3, then
                    // precip1. If none exists, the JSONException ends the method.
                    try {
                        numPrecip=job.getDouble("precip6");
                    }catch (JSONException ex){
                        try {
                            numPrecip=job.getDouble("precip3");
                        }catch (JSONException ex2){
                            numPrecip=job.getDouble("precip1");
                        }

                    }
                    Log.d("dmi","datavarseltemperature"+numPrecip);
                    Log.d("dmi","datavarselsavetemp"+saveprecip);

                    // Each check updates its peak before the date is formatted, so the date kept
                    // belongs to the entry that set the final peak. Times arrive as yyyyMMddHHmmss
                    // and are shown as weekday, day, month and year in the device locale; a
                    // malformed time throws ParseException and ends the method.
                    if(checkTemp(numTemp,over,savetemp)) {
                        Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(dateTime);
                        dateTemperature = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault()).format(date);
                    }

                    if(checkWind(numWindMax,savewind)) {
                        Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(dateTime);
                        dateWinds = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault()).format(date);
                    }

                    if(checkWindAvg(numWindSpeed,savewindavg)) {
                        Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(dateTime);
                        dateWindsAvg = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault()).format(date);
                    }
                    // The threshold is divided by 10 because checkPrecip stores its peak at ten
                    // times the reading.
                    if(checkPrecip(numPrecip,saveprecip/10)) {
                        Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(dateTime);
                        datePrecip = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault()).format(date);
                    }
                }
                // The stored title and text are set when the limit was passed and blanked
                // otherwise, so they describe only this scan.
                if(showtemp) {
                    if (show) {
                        if(over) {
                            // The int cast truncates toward zero, so a peak of 28.9 is shown as 28
                            // and -3.7 as -3.
                            WeatherData.setTemperatureWarningText(context, dateTemperature+" "+context.getString(R.string.temperature)+" " + ((int) savetemp) + '\u00B0' + "C");
                            WeatherData.setTemperatureWarningTitle(context, context.getString(R.string.temperature_over_warning));
                        }else{
                            WeatherData.setTemperatureWarningText(context, dateTemperature+" "+context.getString(R.string.temperature)+" " + ((int) savetemp) + '\u00B0' + "C");
                            WeatherData.setTemperatureWarningTitle(context, context.getString(R.string.temperature_under_warning));

                        }
                    }else{
                        WeatherData.setTemperatureWarningTitle(context, "");
                        WeatherData.setTemperatureWarningText(context, "");
                    }

                   // Id 999 is used for temperature. A warning is queued only when the stored
                   // state was off, and an off notice only when it was on. When nothing changed,
                   // an off state just cancels 999, so a standing warning is not repeated on every
                   // run.
                   if (show && !WeatherData.getTemperatureWarning(context)) {
                        if(over) {
                            setNotificationInfo(context.getString(R.string.temperature_over_warning),dateTemperature+ " " + context.getString(R.string.temperature) + " " + ((int) savetemp) + '\u00B0' + "C", 999, R.drawable.sun);
                        }else{
                            setNotificationInfo(context.getString(R.string.temperature_under_warning),dateTemperature+ " " + context.getString(R.string.temperature) + " " + ((int) savetemp) + '\u00B0' + "C", 999, R.drawable.freezing_rain);
                        }
                        WeatherData.saveTemperatureWarning(context, show);
                    } else if (!show && WeatherData.getTemperatureWarning(context)) {
                        if(over) {
                            setNotificationInfo(context.getString(R.string.temperature_warning_off),"", 999, R.drawable.sun);
                        }else{
                            setNotificationInfo(context.getString(R.string.temperature_warning_off),"", 999, R.drawable.freezing_rain);
                        }
                       WeatherData.saveTemperatureWarning(context, show);
                    } else {
                        if (!show) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.cancel(999);
                            WeatherData.saveTemperatureWarning(context, show);
                        }else{
                            WeatherData.saveTemperatureWarning(context, show);
                        }
                    }
                }

                // Gust block, following the temperature pattern with id 1003. The shown value is
                // the gust peak truncated to whole m/s.
                if(showwind) {
                    if (this.showwind) {
                        WeatherData.setWindWarningText(context, dateWinds+" "+context.getString(R.string.wind) +" "+ ((int) savewind) + " m/s");
                        WeatherData.setWindWarningTitle(context, context.getString(R.string.wind_over_warning));
                    }else{
                        WeatherData.setWindWarningText(context,"");
                        WeatherData.setWindWarningTitle(context,"");
                    }

                    if (this.showwind && !WeatherData.getWindWarning(context)) {
                        setNotificationInfo(context.getString(R.string.wind_over_warning),dateWinds+" "+context.getString(R.string.wind) +" "+ ((int) savewind) + " m/s", 1003, R.drawable.fog);
                        WeatherData.saveWindWarning(context, this.showwind);
                    } else if (!this.showwind && WeatherData.getWindWarning(context)) {
                        setNotificationInfo(context.getString(R.string.wind_warning_off),"", 1003, R.drawable.fog);
                        WeatherData.saveWindWarning(context, this.showwind);
                    } else {
                        if (!this.showwind) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.cancel(1003);
                            WeatherData.saveWindWarning(context, this.showwind);
                        }else{
                            WeatherData.saveWindWarning(context, this.showwind);
                        }
                    }
                }

                if(showprecip) {
                    // Turns the ten-times peak back into millimetres, cut to two decimals. A
                    // reading of 3.456 was stored as 34.56; times ten gives 345.6, truncated to
                    // 345, and divided by 100 gives 3.45.
                    int precipTemp=(int) (this.saveprecip*10);
                    this.saveprecip = (double) precipTemp/100;
                    if (this.showprecip) {
                        WeatherData.setPrecipWarningText(context, datePrecip+" "+context.getString(R.string.precip) +" "+ this.saveprecip + " mm");
                        WeatherData.setPrecipWarningTitle(context, context.getString(R.string.precip_over_warning));
                    }else{
                        WeatherData.setPrecipWarningText(context,"");
                        WeatherData.setPrecipWarningTitle(context,"");
                    }

                    // Precipitation uses id 1002 with the same on/off rules as temperature.
                    if (this.showprecip && !WeatherData.getPrecipWarning(context)) {
                        setNotificationInfo(context.getString(R.string.precip_over_warning),datePrecip+" "+context.getString(R.string.precip) +" "+ this.saveprecip + " mm", 1002, R.drawable.heavy_rain);
                        WeatherData.savePrecipWarning(context, this.showprecip);
                    } else if (!this.showprecip && WeatherData.getPrecipWarning(context)) {
                        setNotificationInfo(context.getString(R.string.precip_warning_off),"", 1002, R.drawable.heavy_rain);
                        WeatherData.savePrecipWarning(context, this.showprecip);
                    } else {
                        if (!this.showprecip) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.cancel(1002);
                            WeatherData.savePrecipWarning(context, this.showprecip);
                        }else{
                            WeatherData.savePrecipWarning(context, this.showprecip);
                        }
                    }
                }

                // Mean wind uses id 1009. Unlike the blocks above, its state is saved once after
                // the branches rather than inside each.
                if(showwindavg) {
                    if (this.showwindavg) {
                        // savewindavg is the peak as read, as in "12.7".
                        WeatherData.setWindAvgWarningText(context,dateWindsAvg+" "+context.getString(R.string.wind_sustained) +" "+ this.savewindavg + " m/s");
                        WeatherData.setWindAvgWarningTitle(context, context.getString(R.string.wind_avg_over_warning));
                    }else{
                        WeatherData.setWindAvgWarningText(context,"");
                        WeatherData.setWindAvgWarningTitle(context, "");
                    }

                    if (this.showwindavg && !WeatherData.getWindAvgWarning(context)) {
                        setNotificationInfo(context.getString(R.string.wind_avg_over_warning),dateWindsAvg+" "+context.getString(R.string.wind_sustained) +" "+ this.savewindavg + " m/s", 1009, R.drawable.fog);

                    } else if (!this.showwindavg && WeatherData.getWindAvgWarning(context)) {
                        setNotificationInfo(context.getString(R.string.wind_avg_warning_off),"", 1009, R.drawable.fog);

                    } else {
                        if (!this.showwindavg) {
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.cancel(1009);

                        }
                    }
                    WeatherData.saveWindAvgWarning(context, this.showwindavg);
                }

                // UV uses the daily aggData values, not the hourly series. It stops at the first
                // day whose uvRadiation exceeds the limit, so the day and value shown are the
                // earliest passing ones, not the highest. With limit 5 and days reading 4, 6 and
                // 8, it shows the second day with 6.
                if(showuv) {
                    SimpleDateFormat readTimeUV = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    SimpleDateFormat writeTimeUV = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault());
                    String date_to_string = "";
                    if(aggItems!=null) {
                        try {
                            // numUV keeps the string as received, so it appears in the text
                            // exactly as sent. When no day passes, it holds the last day's value
                            // but is not shown.
                            String numUV = "";
                            for (int i = 0; i < aggItems.length(); i++) {
                                JSONObject job = aggItems.getJSONObject(i);
                                final String dateTime = job.getString("time");

                                Date date = readTimeUV.parse(dateTime);
                                numUV = job.getString("uvRadiation");
                                // A non-numeric uvRadiation or an unparsable day throws into the
                                // catch below. That skips the UV text, the notification and the
                                // saved state for this run.
                                double numUVVal = Double.parseDouble(numUV);
                                if (numUVVal > this.saveuv) {
                                    date_to_string = writeTimeUV.format(date);
                                    this.showuv = true;
                                    break;
                                }
                            }
                            if (this.showuv) {
                                WeatherData.setUVWarningText(context, date_to_string+" "+context.getString(R.string.uv_index) +" "+ numUV);
                                // The stored title uses the plain UV index label, while the
                                // notification uses the over-warning label.
                                WeatherData.setUvWarningTitle(context, context.getString(R.string.uv_index));
                            }else{
                                WeatherData.setUVWarningText(context,"");
                                WeatherData.setUvWarningTitle(context, "");
                            }

                            // UV uses id 1011 and, like mean wind, saves its state after the
                            // branches.
                            if (this.showuv && !WeatherData.getUvWarning(context)) {
                                setNotificationInfo(context.getString(R.string.uv_over_warning),date_to_string+" "+context.getString(R.string.uv_index) +" "+ numUV, 1011, R.drawable.sun);

                            } else if (!this.showuv && WeatherData.getUvWarning(context)) {
                                setNotificationInfo(context.getString(R.string.uv_warning_off),"", 1011, R.drawable.sun);
                            } else {
                                if (!this.showuv) {
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    mNotificationManager.cancel(1011);
                                }
                            }
                            WeatherData.saveUvWarning(context, this.showuv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        Log.d("dmi", "urlABxmlDmiListener");

    }

    /**
     * Adds one entry to each of the four lists so their indexes stay aligned. Nothing is
     * deduplicated here.
     */
    private void setNotificationInfo(String title,String text,int idNot,int icon){
        notificationTitles.add(title);
        notificationTexts.add(text);
        notificationIds.add(idNot);
        notificationIcons.add(icon);
    }

    /**
     * Entry point. When warnings are enabled, it fetches the forecast for the saved location,
     * checks it, then reads area warnings; otherwise it reads only area warnings. An exception in
     * the enabled path also skips readNoticesBeta for that run, since that call sits inside the
     * same try.
     */
    public void readAllNotifications() {
        showWarning=0;

        String saveCity = WeatherData.loadTemperatureWarningCity(context.getApplicationContext());

        // By default the forecast is keyed by the saved id. A four-character value is treated as a
        // Danish postal code and replaced below by a coordinate URL.
        String datahour = hourUrl + saveCity;

        if (WeatherData.isWarningEnabled(context)) {
            try {
                if(saveCity.length()==4) {

                    if(saveCity.contentEquals("1000")){
                        saveCity="1002";
                    }

                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses=null;
                    try {
                        // Geocoder is asked for one match in Denmark. An empty or failed result
                        // throws inside this try, including get(0) on an empty list, and sets
                        // addresses to null to trigger the web fallback.
                        addresses = geocoder.getFromLocationName(saveCity + ",DK", 1);
                        Address address = addresses.get(0);
                        String lat = Double.toString(address.getLatitude());
                        String lng = Double.toString(address.getLongitude());
                        String name = address.getFeatureName();
                        datahour = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;
                    }catch (Exception ex){
                        ex.printStackTrace();
                        addresses=null;
                    }

                    if(addresses==null){
                        JSONObject obj;

                        // Fallback postal code lookup through GeoNames. The first match's lat and
                        // lng build the coordinate URL; with no match, the default id URL stays in
                        // use.
                        obj =RemoteCallTaskMovie.readData("https://secure.geonames.org/postalCodeLookupJSON?postalcode=" + saveCity + "&country=DK&username=YOUR_GEONAMES_USERNAME");
                        if (obj != null) {
                            try {
                                JSONArray jsonStations = obj.getJSONArray("postalcodes");
                                if (jsonStations.length() > 0) {
                                    JSONObject city = jsonStations.getJSONObject(0);
                                    String lat=city.getString("lat");
                                    String lng=city.getString("lng");
                                    datahour = "https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=" + lng + "&lat=" + lat;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.d("dmi","city notice "+saveCity);
                JSONObject obj;

                // A null response is still passed on; readDataSync then does nothing.
                obj = RemoteCallTaskMovie
                        .readData(
                                datahour);

                readDataSync(obj);

                readNoticesBeta("");

            } catch (Exception e) {

                e.printStackTrace();
            }
        }else{
            readNoticesBeta("");
        }
    }

    /**
     * Fetches published warnings for every selected area, the location-derived id and, if enabled,
     * the whole country. A warning counts as new when its issuedAt matches no stored warning, and
     * each new one gets a notification. The distinct warnings seen in this run replace the stored
     * list.
     */
    public void readNoticesBeta(String url){
            // The map goes from area ids to names. it.remove() empties it as entries are handled.
            ArrayMap<String, String> selectedMap = CheckboxListAdapter.loadMap(context);

            String cityIdLoction=getCityIdFromLocation();
            Log.d("dmi","getfrom location "+cityIdLoction);

            if(cityIdLoction!=null){
                // The location id joins the selected ids. If it matches one already there, put
                // replaces the name and the area is fetched only once.
                selectedMap.put(cityIdLoction,"location");
            }

            boolean denmarkEnabled=WeatherData.getDkEnabled(context);
            if (denmarkEnabled){
                // Key 0 is fetched from the national endpoint only while the Denmark setting is
                // on. Keys 0 and 1 otherwise fetch nothing.
                selectedMap.put("0","Danmark");
            }
            Iterator it = selectedMap.entrySet().iterator();
            XmlDataOverview message=new XmlDataOverview();
            // sKey is the stored list of warnings already notified, each a JSON string, and its
            // size is the base for new notification ids. allKey collects the distinct warnings
            // seen in this run.
            ArrayList<String> sKey=WeatherData.loadArray(context);
            ArrayList<String> allKey=new ArrayList<String>();
            showWarning=sKey.size();
            boolean denmark=false;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                System.out.println(pair.getKey() + " = " + pair.getValue());
                JSONObject obj;

                if(WeatherData.getDkEnabled(context) && pair.getKey().toString().contentEquals("0")){
                    obj =RemoteCallTaskMovie.readData("https://dmi.dk/dmidk_byvejrWS/rest/warnings/municipalities/Danmark");
                    denmark =true;
                }else if(pair.getKey().toString().contentEquals("1") || pair.getKey().toString().contentEquals("0")) {
                    obj =null;
                }else{
                    obj =RemoteCallTaskMovie.readData("https://dmi.dk/dmidk_byvejrWS/rest/texts/varsler/geonameid/" + pair.getKey().toString());
                }
               it.remove(); // avoids a ConcurrentModificationException

                    if (obj != null) {
                        try {
                            JSONArray stationArr=null;
                            JSONArray warnings=null;
                            ArrayList<String> icons=new ArrayList<>();
                            int stationsCount=0;

                            // For the national response, each pass takes the next element of
                            // warningActual and reads its municipalityWarnings, advancing
                            // stationsCount. Otherwise locationWarnings is read and, with
                            // stationArr still null, the loop ends after one pass.
                            while((true)){
                                if(denmark ){
                                    if(obj.has("warningActual")) {
                                        stationArr = obj.getJSONArray("warningActual");
                                    }
                                }
                                if(denmark && stationArr!=null){
                                    warnings=stationArr.getJSONObject(stationsCount++).getJSONArray("municipalityWarnings");
                                }else if(obj.has("locationWarnings")){
                                    warnings=obj.getJSONArray("locationWarnings");
                                }

                                if(warnings!=null) {
                                    for (int j = 0; j < warnings.length(); j++) {
                                        final JSONObject item = warnings.getJSONObject(j);

                                        message.setArea(item.getString("area"));
                                        message.setWarningText(item.getString("warningText"));
                                        // A JSON null title comes back from getString as the text
                                        // "null", and then the warning text is used as the title.
                                        if(item.getString("warningTitle")!=null && !item.getString("warningTitle").contentEquals("null")){
                                            message.setWarningTitle(item.getString("warningTitle"));
                                        }else {
                                            message.setWarningTitle(item.getString("warningText"));
                                        }
                                        message.setValidFrom(item.getString("validFromText"));
                                        message.setValidTo(item.getString("validToText"));
                                        message.setDateId(item.getString("issuedAt"));
                                        final String issuedAt=item.getString("issuedAt");
                                        message.setDateText(item.getString("issuedAtText"));
                                        String sKeyString = item.toString();

                                        // Only issuedAt is compared, so two warnings with the same
                                        // issuedAt count as one and the second never notifies.
                                        boolean alreadySaved = false;

                                        for (int k = 0; k < sKey.size(); k++) {
                                            JSONObject savedWarning = new JSONObject(sKey.get(k));
                                            Log.d("dmi","tempString"+issuedAt);
                                            Log.d("dmi","tempString sKey.get(j)"+savedWarning.getString("issuedAt"));
                                            if (issuedAt.contentEquals(savedWarning.getString("issuedAt"))) {
                                                Log.d("dmi","datavarselnew");
                                                alreadySaved = true;

                                                break;
                                            }
                                        }
                                        if (!alreadySaved) {
                                            // Adding to sKey at once means a warning repeated in
                                            // another area's response in this run is not notified
                                            // again.
                                            sKey.add(sKeyString);
                                            Log.d("dmi","datavarselnewset");
                                            // Message center id 0 is set whenever a new warning
                                            // arrives. It is set to 1 only at the end, when no
                                            // warnings remain and no forecast warning text is
                                            // stored.
                                            WeatherData.setMessageCenterId(0,context);
                                            final String icon=item.getString("icon");
                                            boolean iconUsed=false;
                                            // The id grows only for an icon not yet used in this
                                            // entry, so new warnings sharing an icon share a
                                            // notification id and replace each other. For example,
                                            // with 3 stored keys, a new icon A gives id 6, icon B
                                            // gives 7, and another A gives 6 again.
                                            for (int k=0; k<icons.size();k++){
                                                if(icon.contentEquals(icons.get(k))){
                                                    iconUsed=true;
                                                    break;
                                                }
                                            }
                                            if(!iconUsed) {
                                                icons.add(icon);
                                                showWarning++;
                                            }
                                                // Every area warning gets the thunder icon in its
                                                // notification, whatever its icon field says.
                                                setNotificationInfo(item.getString("warningText"),item.getString("area"), showWarning-icons.size()+icons.indexOf(icon)+3,R.drawable.thunder_1);

                                        }

                                        // Unlike the issuedAt test above, allKey compares the full
                                        // JSON text, so each distinct warning is kept once even
                                        // when several areas report it.
                                        boolean alreadyListed = false;
                                        for (int k = 0; k < allKey.size(); k++) {
                                            if (sKeyString.contentEquals(allKey.get(k))){
                                                alreadyListed=true;
                                                break;
                                            }
                                        }

                                        if(!alreadyListed) {
                                            Log.d("dmi","datavarselallnew");
                                            allKey.add(sKeyString);
                                        }
                                    }
                                }
                                // An empty warningActual array makes getJSONObject(0) throw, which
                                // is caught below, and the whole national response is skipped.
                                if(stationArr ==null ||stationArr.length()<=stationsCount){
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        // Called after every area whose response was not null. Since allKey keeps
                        // growing, the last save holds every warning seen this run; areas with a
                        // null response never save.
                        WeatherData.saveArray(context, allKey);
                    }
                }
            // With no warning in any response, the warning notifications in cancelWarnings' range
            // are cleared.
            if(allKey.size()==0){
                this.cancelWarnings();
                Log.d("dmi","datavarselcancel");
                // Only the temperature, gust and precipitation texts are checked here; the mean
                // wind and UV texts are not.
                if(WeatherData.getTemperatureWarningText(context).length()!=0
                        || WeatherData.getWindWarningText(context).length()!=0
                        || WeatherData.getPrecipWarningText(context).length()!=0){

                }else {
                    WeatherData.setMessageCenterId(1, context);
                }
            }
        }
}

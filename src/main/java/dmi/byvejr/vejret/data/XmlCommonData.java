/*
 * Holds one forecast as parallel string lists (temperature, wind, rain, symbol, time, UV) and
 * persists them in the default SharedPreferences. parseDmiData and setUvArray fill the in-memory
 * lists through the set methods, which append, and parseDmiData also stamps the fetch time.
 * setAllYrData must then be called to write every list as a JSON array string under its field name
 * plus the extension. Each get method returns the in-memory list while it has entries and
 * otherwise decodes the saved copy, so a fresh instance with the same extension reads what was
 * last saved. getNewData and resetData work on the same fetch-time key without an instance.
 */
package dmi.byvejr.vejret.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmlCommonData {
    
    TimeZone timeZone;
    private Context context=null;
    private String id;
    private String name;
    private String extension = "";
    /**
     * Each list grows only through its set method. Index i of the hourly lists describes the same
     * forecast entry, except wind gust, which can be shorter.
     */
    private List<String> sixhourdatatime = new ArrayList<String>();
    private List<String> threehourdatatime = new ArrayList<String>();
    private List<String> hourdatasymbol = new ArrayList<String>();
    private List<String> sixhourdatasymbol = new ArrayList<String>();
    private List<String> threehourdatasymbol = new ArrayList<String>();
    private List<String> hourdatarain = new ArrayList<String>();
    private List<String> sixhourdatarain = new ArrayList<String>();
    private List<String> hourdatarainmin = new ArrayList<String>();
    private List<String> hourdatarainmax = new ArrayList<String>();
    private List<String> hourdatawinddir = new ArrayList<String>();
    private List<String> hourdatawindspeed = new ArrayList<String>();
    private List<String> hourdatawindgust = new ArrayList<String>();
    private List<String> hourdatatime = new ArrayList<String>();
    private List<String> hourdatatemp = new ArrayList<String>();
    private List<String> hourdatahumidity = new ArrayList<String>();
    private List<String> uvdata = new ArrayList<String>();

    /**
     * The extension is appended to every preference key, so instances with different extensions
     * keep separate saved forecasts; an empty extension uses the bare field names.
     */
    public XmlCommonData(Context context, String extension) {
        this.context = context;
        this.extension = extension;
    }

    /**
     * Reads through the context field, so that must be set first. An absent key or an empty
     * string, as written by resetData, gives an empty list. Text that fails to parse gives the
     * entries read before the failure, which is none if the array itself does not parse.
     */
    private List<String> getFromShared(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key+extension,"");
        List<String> tempList = new ArrayList<String>();
        try {
            if(json.length()==0) {
                return tempList;
            }
            JSONArray jsArray = new JSONArray(json);
            for(int i=0;i<jsArray.length();i++){
                tempList.add(jsArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempList;
    }

    /**
     * Decides whether a forecast is old enough to fetch again. An empty source reads "yrlastdate",
     * any other source reads source plus "lastdate", the same keys parseDmiData and setAllYrData
     * stamp for their extension. A missing key reads as 0, so the answer is true. With lastdate at
     * now minus 30 minutes, lastdate + 3600000 is still ahead of now and the result is false; at
     * exactly one hour the sum equals now, the test is not greater, and the result is true.
     */
    public static boolean getNewData(Context context,String source) {
        // Data should only be refreshed every hour
        long lastdate;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(source.length()==0) {
            lastdate = prefs.getLong("yrlastdate", 0);
        } else {
            lastdate = prefs.getLong(source+"lastdate", 0);
        }

        Date today = new Date();
        Log.d("dmi", "refresh here lastdate" + lastdate);
        Log.d("dmi", "refresh here datenow" + today.getTime());
        if (lastdate + (3600 * 1000) > today.getTime()) {
            Log.d("dmi", "refresh here datenow" + today.getTime());
            return false;
        }

        return true;
    }

    /**
     * Blanks every list key that setAllYrData writes for this source and sets the fetch time to 0,
     * so later reads give empty lists and getNewData returns true. apply() writes asynchronously,
     * so a read right after may still see old values in storage.
     */
    public static void resetData(Context context,String source) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Log.d("dmi","resetyrdata");

        prefsEditor.putString("sixhourdatasymbol"+source, "");
        prefsEditor.putString("hourdatarain"+source, "");
        prefsEditor.putString("sixhourdatarain"+source, "");
        prefsEditor.putString("threehourdatasymbol"+source, "");
        prefsEditor.putString("hourdatarainmin"+source, "");
        prefsEditor.putString("hourdatarainmax"+source, "");
        prefsEditor.putString("hourdatatemp"+source, "");
        prefsEditor.putString("sixhourdatatime"+source, "");
        prefsEditor.putString("threehourdatatime"+source, "");
        prefsEditor.putString("hourdatasymbol"+source, "");
        prefsEditor.putString("hourdatawinddir"+source, "");
        prefsEditor.putString("hourdatawindspeed"+source, "");
        prefsEditor.putString("hourdatawindgust"+source, "");
        prefsEditor.putString("hourdatatime"+source, "");
        prefsEditor.putString("hourdatahumidity"+source, "");
        prefsEditor.putString("uvdata"+source, "");

        if(source.length()==0) {
            prefsEditor.putLong("yrlastdate", new Date(0).getTime());
        } else {
            prefsEditor.putLong(source+"lastdate", new Date(0).getTime());
        }

        prefsEditor.apply();

    }

    /**
     * When the in-memory list has entries the live list is returned, and changes to it show in
     * this object; otherwise the result is a new list decoded from preferences, and adding to it
     * changes nothing here. All get methods below follow the same rule for their own key.
     */
    public List<String> getHourdataHumidity() {
        List<String> temp;
        if(hourdatahumidity.size()==0) {
            temp = getFromShared("hourdatahumidity");
        } else {
            temp = hourdatahumidity;
        }
        return temp;
    }

    public List<String> getHourdatarain() {
        List<String> temp;
        if(hourdatarain.size()==0) {
            temp = getFromShared("hourdatarain");
        } else {
            temp = hourdatarain;
        }
        return temp;
    }

    public List<String> getHourdatarainmax() {
        List<String> temp;
        if(hourdatarainmax.size()==0) {
            temp = getFromShared("hourdatarainmax");
        } else {
            temp = hourdatarainmax;
        }
        return temp;
    }

    public List<String> getHourdatarainmin() {
        List<String> temp;
        if(hourdatarainmin.size()==0) {
            temp = getFromShared("hourdatarainmin");
        } else {
            temp = hourdatarainmin;
        }
        return temp;
    }

    public List<String> getHourdatasymbol() {
        List<String> temp;
        if(hourdatasymbol.size()==0) {
            temp = getFromShared("hourdatasymbol");
        } else {
            temp = hourdatasymbol;
        }
        return temp;
    }

    public List<String> getHourdatatemp() {
        List<String> temp;
        if(hourdatatemp.size()==0) {
            temp = getFromShared("hourdatatemp");
        } else {
            temp = hourdatatemp;
        }
        return temp;
    }

    public List<String> getHourdatatime() {
        List<String> temp;
        if(hourdatatime.size()==0) {
            temp = getFromShared("hourdatatime");
        } else {
            temp = hourdatatime;
        }
        return temp;
    }

    public List<String> getHourdatawinddir() {
        List<String> temp;
        if(hourdatawinddir.size()==0) {
            temp = getFromShared("hourdatawinddir");
        } else {
            temp = hourdatawinddir;
        }
        return temp;
    }

    public List<String> getHourdatawindgust() {
        List<String> temp;
        if(hourdatawindgust.size()==0) {
            temp = getFromShared("hourdatawindgust");
        } else {
            temp = hourdatawindgust;
        }
        return temp;
    }

    public List<String> getHourdatawindspeed() {
        List<String> temp;
        if(hourdatawindspeed.size()==0) {
            temp = getFromShared("hourdatawindspeed");
        } else {
            temp = hourdatawindspeed;
        }
        return temp;
    }

    public List<String> getSixHourdatarain() {
        List<String> temp;
        if(sixhourdatarain.size()==0) {
            temp = getFromShared("sixhourdatarain");
        } else {
            temp = sixhourdatarain;
        }
        return temp;
    }

    public List<String> getSixHourdatasymbol() {
        List<String> temp;
        if(sixhourdatasymbol.size()==0) {
            temp = getFromShared("sixhourdatasymbol");
        } else {
            temp = sixhourdatasymbol;
        }
        return temp;
    }

    public List<String> getSixhourdatatime() {
        List<String> temp;
        if(sixhourdatatime.size()==0) {
            temp = getFromShared("sixhourdatatime");
        } else {
            temp = sixhourdatatime;
        }
        return temp;
    }

    public List<String> getThreeHourdatasymbol() {
        List<String> temp;
        if(threehourdatasymbol.size()==0) {
            temp = getFromShared("threehourdatasymbol");
        } else {
            temp = threehourdatasymbol;
        }
        return temp;
    }

    public List<String> getThreehourdatatime() {
        List<String> temp;
        if(threehourdatatime.size()==0) {
            temp = getFromShared("threehourdatatime");
        } else {
            temp = threehourdatatime;
        }
        return temp;
    }

    public List<String> getUvdata() {
        List<String> temp;
        if(uvdata.size()==0) {
            temp = getFromShared("uvdata");
        } else {
            temp = uvdata;
        }
        return temp;
    }

    /**
     * Builds the hourly lists from a JSON object holding a "timeserie" array and a "timezone"
     * name. An entry missing temp, time, symbol, windSpeed, windDegree or all three precipitation
     * keys throws JSONException before anything is appended, and only that entry is skipped. If
     * "timeserie" or "timezone" is missing, nothing is parsed and the fetch time is not stamped.
     * Lists are appended to, not cleared, so a second call on the same instance adds a second run
     * after the first.
     */
    public void parseDmiData(String jsonString) {
        try {
            JSONObject reader = new JSONObject(jsonString);
            JSONArray times = reader.getJSONArray("timeserie");
            timeZone = TimeZone.getTimeZone(reader.getString("timezone"));

            SimpleDateFormat sdf;
            Date d;
            double temp;
            int symbol;
            double windspeed;
            double winddir;
            double windgust;
            JSONObject object;
            Double precip=0.0;
            String time;
            // This output format has no time zone set and its Z is a literal, so times are written
            // in the device time zone.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            int threehours=0;
            int sixhours=0;
            // Time of the last three- or six-hour entry whose rain was appended; starting at epoch
            // 0 makes the first such entry always count as a new period.
            Date workingDate = new Date(0);

            for (int i =0;i<times.length();i++) {
                object = times.getJSONObject(i);
                try {
                    temp = object.getDouble("temp");
                    time = object.getString("time");
                    symbol = object.getInt("symbol");
                    windspeed = object.getDouble("windSpeed");
                    winddir = object.getDouble("windDegree");
                    // A missing gust keeps -1, which the gust check below drops.
                    windgust = -1;
                    try {
                        windgust = object.getDouble("windGust");
                    } catch (JSONException e) {
                        // Do nothing
                    }
                    // precip1 resets both period flags and precip6 the three-hour one. precip3
                    // sets only its own flag, so a six-hour flag stays set until the next hourly
                    // entry.
                    try {
                        precip = object.getDouble("precip1");
                        threehours=0;
                        sixhours=0;
                    } catch (JSONException e) {
                        try {
                            precip = object.getDouble("precip3");
                            threehours=1;
                        } catch (JSONException ee) {
                            precip = object.getDouble("precip6");
                            threehours=0;
                            sixhours=1;
                        }
                    }

                    // Math.round gives a long that Double.toString prints as a double, so 12.6
                    // becomes "13.0"; wind direction is not rounded, so 245.5 stays "245.5".
                    setHourdatatemp(Double.toString(Math.round(temp)));
                    setHourdatawindspeed(Double.toString(Math.round(windspeed)));
                    setHourdatawinddir(Double.toString(winddir));
                    // Entries without a positive gust append nothing, so the gust list can be
                    // shorter than the others and its indexes need not match theirs.
                    if (windgust>0) {
                        setHourdatawindgust(Double.toString(Math.round(windgust)));
                    }
                    // A ParseException here is not caught per entry. It ends the whole parse after
                    // temperature and wind for this entry were appended, leaves rain, time and
                    // symbol one entry shorter, and skips the fetch-time stamp.
                    d = new  SimpleDateFormat("yyyyMMddHHmmss",
                            Locale.getDefault()).parse(time);
                    // A three-hour entry more than 2 h 0 min 1 s after the last period entry is
                    // appended whole and starts a new period. With three-hour entries 3 h apart
                    // each one passes, so whole values are appended; only an entry within that gap
                    // gets divided by 3 below.
                    if(threehours!=0 && d.getTime()>workingDate.getTime()+7200*1000+1000) {
                        setHourdatarain(Double.toString(precip));
                        workingDate=d;
                    } else if(sixhours!=0 && threehours==0 && d.getTime()>workingDate.getTime()+18000*1000+1000) {
                        setHourdatarain(Double.toString(precip));
                        workingDate=d;
                    } else if(sixhours!=0 || threehours!=0) {
                        if (threehours!=0) {
                            setHourdatarain(Double.toString(precip / 3D));
                            workingDate=d;
                        } else if (sixhours!=0) {
                            setHourdatarain(Double.toString(precip / 6D));
                            workingDate=d;
                        }
                    } else {
                        setHourdatarain(Double.toString(precip));
                    }
                    // Turns the 14-digit input time into the dashed form with literal T and Z;
                    // both formats use the device time zone, so the clock time stays the same.
                    d = new  SimpleDateFormat("yyyyMMddHHmmss",
                            Locale.getDefault()).parse(time);
                    time = sdf.format(d);
                    setHourdatatime(time);
                    setHourdatasymbol(String.valueOf(symbol));
                } catch (JSONException e) {
                    // do nothing
                }
            }

            // The fetch time is stamped even when every entry was skipped, so getNewData then
            // reports fresh data for an hour.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(extension.length()==0) {
                prefsEditor.putLong("yrlastdate", new Date().getTime());
            } else {
                prefsEditor.putLong(extension+"lastdate", new Date().getTime());
            }

            prefsEditor.apply();

        } catch (JSONException e) {
            // JSON error
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the context passed in, not the field. Each list is saved whole, replacing what was
     * stored under its key, and the fetch time is stamped now. An exception partway still reaches
     * apply(), so keys written before it are saved.
     */
    public void setAllYrData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        try {
            prefsEditor.putString("sixhourdatasymbol"+extension, new JSONArray(sixhourdatasymbol).toString());
            prefsEditor.putString("threehourdatasymbol"+extension, new JSONArray(threehourdatasymbol).toString());
            prefsEditor.putString("hourdatarain"+extension, new JSONArray(hourdatarain).toString());
            prefsEditor.putString("sixhourdatarain"+extension, new JSONArray(sixhourdatarain).toString());
            prefsEditor.putString("hourdatarainmin"+extension, new JSONArray(hourdatarainmin).toString());
            prefsEditor.putString("hourdatarainmax"+extension, new JSONArray(hourdatarainmax).toString());
            prefsEditor.putString("hourdatatemp"+extension, new JSONArray(hourdatatemp).toString());
            prefsEditor.putString("sixhourdatatime"+extension, new JSONArray(sixhourdatatime).toString());
            prefsEditor.putString("threehourdatatime"+extension, new JSONArray(threehourdatatime).toString());
            prefsEditor.putString("hourdatasymbol"+extension, new JSONArray(hourdatasymbol).toString());
            prefsEditor.putString("hourdatawinddir"+extension, new JSONArray(hourdatawinddir).toString());
            prefsEditor.putString("hourdatawindspeed"+extension, new JSONArray(hourdatawindspeed).toString());
            prefsEditor.putString("hourdatawindgust"+extension, new JSONArray(hourdatawindgust).toString());
            prefsEditor.putString("hourdatatime"+extension, new JSONArray(hourdatatime).toString());
            prefsEditor.putString("hourdatahumidity"+extension, new JSONArray(hourdatahumidity).toString());
            prefsEditor.putString("uvdata"+extension, new JSONArray(uvdata).toString());
            if(extension.length()==0) {
                prefsEditor.putLong("yrlastdate", new Date().getTime());
            } else {
                prefsEditor.putLong(extension + "lastdate", new Date().getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefsEditor.apply();
    }

    /**
     * Appends each "uvRadiation" value of the "aggData" array to the UV list. A missing array adds
     * nothing; a failing element stops the loop and keeps the values added before it.
     */
    public void setUvArray(String jsonString) {
        try {
            JSONObject reader = new JSONObject(jsonString);
            JSONArray times=null;

            try {
                times = reader.getJSONArray("aggData");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (times!=null) {
                try {
                    for (int i = 0; i < times.length(); i++) {
                        JSONObject jsonobject = times.getJSONObject(i);
                        setUvdata(""+jsonobject.getString("uvRadiation"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getHourdatatemp, this and getRealHourdatatime return the live in-memory list with no
     * fallback to preferences, so they are empty until a parse or set call adds entries.
     */
    public List<String> getRealHourdatatemp() {
        return hourdatatemp;
    }

    public List<String> getRealHourdatatime() {
        return hourdatatime;
    }

    /**
     * Replaces the context that preference reads in the get methods use.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Like every set method here, this appends one value and never replaces the list.
     */
    public void setHourdataHumidity(String hourdatahumidity) {
        this.hourdatahumidity.add(hourdatahumidity);
    }

    public void setHourdatarain(String hourdatarain) {
        this.hourdatarain.add(hourdatarain);
    }

    public void setHourdatarainmax(String hourdatarainmax) {
        this.hourdatarainmax.add(hourdatarainmax);
    }

    public void setHourdatarainmin(String hourdatarainmin) {
        this.hourdatarainmin.add(hourdatarainmin);
    }

    public void setHourdatasymbol(String hourdatasymbol) {
        this.hourdatasymbol.add(hourdatasymbol);
    }

    public void setHourdatatemp(String hourdatatemp) {
        this.hourdatatemp.add(hourdatatemp);
    }

    public void setHourdatatime(String hourdatatime) {
        this.hourdatatime.add(hourdatatime);
    }

    public void setHourdatawinddir(String hourdatawinddir) {
        this.hourdatawinddir.add(hourdatawinddir);
    }

    public void setHourdatawindgust(String hourdatawindgust) {
        this.hourdatawindgust.add(hourdatawindgust);
    }

    public void setHourdatawindspeed(String hourdatawindspeed) {
        this.hourdatawindspeed.add(hourdatawindspeed);
    }

    public void setSixHourdatarain(String sixhourdatarain) {
        this.sixhourdatarain.add(sixhourdatarain);
    }

    public void setSixHourdatasymbol(String sixhourdatasymbol) {
        this.sixhourdatasymbol.add(sixhourdatasymbol);
    }

    public void setSixhourdatatime(String sixhourdatatime) {
        this.sixhourdatatime.add(sixhourdatatime);
    }

    public void setThreeHourdatasymbol(String threehourdatasymbol) {
        this.threehourdatasymbol.add(threehourdatasymbol);
    }

    public void setThreehourdatatime(String threehourdatatime) {
        this.threehourdatatime.add(threehourdatatime);
    }

    /**
     * Logs the new list size after each append.
     */
    public void setUvdata(String uvdata) {
        this.uvdata.add(uvdata);
        Log.d("dmi","Uvdata "+this.uvdata.size());
    }

}

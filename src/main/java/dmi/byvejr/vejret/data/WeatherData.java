/*
 * Keeps the app's settings and shared screen state in one place. Most methods are thin getters and
 * setters over the default SharedPreferences file. A few use the separate file named by
 * PREFS_NAME, and the rest hold in-memory state such as attached tab fragments, bitmaps and
 * message lists. Static methods take a Context, while instance methods reach preferences, dialogs
 * and string resources through the BaseActivity given to setBaseActivity, so that call must come
 * first. Outside pages open through showDmiText, which shows a one-time notice and then uses
 * openLink. The class also runs the location and notification permission prompts, schedules the
 * daily forecast alarm, and does small conversions such as postal-code normalisation and wind
 * chill.
 */
package dmi.byvejr.vejret.data;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.Download;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.WeatherFragment;
import dmi.byvejr.vejret.extra.DailyWeatherReceiver;
import dmi.byvejr.vejret.extra.DmiHourTab;
import dmi.byvejr.vejret.extra.WebViewRadar;
import dmi.byvejr.vejret.extra.YrDayTab;
import dmi.byvejr.vejret.extra.YrTab;
import dmi.byvejr.vejret.graphs.Graph;
import dmi.byvejr.vejret.kommune.GetKommuneCity;
import dmi.byvejr.vejret.mobileservices.Ads;
import dmi.byvejr.vejret.mobileservices.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherData {
    /**
     * Reads a cached API response kept under its own URL as the preference key. It returns null
     * for a null context, when nothing is cached (the empty default fails to parse) or when the
     * stored text is not a JSON object. Callers must check for null rather than expect an empty
     * object.
     */
    public static JSONObject getApiMetJsonObject(Context context, String apiURL) {
    	
    	if(context==null)
    		return null;
    	
    	// The androidx and framework PreferenceManager helpers both resolve to the app's default
    	// preference file, so keys written through one are visible through the other everywhere in
    	// this class.
    	final SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		
		JSONObject jsonData=null;
		
		String json = settings.getString(apiURL, "");

		try {
			jsonData = new JSONObject(json);
		} catch (Exception e) {
		
		}
		return jsonData;
    }

    /**
     * Middle step of a two-step lookup: setApiUrl records which URL an identifier currently points
     * to, this returns it, and getApiMetJsonObject then reads the response cached under that URL.
     * An unknown identifier or a null context gives an empty string.
     */
    public static String getApiUrl(Context context, String apiUID) {

        if(context==null)
            return "";

        final SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(apiUID, "");
    }
    /**
     * Caches a response under its URL. commit writes to disk before returning, so the cache
     * survives the process ending right after. A null jsonData throws inside the try and is
     * swallowed, which leaves any earlier cached value for that URL in place.
     */
    public static void setApiMetJsonObject(Context context, JSONObject jsonData, String apiURL) {
    	
    	if(context==null)
    		return;
    	
    	SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor =settings.edit();
		try {
			editor.putString(apiURL, jsonData.toString()).commit();
		} catch (Exception e) {
			
		}
    }

    /**
     * Records the URL for an identifier in the background with apply. Reads in this process still
     * see the new value at once, because apply updates the in-memory map immediately.
     */
    public static void setApiUrl(Context context, String apiURL,String apiUID) {

        if(context==null)
            return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor =settings.edit();

        editor.putString(apiUID, apiURL);
        editor.apply();
    }

    /**
     * Saves the choice before switching the AppCompat default night mode. That switch applies to
     * every AppCompat activity and recreates started ones, and getDarkmode returns the saved value
     * on later launches.
     */
    public static void setDarkmode(boolean darkmode, Context context) {
		final String SHARED_DARKMODE = "darkmode";


		final SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(SHARED_DARKMODE, darkmode);
		edit.commit();

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if(darkmode)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
	}




	/**
	 * A saved choice always wins. Only when the key has never been written does the result fall
	 * back to whether the system UI mode is night. If reading the system service fails, the
	 * fallback stays false.
	 */
	public static boolean getDarkmode(Context context) {
		final String SHARED_DARKMODE = "darkmode";
		boolean ret=false;

        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if(uiModeManager.getNightMode()== UiModeManager.MODE_NIGHT_YES)
                ret=true;

        } catch (Throwable t) {
        }

		// ret serves only as the default for a missing key, so the system night state has no
		// effect once setDarkmode has run.
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				SHARED_DARKMODE,  ret);
	}

	/**
	 * UV warning flag, stored apart from the checkbox key read by getUvWarningCheckbox.
	 * isWarningEnabled looks only at the checkbox keys, so setting this flag alone does not make
	 * warnings count as enabled.
	 */
	public static void saveUvWarning(Context activity, boolean value)
	{
		if(activity==null)
		    return;

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putBoolean("uvwarning", value);
	    editor.apply();
	}
		
	/**
	 * A null context reads as false, the same as a flag that was never saved; the other warning
	 * flag getters below follow the same rule.
	 */
	public static boolean getUvWarning(Context activity)
	{
		if(activity==null)
		    return false;

		SharedPreferences settings;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getBoolean("uvwarning", false);
	}

	/**
	 * Gust and average wind have separate flags, limits, texts and checkbox keys, so each can be
	 * switched on its own.
	 */
	public static void saveWindWarning(Context activity, boolean value)
	{
		if(activity==null)
		    return;

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putBoolean("windwarning", value);
	    editor.apply();
	}
		
	public static boolean getWindWarning(Context activity)
	{
		if(activity==null)
		    return false;
		
		SharedPreferences settings;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getBoolean("windwarning", false);
	}

	public static void saveWindAvgWarning(Context activity, boolean value)
	{
		if(activity==null)
		    return;
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putBoolean("windavgwarning", value);
	    editor.apply();
	}
		
	public static boolean getWindAvgWarning(Context activity)
	{
		if(activity==null)
		    return false;
		
		SharedPreferences settings;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getBoolean("windavgwarning", false);
	}

	/**
	 * Unlike the sibling flag setters, this one uses commit, which blocks the calling thread until
	 * the value is on disk.
	 */
	public static void saveTemperatureWarning(Context activity, boolean value)
	{
		if(activity==null)
		    return;
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putBoolean("temperaturewarning", value);
	    editor.commit();
	}
	public static boolean getTemperatureWarning(Context activity)
	{
		if(activity==null)
		    return false;
		
		SharedPreferences settings;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getBoolean("temperaturewarning", false);
	}

	/**
	 * Uses the framework PreferenceManager import, which reaches the same default file as the
	 * fully qualified calls above.
	 */
	public static void savePrecipWarning(Context activity, boolean value)
	{
		if(activity==null)
		    return;
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putBoolean("precipwarning", value);
	    editor.apply();
	}
	public static boolean getPrecipWarning(Context activity)
	{
		if(activity==null)
		    return false;
		
		SharedPreferences settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getBoolean("precipwarning", false);
	}

	/**
	 * Checkbox keys hold the user's choice per warning type, and isWarningEnabled ORs all five
	 * with the general notice switch. These accessors and the others down to setDkEnabled have no
	 * null check, so they need a live context.
	 */
	public static void setTemperatureWarningCheckbox(boolean input, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("checkboxTempWarning", input);
		editor.apply();
	}
	public static boolean getTemperatureWarningCheckbox(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("checkboxTempWarning", false);
	}

	public static void setWindWarningCheckbox(boolean input, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putBoolean("checkboxWindWarning", input);
        editor.apply();
    }
    public static boolean getWindWarningCheckbox(Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getBoolean("checkboxWindWarning", false);
    }
    public static void setPrecipWarningCheckbox(boolean input, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putBoolean("checkboxPrecipWarning", input);
        editor.apply();
    }
    public static boolean getPrecipWarningCheckbox(Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getBoolean("checkboxPrecipWarning", false);
    }
    public static void setWindAvgWarningCheckbox(boolean input, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putBoolean("checkboxWindAvgWarning", input);
        editor.apply();
    }
    public static boolean getWindAvgWarningCheckbox(Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getBoolean("checkboxWindAvgWarning", false);
    }
    public static void setUvWarningCheckbox(boolean input, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putBoolean("checkboxUvWarning", input);
        editor.apply();
    }
    public static boolean getUvWarningCheckbox(Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getBoolean("checkboxUvWarning", false);
    }

	/**
	 * The general notice switch defaults to true. On a fresh install isWarningEnabled is therefore
	 * true, and askForNotifications goes on to ask for the notification permission.
	 */
	public static void setNoticesEneabled(boolean input, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("notice_enabled", input);
		editor.apply();
	}
	public static boolean getNoticesEneabled(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("notice_enabled", true);
	}
	/**
	 * Ring and LED options both default to off until the user saves them.
	 */
	public static boolean getNoticeRingEnabled(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("notice_ring", false);
	}

	public static void setNoticeRingEnabled(boolean input, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("notice_ring", input);
		editor.apply();
	}

	public static void setNoticeLedEnabled(boolean input, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("notice_led", input);
		editor.apply();
	}
	public static boolean getNoticeLedEnabled(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("notice_led", false);
	}
	/**
	 * Enables warnings for the device position; askForBackgroundLocation only prompts for location
	 * permission while this reads true.
	 */
	public static void setWarningFromLocation(Context activity, boolean input){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("alertslocation", input);
		editor.apply();
	}
	public static boolean getWarningFromLocation(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("alertslocation", false);
	}

	/**
	 * This switch defaults to true, like the general notice switch, so it stays on until
	 * explicitly turned off.
	 */
	public static boolean getDkEnabled(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("notice_enabled_dk", true);
	}

	public static void setDkEnabled(boolean input, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("notice_enabled_dk", input);
		editor.apply();
	}

	/**
	 * Saves the notice interval with commit, blocking until it is written. Unlike its loader this
	 * is an instance method, so it needs a WeatherData object to call it.
	 */
	public void saveIntervalNotice(Context activity,int value)
	{
		if(activity==null)
		    return;
		
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putInt("notice_time", value);
	    editor.commit();
	}
	/**
	 * A null context gives 0, while a never-saved interval gives 60*60*1000 = 3,600,000, so
	 * callers can tell a missing context from the default.
	 */
	public static int loadIntervalNotice(Context activity)
	{
		if(activity==null)
		    return 0;
		
		SharedPreferences settings;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		
		return settings.getInt("notice_time", 60*60*1000);
	}


	
	/**
	 * No null guard here. loadTemperatureLimit returns 0 both for a null context and for a limit
	 * never saved, so a 0 on read can mean either.
	 */
	public static void saveTemperatureLimit(int value ,Context activity)
	{
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putInt("temperatureLimit", value);
	    editor.commit();
	}
	
	public static int loadTemperatureLimit(Context activity)
	{
		if(activity==null)
		    return 0;
		
		SharedPreferences settings;
		
		settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		
		return settings.getInt("temperatureLimit", 0);
	}

	public static void saveTemperatureLimitOver(boolean value, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("temperatureLimitOver", value);
		editor.apply();
	}
	public static boolean loadTemperatureLimitOver(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("temperatureLimitOver", false);
	}
	/**
	 * Each limit has its own unset default, read in the matching loader: wind 25, precipitation
	 * 15, average wind 10, UV 5. Every loader returns 0 for a null context.
	 */
	public static void saveWindLimit(int value, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putInt("windLimit", value);
        editor.apply();
    }
    public static int loadWindLimit(Context activity){
        if(activity==null)
            return 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getInt("windLimit", 25);
    }

    public static void savePrecipLimit(int value, Context activity) {
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("precipLimit", value);
        editor.apply();
    }

    public static int loadPrecipLimit(Context activity) {
        if (activity == null)
            return 0;
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        return settings.getInt("precipLimit", 15);
    }
    public static void saveWindAvgLimit(int value, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putInt("windAvgLimit", value);
        editor.apply();
    }
    public static int loadWindAvgLimit(Context activity){
        if(activity==null)
            return 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        return settings.getInt("windAvgLimit", 10);
    }


    public static void saveUVLimit(int value, Context activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor =settings.edit();
        editor.putInt("uvLimit", value);
        editor.apply();
    }
    public static int loadUVLimit(Context activity){
        if(activity==null)
            return 0;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

        return settings.getInt("uvLimit", 5);
    }
    /**
     * City id and friendly name for the temperature warning are saved separately but read as a
     * pair. Each falls back to a fixed default when unset, so a fresh install reports a city
     * without any save.
     */
    public static void saveTemperatureWarningCity(String value, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("temperatureWarningCity", value);
		editor.apply();
	}

	public static String loadTemperatureWarningCity(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("temperatureWarningCity", "2618425");
	}
	public static void saveTemperatureWarningCityFriendlyName(String value, Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("temperatureWarningCityFriendly", value);
		editor.apply();
	}
	public static String loadTemperatureWarningCityFriendlyName(Context activity){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("temperatureWarningCityFriendly", "K\u00f8benhavn");
	}

	/**
	 * Each warning type keeps its latest message text and title under its own pair of keys. All
	 * these setters ignore a null context. The getters return an empty string for a null context
	 * or an unset key, so an empty result can mean either.
	 */
	public static void setTemperatureWarningText(Context activity, String text){
		if(activity==null)
	        return;
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
	    SharedPreferences.Editor editor =settings.edit();
	    editor.putString("temperaturewarningmessage", text);
	    editor.apply();
	}

	public static String getTemperatureWarningText(Context activity){
		if(activity==null)
		    return "";

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("temperaturewarningmessage", "");
	}

	public static void setTemperatureWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("temperaturewarningtitle", text);
		editor.apply();
	}

	public static String getTemperatureWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("temperaturewarningtitle", "");
	}

	public static void setPrecipWarningText(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("precipwarningmessage", text);
		editor.apply();
	}

	public static String getPrecipWarningText(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("precipwarningmessage", "");
	}

	public static void setPrecipWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("precipwarningtitle", text);
		editor.apply();
	}

	public static String getPrecipWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("precipwarningtitle", "");
	}

	public static void setWindAvgWarningText(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("windavgwarningmessage", text);
		editor.apply();
	}

	public static String getWindAvgWarningText(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("windavgwarningmessage", "");
	}

	public static void setWindAvgWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("windavgwarningtitle", text);
		editor.apply();
	}

	public static String getWindAvgWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("windavgwarningtitle", "");
	}

	public static void setWindWarningText(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("windwarningmessage", text);
		editor.apply();
	}

	public static String getWindWarningText(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("windwarningmessage", "");
	}

	public static void setWindWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("windwarningtitle", text);
		editor.apply();
	}

	public static String getWindWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("windwarningtitle", "");
	}

	public static void setUVWarningText(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("uvwarningmessage", text);
		editor.apply();
	}

	public static String getUVWarningText(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("uvwarningmessage", "");
	}

	public static void setUvWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("uvwarningtitle", text);
		editor.apply();
	}

	public static String getUvWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("uvwarningtitle", "");
	}

	/**
	 * Sea-level messages come in two sets, one under keys containing Above and one without, so the
	 * two sea-level alerts can hold different texts at the same time.
	 */
	public static void setSeaLevelAboveWarningText(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("SeaLevelAbovewarningmessage", text);
		editor.apply();
	}

	public static String getSeaLevelAboveWarningText(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("SeaLevelAbovewarningmessage", "");
	}

	public static void setSeaLevelAboveWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("SeaLevelAbovewarningtitle", text);
		editor.apply();
	}

	public static String getSeaLevelAboveWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("SeaLevelAbovewarningtitle", "");
	}

	public static void setSeaLevelWarningText(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("SeaLevelwarningmessage", text);
		editor.apply();
	}

	public static String getSeaLevelWarningText(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("SeaLevelwarningmessage", "");
	}

	public static void setSeaLevelWarningTitle(Context activity, String text){
		if(activity==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("SeaLevelwarningtitle", text);
		editor.apply();
	}

	public static String getSeaLevelWarningTitle(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("SeaLevelwarningtitle", "");
	}

	/**
	 * Stores the sea-level alert id. The setter needs a live context, while the getter returns an
	 * empty string for null.
	 */
	public static void setSealevelAlertID(String value, Context activity){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("SeaLevelAlertID", value);
		editor.apply();
	}

	public static String getSealevelAlertID(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("SeaLevelAlertID", "");
	}

	/**
	 * Above and below are independent switches, each with its own limit and city key. Both are
	 * written with commit, so the value is on disk before the method returns.
	 */
	public static void saveSealevelBelow(boolean value, Context activity){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("isSeaLevelBelow", value);
		editor.commit();
	}

	public static void saveSealevelAbove(boolean value, Context activity){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("isSeaLevelAbove", value);
		editor.commit();
	}

	public static boolean isSealevelBelow(Context activity){
		if(activity==null)
			return false;
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("isSeaLevelBelow", false);
	}

	public static boolean isSealevelAbove(Context activity){
		if(activity==null)
			return false;
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getBoolean("isSeaLevelAbove", false);
	}

	/**
	 * An unset limit reads as getInvalidSeaLevel() (-1000), which callers can test to know no
	 * limit was chosen. A null context gives 0 instead of that sentinel.
	 */
	public static int loadSealevelBelowLimit(Context activity){
		if(activity==null)
			return 0;
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getInt("SeaLevelBelowLimit", getInvalidSeaLevel());
	}

	public static void saveSealevelBelowLimit(int value ,Context activity){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putInt("SeaLevelBelowLimit", value);
		editor.apply();
	}

	/**
	 * City for the below-threshold alert, stored as given; the loader returns an empty string when
	 * it is unset or the context is null.
	 */
	public static void saveSealevelCityBelow(String string ,Context activity){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("SeaLevelCityBelow", string);
		editor.apply();
	}

	public static String loadSealevelCityBelow(Context activity){
		if(activity==null)
			return "";
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("SeaLevelCityBelow", "");
	}

	/**
	 * Same rules as the below limit: -1000 when unset, 0 for a null context.
	 */
	public static int loadSealevelAboveLimit(Context activity){
		if(activity==null)
			return 0;
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getInt("SeaLevelAboveLimit", getInvalidSeaLevel());
	}

	public static void saveSealevelAboveLimit(int value ,Context activity){
		SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor =settings.edit();
		editor.putInt("SeaLevelAboveLimit", value);
		editor.apply();
	}

	/**
	 * An unset shortcut key gives an empty string. These read through the androidx helper, which
	 * reaches the same default file as the other accessors.
	 */
	public static String getSealevelCity(Context activity){
		SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("shortcut_sealevel_dmi", "");
	}

	public static String getSealevelCityName(Context activity){
		SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		return settings.getString("shortcut_sealevel_dmi_name", "");
	}

	/**
	 * With nothing saved it returns the text of a one-element JSON array holding the string "0",
	 * i.e. ["0"]. A null context gives null, so callers parsing the result must handle both cases.
	 */
	public static String getJsonArrayCells(Context context) {
		if(context==null)
			return null;
		JSONArray defaultCells = new JSONArray();
		defaultCells.put("0");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("cells", defaultCells.toString());
	}

	/**
	 * Stores the text unchanged, without checking that it is a JSON array; getJsonArrayCells hands
	 * back exactly what was saved.
	 */
	public static void saveJsonArrayCells(Context context, String cells) {
		if(context==null)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor =settings.edit();
		editor.putString("cells", cells);
		editor.apply();
	}

	/**
	 * Rebuilds lists written by saveListToShared. Keys are the field name followed by listIndex,
	 * item index and warning index as plain decimals, so list 0, item 2, warning 1 reads
	 * "list_validto021".
	 */
	public static List<XmlData> getListToShared(Context context, int listIndex) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		List<XmlData> list = new ArrayList<>();
		// The stored item count bounds the loop, so keys left over from an earlier, longer save
		// are never read.
		int items = settings.getInt("list_number_of_items" + listIndex, 0);
		for (int item = 0; item < items; item++) {
			XmlData data = new XmlData();
			int warnings = settings.getInt("list_number_of_warnings" + listIndex + item, 0);
			// Reading stops at the first item with no warnings; that item and all items after it
			// are left out of the result.
			if (warnings == 0)
				break;
			// All four fields use the same count, which saveListToShared takes from the number of
			// causes. Values go to each setter in index order, and a missing key supplies "0".
			for (int w = 0; w < warnings; w++)
				data.setValidTo(settings.getString("list_validto" + listIndex + item + w, "0"));
			for (int w = 0; w < warnings; w++)
				data.setValidFrom(settings.getString("list_validfrom" + listIndex + item + w, "0"));
			for (int w = 0; w < warnings; w++)
				data.setWarningCat(settings.getString("list_warningcat" + listIndex + item + w, "0"));
			for (int w = 0; w < warnings; w++)
				data.setWarningCause(settings.getString("list_warningcause" + listIndex + item + w, "0"));
			list.add(data);
		}
		return list;
	}

	/**
	 * Writes every XmlData in list order under the key scheme getListToShared reads, then writes
	 * the item count last in the same apply. A null list only sets the count to 0; old keys stay
	 * in the file but are no longer read.
	 */
	public static void saveListToShared(Context context, List<XmlData> list, int listIndex) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (list == null) {
			editor.putInt("list_number_of_items" + listIndex, 0);
			editor.apply();
			return;
		}
		int item = 0;
		for (XmlData data : list) {
			int validToCount = 0;
			for (String value : data.getValidTo()) {
				editor.putString("list_validto" + listIndex + item + validToCount, value);
				validToCount++;
			}
			int validFromCount = 0;
			for (String value : data.getValidFrom()) {
				editor.putString("list_validfrom" + listIndex + item + validFromCount, value);
				validFromCount++;
			}
			int catCount = 0;
			for (String value : data.getWarningCat()) {
				editor.putString("list_warningcat" + listIndex + item + catCount, value);
				catCount++;
			}
			int causeCount = 0;
			for (String value : data.getWarningCause()) {
				editor.putString("list_warningcause" + listIndex + item + causeCount, value);
				causeCount++;
			}
			// Only the cause count is stored, and the reader applies it to all four fields. An
			// exact round trip therefore needs each item to have as many validity and category
			// entries as causes.
			editor.putInt("list_number_of_warnings" + listIndex + item, causeCount);
			item++;
		}
		editor.putInt("list_number_of_items" + listIndex, item);
		editor.apply();
	}

	/**
	 * Water flag; isWaterActive reads the same key back and defaults to false.
	 */
	public static void setWaterActive(Context context, boolean active) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor =settings.edit();
		editor.putBoolean("waterActive", active);
		editor.apply();
	}

	public boolean isWaterActive(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("waterActive", false);
	}

	/**
	 * Reads the same key as getLinks and setLinkDesktop, but takes the context as an argument
	 * instead of using the attached activity.
	 */
	public boolean isLinks(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("linksDesktop", false);
	}

	/**
	 * Request codes for startActivityForResult. showNoticeSelect uses ACTIVITY_GET_NOTICE_CITY,
	 * and the activity's result handler tells the pickers apart by these values.
	 */
	public static final int ACTIVITY_GET_WORLD_CITY=10;
	public static final int ACTIVITY_GET_DANISH_CITY = 11;
	public static final int ACTIVITY_GET_NOTICE_CITY = 12;
	public final static int ACTIVITY_GET_MESSAGES=14;
	public static final int ACTIVITY_GET_WATER_LEVEL=15;

	public static int ACTIVITY_GET_WORLD_CITY_DMI=16;

	public final static int DIALOG_RETURN_GPS = 0;
	public final static int DIALOG_RETURN_SEARCH = -1;
	public final static int DIALOG_SEARCH_DMI_CITY=1;
	public final static int DIALOG_SEARCH_DANISH_CITY=-2;
	public final static int DIALOG_WATER_LEVEL=-3;

	public static final int DIALOG_ENTER_POSTAL_CODE = 2;
	public static final int DIALOG_CANCEL = 2;

	/**
	 * Named values for the State field read by getState; State starts at BYVEJR_STATE.
	 */
	public static final int BYVEJR_STATE=0;
	public static final int BYVEJR_STATE_ZOOM=1;

	public static final int REQUEST_CODE = 101;
    public static final int MY_REQUEST_CODE = 0;
	/**
	 * askForLocation asks with the DMI code for the research flow and with the other one otherwise.
	 */
	public static final int MY_PERMISSIONS_REQUEST_LOCATION_DMI=98;
	public static final int MY_PERMISSIONS_REQUEST_LOCATION=99;
	/**
	 * Request code for the notification permission in askForNotifications; the grant or refusal
	 * comes back to the activity's onRequestPermissionsResult with this value.
	 */
	public static final int MY_PERMISSIONS_REQUEST_NOIFICATIONS=199;


    public static final boolean DK_WEATHER=true;
    public static final String BETA="";

    /**
     * These are prefixes ending in a query parameter such as id= or lon=, so callers append the
     * value directly. The plain and NONE variants hold the same text.
     */
    public static final String DMI_BETA_STRING="https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&id=";
    public static final String DMI_BETA_STRING_GPS="https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=";
    public static final String DMI_BETA_STRING_GPS_NONE="https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&lon=";
    public static final String DMI_BETA_STRING_NONE="https://dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=llj&id=";
    public static final String DMI_VARLSER="https://dmi.dk/varsler/";
    public static final String HTTPS_STRING="https";
    public static final String MET_URL="aa052wdd2oxt4w195.api.met.no";
    public static final String PACKAGE_STRING="dmi.byvejr.vejret";
    public static final String PARSE_STRING="android.resource://dmi.byvejr.vejret/";
    /**
     * PREFS_NAME names the separate file used by getCity, setCity, getCityDMI, setCityDmi,
     * setCityDmiName, showDmiText and the sunrise and sunset accessors. Most other methods use the
     * default file, so the same key can hold different values in the two files.
     */
    public static final String PREFS_NAME="DmiByvejrFile";
    public static final String PREFS_NAME_CURRENT="dmi.byvejr.vejret.widget.CurrentWidgetProvider";
    public static final String PREFS_NAME_HEAD="DmiByvejrFile";
    public static final String PREFS_NAME_WIDGET="dmi.byvejr.vejret.widget.MyWidgetProvider";
    public static final String PREFS_NAME_WIDGTE_3_9="dmi.byvejr.vejret.widget.MyWidgetProvider3_9";
    /**
     * Key names for the postal code and the DMI city id. getCity, setCity and setCityDmi use the
     * same literal strings rather than these constants.
     */
    public static final String SHARED_PREF_CITY="postnummer";
    public static final String SHARED_PREF_CITY_DMI="cityid";
    public static final String UPDATE_ONE="dmi.byvejr.vejret.widget.UPDATE_ONE_WIDGET";
    public static final String UPDATE_ONE_CURRENT="dmi.byvejr.vejret.widget.Current.UPDATE_ONE_WIDGET";
    public static final String WIDGET_BUTTON_CURRENT="dmi.byvejr.vejret.widget.CurrentWidgetProvider.WIDGET_BUTTON";
    public static final String noticeLinksBeta="https://dmi.dk/dmidk_byvejrWS/rest/warnings/municipalities/Danmark";
    public static final String noticeLinksSingleBeta="https://dmi.dk/dmidk_byvejrWS/rest/texts/varsler/geonameid/";
	
	public final String ARG_PLANET_NUMBER = "planet_number";
	/**
	 * serverUrl is read when each instance's url fields are initialised, so changing it later only
	 * affects WeatherData objects created afterwards.
	 */
	public static String serverUrl="servlet.dmi.dk";
	public static String serverUrlIP="5.56.149.239";
    /**
     * Each forecast address is split into a prefix ending in a parameter name and a suffix
     * starting with &, so a caller builds prefix + id + suffix. The _gl prefixes use the by_gl
     * parameter instead of by.
     */
    private String url1="https://"+serverUrl+"/byvejr/servlet/byvejr_dag1?by=";
    private String url1_gl="https://"+serverUrl+"/byvejr/servlet/byvejr_dag1?by_gl=";
    private String url1_2="&mode=long";
    
    /**
     * Water-level image address in three parts: prefix + station + url1_2_water + date +
     * url1_3_water.
     */
    private String url1_water="https://"+serverUrl+"/vandstand/servlet/ImageServlet?type=Vandstand&stat=";
    private String url1_2_water="&date=";
    private String url1_3_water="&pres=Graf";
    
    private String url2="https://"+serverUrl+"/byvejr/servlet/byvejr?by=";
    private String url2_gl="https://"+serverUrl+"/byvejr/servlet/byvejr?by_gl=";
    private String url2_2="&tabel=dag3_9";
    
    private String url3="https://"+serverUrl+"/byvejr/servlet/byvejr?by=";
    private String url3_gl="https://"+serverUrl+"/byvejr/servlet/byvejr?by_gl=";
    private String url3_2="&tabel=dag10_15";
    
    /**
     * World-city images share one prefix; url1_2_world and url2_2_world select the dag1_2 or the
     * dag3_9 mode.
     */
    private String url1_world="https://"+serverUrl+"/byvejr/servlet/world_image?city=";
    private String url1_2_world="&mode=dag1_2";
    private String url2_2_world="&mode=dag3_9";

	private String timeZone="";
	/**
	 * Built during construction with this object, before setBaseActivity has run, so
	 * getBaseActivity is still null while Download's constructor executes.
	 */
	private Download download= new Download(this);
	public Download getDownload(){
		return download;
	}

	public void setDownload(Download download) {
		this.download = download;
	}

	private boolean dmiUrl=true;

	public boolean getDmiUrl() {
		return dmiUrl;
	}

	public void setDmiUrl(boolean dmiUrl) {
		this.dmiUrl = dmiUrl;
	}

	/**
	 * Static, so one flag is shared by every WeatherData instance for as long as the class stays
	 * loaded.
	 */
	private static boolean touchHandled;
	public static boolean getTouchHandled() {
		return touchHandled;
	}

	public static void setTouchHandled(boolean touchHandled) {
		WeatherData.touchHandled = touchHandled;
	}

	/**
	 * True only on one fixed calendar day, checked against the device's local calendar on each
	 * call; every other day returns false.
	 */
	static public boolean avoidDMI(){
		Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) == 2023 && cal.get(Calendar.MONTH) == 0 && cal.get(Calendar.DAY_OF_MONTH) == 14;
    }

	/**
	 * Reads the postal code from the default file, not from the PREFS_NAME file where setCity
	 * saves it, so this method and getCity can return different values.
	 */
	public static String getCityId(Context context) {		    
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("postnummer", "0000");
	}
	
	/**
	 * Temporary city, kept separately from the main postal code; an unset value reads as "0000".
	 */
	public static void setTempCity(String city, Context context){
		Editor editor = PreferenceManager.getDefaultSharedPreferences (context).edit ();
		editor.putString ("tempCity", city);
		editor.apply ();
	}
	
	public static String getTempCity( Context context) {		    
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("tempCity", "0000");
	}
	
	/**
	 * The key keeps its "loaction" spelling; changing it would orphan values already saved on
	 * devices.
	 */
	public boolean getCityLocation(Context context) {	
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getBoolean ("loaction_city", false);
	}
	
	public void setCityLocation(Context context, boolean fromLocation) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences (context).edit ();
		editor.putBoolean ("loaction_city", fromLocation);
		editor.apply ();
	}
	
	  /**
	   * The city name here and the city id below share the same fallbacks: "1000" when the context
	   * is null and "0000" when nothing is saved.
	   */
	  public static void saveCityName(Context activity, String cityName)
	  {
	    if(activity==null)
           return;

		SharedPreferences settings;
	    Editor editor;
		
	    settings = PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putString("loadcityname", cityName);
	    editor.apply();
	  }
	
	  public static String loadCityName(Context activity)
	  {
	    if(activity==null)
           return "1000";
		
		SharedPreferences settings;

		
		settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("loadcityname", "0000");		

		
	  }

	/**
	 * Written here and read back by the static getDoNotShowDmi further down; it defaults to false.
	 */
	public static void saveDoNotShowDmi(boolean value, Context activity) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		Editor editor = settings.edit();
		editor.putBoolean("donotshowagain", value);
		editor.apply();
	}

	public static void saveCity(Context activity, String cityId)
	{
		if(activity==null)
           return;
		
		SharedPreferences settings;
	    Editor editor;
		
	    settings = PreferenceManager.getDefaultSharedPreferences(activity);
		editor =settings.edit();
	    editor.putString("loadcity", cityId);
	    editor.apply();
	}
	
	public static String loadCity(Context activity)
	{
		if(activity==null)
           return "1000";
		
		SharedPreferences settings;

		
		settings = PreferenceManager.getDefaultSharedPreferences(activity);

		return settings.getString("loadcity", "0000");		

		
	}
	
	  /**
	   * Stores the list as a size entry plus one string per index, all in one commit whose result
	   * is returned; it is true only if the write reached disk. Entries beyond a new, shorter size
	   * remain in the file, but loadArray never reads them.
	   */
	  public static boolean saveArray(
		        Context activity, ArrayList<String> array) {
		        SharedPreferences settings;
		        Editor editor;
		  
		        settings = PreferenceManager.getDefaultSharedPreferences(activity);

		        editor = settings.edit();

		        editor.putInt("Status_size", array.size());

		        for (int i = 0; i < array.size(); i++)
		            editor.putString("Status_" + i, array.get(i));

		        return editor.commit();
		    }

	  /**
	   * The saved size decides the length. A missing entry comes back as null instead of being
	   * skipped, so the result always has exactly the saved number of elements.
	   */
	  public static ArrayList<String> loadArray(Context activity) {
		    ArrayList<String>  array = new ArrayList<>();
		    SharedPreferences settings;
		    settings = PreferenceManager.getDefaultSharedPreferences(activity);
		    
		    int size = settings.getInt("Status_size", 0);
		    for (int i = 0; i < size; i++)
		    {
		    	array.add(settings.getString("Status_" + i, null));		            
		    }
		    return array; 
		}
	
	/**
	 * Query suffix for the uncertainty option; getUsikkerhed recomputes it from preferences every
	 * time it is read.
	 */
	private String usikkerhed="&eps=true";
	
	private boolean forcerefresh=false;

	private int loadWithLightning=1;
	private boolean noService=false;
	
	public boolean isForcerefresh() {
		return forcerefresh;
	}


	public void setForcerefresh(boolean forcerefresh) {
		this.forcerefresh = forcerefresh;
	}
	
	/**
	 * Tab fragments are held through the setters near the end of the class; setRefreshing walks
	 * them to drive each tab's refresh indicator.
	 */
	private Graph graphTab;
	private YrTab yrtab;
	private YrDayTab yrDayTab;
	private DmiHourTab dmiHourTab;
	private WebViewRadar webViewRadar;

	public void  mAtSeaClicked(){

	}

    /**
     * Clears cached forecast data under both the plain and the "dmi" keys. It also blanks the
     * postal code, saved time zone, DMI data and old postal code, and zeroes the image timestamp
     * so isImageOld reports true afterwards.
     */
    public void resetData(BaseActivity context) {
		XmlCommonData.resetData(context,"");
		XmlCommonData.resetData(context,"dmi");
		setPostalCode("");
		setTimeZoneSaved("");
		setNewDmiData("");
		this.saveImageDate(true);
		this.setOldPostNummer("");

	}


    /**
     * Wind display preference; both accessors use the attached activity and default to
     * non-numeric.
     */
    public boolean getWindNumeric(){
		SharedPreferences sh = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		return sh.getBoolean("numeric_wind",false);
	}
	
	public void setNumericWind(boolean yes){
		SharedPreferences sh = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		SharedPreferences.Editor editor =sh.edit();
		editor.putBoolean("numeric_wind", yes);
		editor.apply();
	}

    /**
     * Saves the DMI city id in the PREFS_NAME file and returns the same string, so a caller can
     * save and use it in one expression; getCityDMI reads it back.
     */
    public String setCityDmi(String cityId) {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit ();
		editor.putString ("cityid", cityId);
		editor.apply ();
		return cityId;
	}
	
	public String setCityDmiName(String name) {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit ();
		editor.putString ("cityname", name);
		editor.apply ();
		return name;
	}
    /**
     * In-memory copy of the postal code or city id, filled lazily by getCity and replaced by
     * setCity.
     */
    private String City=null;
    /**
     * When true, handleFavorite uses getCity as the favourite's id instead of city slot one.
     */
    private boolean donotsaveEnteredNumber=false;

    public boolean isDonotsaveEnteredNumber() {
        return donotsaveEnteredNumber;
    }
	 public void setDonotsaveEnteredNumber(boolean value) {
	        this.donotsaveEnteredNumber = value;
	    }

    /**
     * Falls back to a fixed default id both when nothing is saved and when no activity is
     * attached, so the result is never null.
     */
    public String getCityDMI() {
		if (getBaseActivity() != null) {
			SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
					Context.MODE_PRIVATE);
			return settings.getString ("cityid", "2618425");
		} else
			return "2618425";
	}
	
	/**
	 * Same pattern for the name, with "KBH" as the fallback in both cases.
	 */
	public String getCityDMIName() {
		if (getBaseActivity() != null) {
			SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
					Context.MODE_PRIVATE);
			return settings.getString ("cityname", "KBH");
		} else
			return "KBH";
	}
    
    /**
     * Loads the postal code from the PREFS_NAME file once and caches it in City; later calls
     * return the cache without touching the file. With no activity attached it caches "1000", and
     * that value stays until setCity replaces it.
     */
    public String getCity(){
      if(City==null&&getBaseActivity()!=null)
      {
          SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
                  Context.MODE_PRIVATE);
          City= settings.getString ("postnummer", "0000");
      }else if(City==null)
      {
    	  City="1000";
      }
      return City;
    }
    
    /**
     * Four-character input is treated as a postal code: it is normalised by validatePostnum,
     * cached and saved, so "8210" becomes "8000". Any other length is only cached. A result longer
     * than five characters is also saved as the DMI city id, so "123456" ends up both in City and
     * under cityid.
     */
    public String setCity(String c) {
		if(c.length()==4)
		{
			City=validatePostnum(c);
			// This branch needs an attached activity; unlike getCity, there is no fallback when
			// none is set.
			SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit ();
			editor.putString ("postnummer", City);
			editor.apply ();
		}else
		{
			City=c;
		}
		if(City.toString().length()>5)
			setCityDmi(City);


		return City;
	}

	public boolean isBeta(){
    	if(BETA=="")
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    /**
     * The widget id starts at -1 until a caller sets one.
     */
    public void setWidgetId(int id){
        this.widgetid=id;
    }

    public int getWidgetId(){
        return this.widgetid;
    }

	/**
	 * Collapses postal codes onto a smaller set, checked in branch order. Below 1800 gives "1000",
	 * 1800 to 1999 gives "2000", and 2001 to 2499 gives "1000". Ranges just above 5000, 6000,
	 * 6700, 7100, 8000 and 9000 give those round codes, and four single codes give "8900".
	 * Anything else, including 2000 and 5000 themselves, comes back unchanged.
	 */
	public String validatePostnum(String postnum){
		int code;
		String ret="1000";

		try{
			// Parsing ignores leading zeros, so "0800" becomes 800 and maps to "1000". Non-numeric
			// text throws, and the method then returns the initial "1000".
			code=Integer.parseInt(postnum);
			if(code<1800)
			{
				postnum="1000";
			}
			else if(code<2000)
			{
				postnum="2000";
			}
			else if(code>2000&&code<2500)
			{
				postnum="1000";
			}
			else if(code>5000&&code<5280)
			{
				postnum="5000";
			}
			else if(code>6000&&code<6020)
			{
				postnum="6000";
			}
			else if(code>6700&&code<6720)
			{
				postnum="6700";
			}
			else if(code>7100&&code<7130)
			{
				postnum="7100";
			}
			else if(code>8000&&code<8220)
			{
				postnum="8000";
			}
			else if(code==8920)
			{
				postnum="8900";
			}
			else if(code==8930)
			{
				postnum="8900";
			}
			else if(code==8940)
			{
				postnum="8900";
			}
			else if(code==8960)
			{
				postnum="8900";
			}
			else if(code>9000&&code<9230)
			{
				postnum="9000";
			}
			else if(code>9999)
			{
				// Codes above 9999 map to "1000" as well; negative numbers were already caught by
				// the first branch.
				postnum="1000";
			}
			// Worked case: "2100" fails the first two tests, lands in 2001 to 2499 and returns
			// "1000"; "8930" returns "8900".
			ret=postnum;

		}catch (Exception e){

		}
		return ret;
	}

	/**
	 * Builds the map fragment from the saved device position. It swaps in the chosen city's
	 * coordinates when a non-zero city latitude is stored, since 0 is the unset value. With a
	 * WebView the page loads in place; with null it goes through showDmiText and may first show
	 * the one-time notice.
	 */
	public void showLightning(WebView webview) {
		String q = "y=" + getLatitude() + ";x=" + getLongitude() + ";" + "z=6;t=3;d=2;dl=2;dc=0;m=oss;s=0;o=0;b=;ts=0;";
		if(getCityLatitude().floatValue() != 0) {

			q = "y=" + getCityLatitude().floatValue() + ";x=" + getCityLongitude().floatValue() + ";"
					+ "z=6;t=3;d=2;dl=2;dc=0;m=oss;s=0;o=0;b=;ts=0;";
		}
		if(webview!=null)
		{
			webview.loadUrl("https://www.lightningmaps.org/?lang=en#"+q);
		}else{
			showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lightningmaps.org/?lang=en#"+q)),"https://www.lightningmaps.org/?lang=en#"+q);
		}

	}
	
	public void showSatellite() {

	}
	
	public void showRegions() {

	}
	
	public void showUVIndex() {

	}
	
	public void showRadar() {

	}

	public void showSettings() {

	}
	
	/**
	 * Same choice as showLightning: city coordinates replace the device position whenever the
	 * stored city latitude is non-zero. The string starts with the bare latitude because the base
	 * address ends in lat=.
	 */
	public void showWindyRadar(WebView webview){
		String windy=getLatitude()+"&lon="+getLongitude()+"&detailLat="+getLatitude()+"&detailLon="+getLongitude()+"&width=650&height=450&zoom=6&level=surface&overlay=radar&product=radar&menu=&message=&marker=&calendar=now&pressure=&type=map&location=coordinates&detail=&metricWind=m%2Fs&metricTemp=%C2%B0C&radarRange=-1";
		if(getCityLatitude()!=0){
			windy=getCityLatitude()+"&lon="+getCityLongitude()+"&detailLat="+getCityLatitude()+"&detailLon="+getCityLongitude()+"&width=650&height=450&zoom=6&level=surface&overlay=radar&product=radar&menu=&message=&marker=&calendar=now&pressure=&type=map&location=coordinates&detail=&metricWind=m%2Fs&metricTemp=%C2%B0C&radarRange=-1";
		}
		if(webview!=null){
			webview.loadUrl("https://embed.windy.com/embed2.html?lat="+windy);
		}
		else
		{
			showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://embed.windy.com/embed2.html?lat="+windy)),"https://embed.windy.com/embed2.html?lat="+windy );
		}
	}

	/**
	 * With no WebView, the radar page opens through showDmiText like the other links.
	 */
	public void showDMIRadar(WebView webview) {
		if(webview!=null)
			webview.loadUrl("https://www.dmi.dk/#radar");
		else
			showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dmi.dk/#radar")),"https://www.dmi.dk/#radar");
	}

	/**
	 * The path uses the stored country and id. Either is empty until saved, which leaves that
	 * segment of the address blank.
	 */
	public void showDmiLink() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dmi.dk/lokation/show/"+getCountry()+"/"+getID(getBaseActivity()))),
				"https://dmi.dk/lokation/show/"+getCountry()+"/"+getID(getBaseActivity()));
	}

	/**
	 * getHavPrognose has a built-in default path, so this opens a page even before any sea area is
	 * chosen.
	 */
	public void mHavprognoseClicked() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dmi.dk/lokation/show/DK/"+getHavPrognose())),
				"https://dmi.dk/lokation/show/DK/"+getHavPrognose());
	}

	/**
	 * Formats the current instant as Copenhagen wall time, parses it back in that zone, then reads
	 * year, month and day from a Copenhagen calendar. The chosen file therefore follows the Danish
	 * date whatever zone the device uses.
	 */
	public void showDroughtIndex() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
		try {
			Date danishDate = format.parse(format.format(now));
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));
			cal.setTime(danishDate);
			int year = cal.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added. Month 3 then pads to "03" and day 5 to
			// "05", giving a file name of the year followed by "0305".
			int month = cal.get(Calendar.MONTH) + 1;
			String monthString;
			if (month < 10)
				monthString = "0" + month;
			else
				monthString = "" + month;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			String fileName = year + monthString + (day < 10 ? "0" + day : "" + day);
			showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dmi.dk/fileadmin/tkdata/KlGridDK/grid_maps/day/212/interpolated_1/"+year+"/"+monthString+"/"+fileName+".png")),
					"https://www.dmi.dk/fileadmin/tkdata/KlGridDK/grid_maps/day/212/interpolated_1/"+year+"/"+monthString+"/"+fileName+".png");
		} catch (ParseException e) {
			// On a parse failure nothing opens, and the user sees a short error toast.
			e.printStackTrace();
			Toast.makeText(getBaseActivity(), R.string.error_date, Toast.LENGTH_SHORT).show();
		}
	}

	public void showLandforecast() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dmi.dk/danmark/")),"https://dmi.dk/danmark/");
	}

	public void showLast24() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dmi.dk/malinger-seneste-24-timer/")),"https://www.dmi.dk/malinger-seneste-24-timer/");
	}

	/**
	 * Starts the municipality picker; its result comes back to the activity's onActivityResult
	 * with ACTIVITY_GET_NOTICE_CITY.
	 */
	public void showNoticeSelect() {
		Intent intent = new Intent(getBaseActivity(), GetKommuneCity.class);
		getBaseActivity().startActivityForResult(intent, ACTIVITY_GET_NOTICE_CITY);
	}

	/**
	 * The plain warnings page, opened through showDmiText like the other external links.
	 */
	public void showNotices() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dmi.dk/varsler/")),"https://dmi.dk/varsler/");
	}

	public void showPollen() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.astma-allergi.dk/dagenspollental")),"https://www.astma-allergi.dk/dagenspollental");
	}

	public void showTide() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dmi.dk/hav-og-is/temaforside-tidevand/tidevandstabeller-for-danmark/?L=0")),
				"https://www.dmi.dk/hav-og-is/temaforside-tidevand/tidevandstabeller-for-danmark/?L=0");
	}

	public void showWeatherArchive() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dmi.dk/vejrarkiv/")),"https://www.dmi.dk/vejrarkiv/");
	}

	public void showWeatherMaps() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dmi.dk/#radar")),"https://www.dmi.dk/#radar");
	}

	public void showWeatherMapsWetterZentrale() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meteoblue.com/en/weather/webmap/aarhus_denmark_2624652?variable=precipitation3h_cloudcover_pressure&level=surface&lines=none&mapcenter=56.2433N9.1187&zoom=4")),
				"https://www.meteoblue.com/en/weather/webmap/aarhus_denmark_2624652?variable=precipitation3h_cloudcover_pressure&level=surface&lines=none&mapcenter=56.2433N9.1187&zoom=4");
	}

	/**
	 * Scans the stored favourite slots in order and returns the first index whose id or name
	 * matches, or -1. Slots blanked by removeFavorite keep their place, so indexes stay stable.
	 * Any exception inside also yields -1.
	 */
	public int isFavorite(FavoriteData favorite){
		int ret=-1;
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
			ArrayList<FavoriteData> favorites = new ArrayList<>();

			int size = settings.getInt ("list_number_of_favorites", 0);

			for (int i = 0; i < size; i++) {
				String key = "favoritecity" + i;
				String name = settings.getString (key, "KBH");
				String keyId = "favoriteid" + i;
				String favoriteId = settings.getString (keyId, "1000");
				if(favoriteId!=null&&name!=null){
					if (favoriteId.contentEquals (favorite.getCityId()) || name.contentEquals (favorite.getCityName())) {
						return i;
					}
				}

			}
		}catch (Exception e){

		}

		return ret;
	}

	/**
	 * Appends at the index equal to the current count, raises the count and commits at once. It
	 * does not check for duplicates, so handleFavorite calls isFavorite first.
	 */
	public void saveFavorites(FavoriteData favorite){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		SharedPreferences.Editor editor = settings.edit();
		int size= settings.getInt("list_number_of_favorites", 0);

		editor.putString ("favoritecity" + size, favorite.getCityName());
		editor.putString ("favoriteid"+size, favorite.getCityId());
		size++;
		editor.putInt("list_number_of_favorites", size);
		editor.commit();
	}

	/**
	 * The id is stored as "idbeta" and read by the static getID, which showDmiLink uses to build
	 * the location address.
	 */
	public void setID(String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("idbeta", value);
		editor.apply ();	
	}
	
	public static String getID(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		return settings.getString ("idbeta", "");
	}

	/**
	 * Country segment for the same location address; it is empty until setCountry is called.
	 */
	public String getCountry() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("country", "");
	}
		
	public void setCountry(String country) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("country", country);
		editor.apply ();	
	}

  /**
   * Coordinates are stored as floats, so a double loses precision past about seven significant
   * digits; 0.0 means never saved. The longitude key is capitalised and must stay so for saved
   * values to be found.
   */
  public double getLatitude(){
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
      return settings.getFloat ("latitude", 0.0f);
  }

  public void setLatitude(double lat){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
	  Editor editor = settings.edit ();
	  editor.putFloat ("latitude", (float) lat);
	  editor.apply ();	
  }

  public double getLongitude(){
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
      return settings.getFloat ("Longitude", 0.0f);
  }

  public void setLongitude(double longi){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
	  Editor editor = settings.edit ();
	  editor.putFloat ("Longitude", (float) longi);
	  editor.apply ();
  }
  
  public String getCityLocationName(){
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
	    return settings.getString ("cityLocationName", "fakecity");
  }

  public void setCityLocationName(String name){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
	  Editor editor = settings.edit ();
	  editor.putString ("cityLocationName", name);
	  editor.apply ();
  }
  
  /**
   * City coordinates are separate from the device position above; showLightning and showWindyRadar
   * prefer them whenever the latitude is non-zero. The getters return boxed Float values.
   */
  public Float getCityLatitude(){
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
      return settings.getFloat ("CityLatitude", 0.0f);
  }

  public void setCityLatitude(double lat){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
	  Editor editor = settings.edit ();
	  editor.putFloat ("CityLatitude", (float) lat);
	  editor.apply ();
  }

  public Float getCityLongitude(){
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
      return settings.getFloat ("CityLongitude", 0.0f);
  }

  public void setCityLongitude(double longi){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
	  Editor editor = settings.edit ();
	  editor.putFloat ("CityLongitude", (float) longi);
	  editor.apply ();
  }

	private boolean saveFavorite=false;

	  
	  /**
	   * Postal code accessor pair. The setter commits at once, and resetData blanks the value
	   * through it.
	   */
	  public String getPostalCode() {
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		  return settings.getString ("postalCode", "");
	  }
	  
	public void setPostalCode(String code) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("postalCode", code);
		editor.commit ();
	}

	/**
	 * A separate postal code stored under the "postalDmiIsDown" key, also committed synchronously.
	 */
	public String getPostalCodeDmi() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("postalDmiIsDown", "");
	}
	public void setPostalCodeDmi(String code) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("postalDmiIsDown", code);
		editor.commit ();
	}

	/**
	 * Flags under "citywarn" and "citywarnbeta", both defaulting to false.
	 */
	public void setSearchCityWarn(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("citywarn", value);
		editor.apply ();
	}
	
	public boolean getSearchCityWarn() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("citywarn", false);

	}
	
	public void setSearchCityWarnBeta(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("citywarnbeta", value);
		editor.apply ();
	}
	
	public boolean getSearchCityWarnBeta() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("citywarnbeta", false);

	}
	
	/**
	 * Flags for opening the tables and the Yr view; both default to false.
	 */
	public void setOpentables(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("opentables", value);
		editor.apply ();
	}
	
	public boolean getOpentabels() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("opentables", false);

	}
	
	public void setOpenYr(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("openyr", value);
		editor.apply ();
	}
	
	public boolean getOpenYr() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("openyr", false);

	}
	
	/**
	 * Water temperature overview page, opened through showDmiText like the other links.
	 */
	public void showWaterTemp() {
		showDmiText(new Intent(Intent.ACTION_VIEW, Uri.parse("http://servlet.dmi.dk/vandstand/servlet/ImageServlet?type=Vandtemperatur&pres=Oversigt")),"http://servlet.dmi.dk/vandstand/servlet/ImageServlet?type=Vandtemperatur&pres=Oversigt");
	}

	
	/**
	 * Sentinel returned by the sea-level limit loaders when no limit has been saved.
	 */
	public static int getInvalidSeaLevel() {
		return -1000;
	}
	/**
	 * The default path and the default friendly name describe the same sea area, so a fresh
	 * install shows a consistent label and link.
	 */
	public String getHavPrognose() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("shortcut_preference_beta", "6/B\u00e6lthavet_og_Sundet/");
	}
	public String getHavPrognoseFriendlyName() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("shortcut_preference_friendly_beta", "B\u00e6lthavet og Sundet");
	}
	public void setHavPrognose(String prognose) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("shortcut_preference_beta", prognose);
		editor.apply ();
	}
	public void setHavPrognoseFriendlyName(String friendlyName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("shortcut_preference_friendly_beta", friendlyName);
		editor.apply ();
	} 
	/**
	 * Sea-level station accessors; an unset station id reads as an empty string.
	 */
	public String getSeaLevel() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("shortcut_sealevel", "");
	}
	/**
	 * An unset name falls back to the no_sealevel string resource, so this needs an attached
	 * activity even for the default.
	 */
	public String getSeaLevelFriendlyName() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("shortcut_sealevel_friendly_beta", getBaseActivity().getString(R.string.no_sealevel));
	}
	public void setSealevel(String sealevel) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("shortcut_sealevel", sealevel);
		editor.apply ();

	} 
	public void setSealevelFriendlyName(String friendlyName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString("shortcut_sealevel_friendly_beta", friendlyName);
		editor.apply ();
	}
	
	/**
	 * Stamps the current time the first time it finds 0, so the first call effectively records the
	 * install date. apply updates the in-memory map at once, so the second getLong already returns
	 * the new stamp.
	 */
	public long getInstallDate() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
 		if(sharedPrefs.getLong("install_date", 0)==0)
			setInstallDate(System.currentTimeMillis());

		
		return sharedPrefs.getLong("install_date", 0);
	}

	public void setInstallDate(long time) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor = sharedPrefs.edit ();
		editor.putLong ("install_date", time);
		editor.apply ();	
	}

	/**
	 * Same lazy stamping as getInstallDate, under its own key.
	 */
	public long getNoticeDate() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		if(sharedPrefs.getLong("notice_date", 0)==0)
			setNoticeDate(System.currentTimeMillis());

		return sharedPrefs.getLong("notice_date", 0);
	}

	public void setNoticeDate(long time) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor = sharedPrefs.edit ();
		editor.putLong ("notice_date", time);
		editor.apply ();
	}
	
	/**
	 * 0 means consent has not been recorded; unlike the two getters above, this one does not stamp
	 * anything.
	 */
	public long getConsentDate() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());	
		return sharedPrefs.getLong("consentdate", 0);
	}

	public void setConsentDate(long time) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor = sharedPrefs.edit ();
		editor.putLong ("consentdate", time);
		editor.apply ();	
	}

	/**
	 * The start tab is stored as a string. If an int sits under the key, getString throws, and the
	 * fallback reads the int, rewrites it as a string through setStartTab and returns it, so int 2
	 * becomes "2". If both reads fail, the result stays "0".
	 */
	public String getStartTab() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		String ret ="0";
		try{
			ret = settings.getString ("shortcut_starttab", "0");
		}catch (Exception e){

			try{
				int ret2 = settings.getInt ("shortcut_starttab", 0);
				setStartTab(ret2);
				ret=String.valueOf(ret2);
			}catch (Exception e1){

			}
		}
		return ret;
	}
	public void setStartTab(int tab) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("shortcut_starttab", Integer.toString (tab));
		editor.commit ();
	}

	/**
	 * The friendly name defaults to a string resource, so it needs an attached activity.
	 */
	public String getStartTabFriendlyName() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("shortcut_starttab_friendly", getBaseActivity().getString(R.string.dmiold));
	}
	public void setStartTabFriendlyName(String friendlyName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("shortcut_starttab_friendly", friendlyName);
		editor.apply ();
	}

	/**
	 * The beta start flag defaults to false.
	 */
	public boolean getOpenBeta() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("startwithbeta", false);
	}

	public void setOpenBeta(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("startwithbeta", value);
		editor.apply ();
	}

	/**
	 * Same key as isLinks; it defaults to false.
	 */
	public boolean getLinks() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("linksDesktop", false);
	}

	public void setLinkDesktop(boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("linksDesktop", value);
		editor.apply ();
	}
		
	/**
	 * Static form of the uncertainty check; it still needs a WeatherData whose activity is
	 * attached. The option defaults to on.
	 */
	public static boolean getUncertainty(WeatherData base)
	{
	    return PreferenceManager.getDefaultSharedPreferences (base.getBaseActivity()).getBoolean ("checkboxUsikkerhed", true);
	}

	/**
	 * Recomputes the parameter from the stored checkbox on every call: "&eps=true" when the
	 * checkbox is on or unset, empty when it is off. Anything passed to setUsikkerhed is replaced
	 * by the next call here.
	 */
	public String getUsikkerhed()
	{
		if(!PreferenceManager.getDefaultSharedPreferences (getBaseActivity()).getBoolean ("checkboxUsikkerhed", true))
			usikkerhed="";
		else
			usikkerhed="&eps=true";
		return usikkerhed;
	}
	
	public void setUsikkerhed(String usikerhed)
	{
		this.usikkerhed=usikerhed;
	}

	public void setUncertainty(boolean uncertainty) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("checkboxUsikkerhed", uncertainty);
		editor.apply ();
	}

	/**
	 * In-memory count of read warnings, reset only through setVarselRead.
	 */
	private int varselRead=0;
	/**
	 * Parallel arrays: index i names the same warning type in both. NUMBER_OF_WARNING_TYPES equals
	 * their length of 8, so loops over one array can index the other.
	 */
	public static final String[] varselType={"vind","regn","konvektion","sne","isslag","taage","vandstand","andre"};
	public static final String[] varselTypeEWS={"vv_vind_xml","vv_regn_xml","vv_skybrud_xml","vv_sne_xml","vv_isslag_xml","vv_taage_xml","vv_vandstand_xml","vv_andre_xml"};
	
	public static int NUMBER_OF_WARNING_TYPES=8;
	
	public void incrementVarselRead() {
		varselRead++;
	}
	public int getVarselRead() {
		return varselRead;
	}
	
	public void setVarselRead(int varselRead) {
		this.varselRead = varselRead;
	}
	
	/**
	 * Returns fine and coarse location together for every API level.
	 */
	private static String[] getPermissionString(){
		if(Build.VERSION.SDK_INT>=29)
				return new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
		else
				return new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	}

	/**
	 * Dialog handles let the prompts check isShowing and avoid stacking a second dialog.
	 * askForNotifications also stores its dialog in alertDialogLocBack, so that dialog blocks
	 * askForBackgroundLocation while it is open.
	 */
	private AlertDialog alertDialogLocBack=null;
	private AlertDialog alertDialogLoc=null;
	
	/**
	 * Acts only when warnings for the device position are on, coarse location is not yet granted
	 * and no location dialog is showing. If the system says a rationale should be shown, it
	 * explains and then requests both location permissions. Otherwise it offers the system
	 * location settings, or picking a municipality instead.
	 */
	public void askForBackgroundLocation() {   		
		if(alertDialogLoc!=null&&alertDialogLoc.isShowing())
			return;
		
		if(alertDialogLocBack!=null&&alertDialogLocBack.isShowing())
			return;
		
		if(WeatherData.getWarningFromLocation(getBaseActivity())) {
			if (ContextCompat.checkSelfPermission(getBaseActivity(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getBaseActivity(),
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Show an explanation to the user asynchronously; after the user
					// sees the explanation, the permission is requested.

					int messageId = getAllowTutela() ? R.string.text_location_permission_tutela : R.string.text_location_permission;
					AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity())
							.setTitle(R.string.title_location_permission)
							.setMessage(messageId)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {

									ActivityCompat.requestPermissions(getBaseActivity(),
										WeatherData.getPermissionString(),
										MY_PERMISSIONS_REQUEST_LOCATION);
								}
							});
					builder.create();
					// Keeping the shown dialog lets the next call see that it is open and return
					// early.
					alertDialogLocBack = builder.show();

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity())
							.setTitle(R.string.title_location_permission)
							.setMessage(R.string.alert_loc_error)
							.setPositiveButton(R.string.android_settings, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// The settings button checks the rationale again. If it now
									// applies, the short explanation dialog requests the
									// permission; otherwise the system location-source settings
									// open.
									if (ActivityCompat.shouldShowRequestPermissionRationale(getBaseActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
										showExplanation("Permission Needed", "Rationale", Manifest.permission.ACCESS_COARSE_LOCATION, MY_PERMISSIONS_REQUEST_LOCATION);
									} else {
										Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										getBaseActivity().startActivity(intent);
									}
								}
							})
							.setNegativeButton(R.string.alert_settings, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Lets the user choose a municipality for warnings instead of
									// granting location; the picker is reached through the
									// activity's weatherData field.
									getBaseActivity().weatherData.showNoticeSelect();
								}
							});
					builder.create();
					alertDialogLocBack = builder.show();
				}
			}
		}
	}


    /**
     * Returns the permission state as it was on entry, before any request, so a caller sees
     * PERMISSION_GRANTED only if access was already there. A new grant arrives later through the
     * activity's permission callback. The dmi flag only chooses request code 98 over 99, which
     * lets that callback tell the two flows apart.
     */
    public int askForLocation(boolean dmi, String permission) {
		int ret = ContextCompat.checkSelfPermission (getBaseActivity (),permission);
		// While the explanation dialog is up it returns at once, so repeated calls do not open a
		// second one.
		if (alertDialogLoc != null && alertDialogLoc.isShowing ())
			return ret;

		if (ret != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (getBaseActivity (),
					permission)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, the permission is requested.

				int messageId = getAllowTutela() ? R.string.text_location_permission_tutela : R.string.text_location_permission;
				AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity())
						.setTitle(R.string.title_location_permission)
						.setMessage(messageId)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								int requestCode =MY_PERMISSIONS_REQUEST_LOCATION;
								if(dmi){
									requestCode =MY_PERMISSIONS_REQUEST_LOCATION_DMI;
								}
								ActivityCompat.requestPermissions(getBaseActivity(),WeatherData.getPermissionString(), requestCode);
							}
						});
				builder.create();
				alertDialogLoc = builder.show();

			} else {
				// No rationale needed: the request goes out at once, with the same request-code
				// choice as the dialog path.
				int requestCode =MY_PERMISSIONS_REQUEST_LOCATION;
				if(dmi){
					requestCode =MY_PERMISSIONS_REQUEST_LOCATION_DMI;
				}

				ActivityCompat.requestPermissions (getBaseActivity(), WeatherData.getPermissionString(),
						requestCode);
			}
		}

		return ret;

	}
	
	/**
	 * Asks only when at least one warning type is on, and only on API 33 or later, where posting
	 * notifications needs a runtime permission; on earlier levels it does nothing. If already
	 * granted it just logs, and in the rationale case it requests directly. Otherwise a dialog
	 * offers the app's settings page or turning every warning off.
	 */
	public void askForNotifications(){
		if(!isWarningEnabled(baseActivity)){
			 return;
		 } 
		if (Build.VERSION.SDK_INT>=33) {
				if (ContextCompat.checkSelfPermission (getBaseActivity (), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
					Log.d ("dmi", "permissiongranted");
				} else if (ActivityCompat.shouldShowRequestPermissionRationale (getBaseActivity (),
							Manifest.permission.POST_NOTIFICATIONS)) {
						Log.d ("dmi", "permission showrequest granted");
					
					ActivityCompat.requestPermissions(this.getBaseActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_NOIFICATIONS);

             } else {
				 AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity())
						 .setTitle(R.string.title_notification_permission)
						 .setMessage(R.string.alert_notifications_error)
						 .setPositiveButton(R.string.android_settings, new DialogInterface.OnClickListener(){

							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 Intent intent = new Intent ();
								 intent.setAction (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								 Uri uri = Uri.fromParts ("package", getBaseActivity().getPackageName (), null);
								 intent.setData (uri);
								 // Opens this app's details page in system settings; the activity
								 // gets request code 3987 back when the user returns.
								 getBaseActivity ().startActivityForResult (intent, 3987);
							 }
						 })
						 .setNegativeButton(R.string.turn_off, new DialogInterface.OnClickListener(){

							 @Override
							 public void onClick(DialogInterface dialog, int which) {
								 // Clears all five warning checkboxes and the general notice
								 // switch. That makes isWarningEnabled false, so later calls
								 // return before asking again.
								 BaseActivity act= getBaseActivity();
									WeatherData.setWindAvgWarningCheckbox(false,act);
									WeatherData.setUvWarningCheckbox(false, act);
									WeatherData.setPrecipWarningCheckbox(false, act);
									WeatherData.setWindWarningCheckbox(false,act);
									WeatherData.setTemperatureWarningCheckbox(false,act);
									WeatherData.setNoticesEneabled(false, act);
							 }
						 });
				 builder.create();
				 // Stored in the background-location handle, so askForBackgroundLocation stays
				 // silent while this dialog is open.
				 alertDialogLocBack = builder.show();
			 }
		}
	}

	/**
	 * Short explanation dialog whose OK button requests the permission. On API 23 and later it
	 * asks the activity for that single permission; below that it asks for the fine and coarse
	 * location pair with the same request code.
	 */
	private void showExplanation(String title,
			String message,
			final String permission,
			final int permissionRequestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder (getBaseActivity());
		builder.setTitle (title)
				.setMessage (message)
				.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (Build.VERSION.SDK_INT >= 23) {
							getBaseActivity().requestPermissions(new String[]{permission}, permissionRequestCode);
						} else {
							ActivityCompat.requestPermissions (getBaseActivity(),
									getPermissionString(),
									permissionRequestCode);
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Holds the postal code given to setLongCity, read back by getLongNumber.
	 */
	private String longnumber="";
	public String getLongNumber() {
		return longnumber;
	}

	public void setLongCity(String postalCode, String cityName) {
		this.longnumber=postalCode;
	}

	/**
	 * Starts with three empty slots; setmBitmapByVejr replaces the whole array.
	 */
	private Bitmap[] mBitmapByVejr=new Bitmap[3];

	public Bitmap[] getmBitmapByVejr() {
		return mBitmapByVejr;
	}

	/**
	 * Drops references to the old bitmaps and resizes the array to the new length. It then fills
	 * each slot from Bitmap.createBitmap of the matching input, so the stored array object is not
	 * the caller's array.
	 */
	public void setmBitmapByVejr(Bitmap[] mbitmaps) {
		for (int i=0;i<mBitmapByVejr.length;i++)
		{
			if(mBitmapByVejr[i]!=null)
			{
				mBitmapByVejr[i]=null;			
			}
		}
		mBitmapByVejr=new Bitmap[mbitmaps.length];
		for (int i=0;i<mbitmaps.length;i++)
		{
			mBitmapByVejr[i]=Bitmap.createBitmap(mbitmaps[i]);
		}

	}
	private int vWidth=0;

	public int getvWidth() {
		return vWidth;
	}

	public void setvWidth(int vWidth) {
		this.vWidth = vWidth;
	}

	public int getvHeight() {
		return vHeight;
	}
	
	public void setvHeight(int vHeight) {
		this.vHeight = vHeight;
	}

	private int vHeight=0;

	private int scaleHeight=0;

	public int getscaleHeight() {
		return scaleHeight;
	}

	public void setscaleHeight(int scaleHeight) {
		this.scaleHeight = scaleHeight;
	}

	private Bitmap vTargetBitmap=null;

	public Bitmap getvTargetBitmap() {
		return vTargetBitmap;
	}

	/**
	 * Storing a bitmap stamps the current time, so isImageOld stays false for the next hour.
	 * Clearing it writes 0, so the image counts as old at once.
	 */
	public void setvTargetBitmap(Bitmap vTargetBitmap) {
		if(vTargetBitmap!=null)
			this.saveImageDate(false);
		else
			this.saveImageDate(true);	
	    this.vTargetBitmap = vTargetBitmap;
	}
	
	/**
	 * Old means the last stamp is not within the past hour. A stamp 30 minutes ago gives false,
	 * one 61 minutes ago gives true, and the reset value 0 always gives true.
	 */
	public boolean isImageOld() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		Long lastDate = sharedPrefs.getLong("lastdateOld",0);

		Date currentTime = new Date();
		Long thisDate =  currentTime.getTime();

		thisDate=thisDate-1000 * 60 * 60 ;// 60 minutes delay

		if(lastDate>thisDate)    	   
			return false;
		else
			return true;
	}

	/**
	 * DMI data cached as a string; resetData blanks it, and an unset read gives an empty string.
	 */
	public String getNewDmiData() {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		return sharedPrefs.getString("newDmiData", "");
	}
	public void setNewDmiData(String dmiData) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
        Editor editor=sharedPrefs.edit();
        editor.putString("newDmiData", dmiData);
        editor.apply();
	}

	/**
	 * Static, so they work with any context. The instance getters below read the same keys through
	 * the attached activity and return null when nothing is saved.
	 */
	public static void setDailyForecast(String dmiData,Context activity) {
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final Editor editor=sharedPrefs.edit();
			editor.putString("daily_forecast", dmiData);
			editor.apply();
	}

	public static void setDailyForecastTitle(String title,Context activity) {

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final Editor editor=sharedPrefs.edit();
		editor.putString("daily_forecast_title", title);
		editor.apply();
	}

	public String getDailyForecast() {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		return sharedPrefs.getString("daily_forecast", null);
	}

	public String getDailyForecastTitle() {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		return sharedPrefs.getString("daily_forecast_title", null);
	}

	public boolean getDailyForecastEnabled() {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());


		return sharedPrefs.getBoolean("daily_forecast_enabled", false);
	}

	/**
	 * Persists the switch first, then schedules or cancels the daily alarm to match, so the stored
	 * value and the alarm agree.
	 */
	public void setDailyForecastEnabled(boolean enabled) {

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean("daily_forecast_enabled", enabled);
		editor.apply();
		if(enabled)
			enableDailyAlarm();
		else
			disableDailyAlarm();
	}

	/**
	 * Schedules a daily repeating broadcast to DailyWeatherReceiver. The same receiver and request
	 * code 101 give an equal PendingIntent each time, and AlarmManager replaces an alarm set with
	 * an equal intent, so repeated calls do not add alarms. FLAG_IMMUTABLE is added on API 23 and
	 * later.
	 */
	public void enableDailyAlarm() {
		AlarmManager alarmManager;
		PendingIntent intent = null;
		Context mContext = getBaseActivity();
		alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(mContext, DailyWeatherReceiver.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			intent = PendingIntent.getBroadcast(mContext, 101, alarmIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		} else
		{
			intent = PendingIntent.getBroadcast(mContext, 101, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// The first trigger is 06:00 today, or tomorrow if that time has passed: at 07:30 it moves
		// to tomorrow, at 05:10 it stays today. Only hour and minute are set, so seconds and
		// milliseconds keep their current values.
		Calendar currentDate = Calendar.getInstance();
		Calendar dueDate = Calendar.getInstance();

		// Set execution around 06:00 every day
		dueDate.set(Calendar.HOUR_OF_DAY, 6);
		dueDate.set(Calendar.MINUTE, 0);
		if (dueDate.before(currentDate)) {
			// add one day to the date/calendar
			dueDate.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Above API 19 the inexact variant lets the system batch wake-ups, so the broadcast may
		// arrive some time after 06:00. Failures from the alarm service are only logged, and no
		// alarm is set.
		if(Build.VERSION.SDK_INT>19) {
            try {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, intent);
            }catch (Exception e){
                e.printStackTrace();
            }
		}else {
            try {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, intent);
            }catch (Exception e){
            	e.printStackTrace();
            }
		}
	}

	/**
	 * Must rebuild a PendingIntent equal to the one from enableDailyAlarm, with the same receiver,
	 * request code 101 and flags, for cancel to find and remove that alarm.
	 */
	public void disableDailyAlarm() {
		AlarmManager alarmManager;
		PendingIntent intent = null;
		Context mContext = getBaseActivity();
		alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(mContext, DailyWeatherReceiver.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			intent = PendingIntent.getBroadcast(mContext, 101, alarmIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		} else
		{
			intent = PendingIntent.getBroadcast(mContext, 101, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		alarmManager.cancel(intent);

	}
		
	/**
	 * true writes 0, which makes isImageOld true; false writes the current time, which keeps it
	 * false for an hour.
	 */
	public void saveImageDate(boolean resetTime) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor=sharedPrefs.edit();
        Date currentTime;
        if(resetTime)
        	editor.putLong("lastdateOld", 0);
        else {
            currentTime = new Date();
            editor.putLong("lastdateOld", currentTime.getTime());
        }
        editor.apply();

	}

	/**
	 * Records whether the location alert has been asked, so it can be shown only once; it defaults
	 * to false.
	 */
	public boolean isLocationAlertAsked() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());


		return sharedPrefs.getBoolean("locationAlertShown", false);
	}

	public void setLocationAlertAsked(boolean value){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean("locationAlertShown", value);
		editor.apply();
	}

	/**
	 * Keys keep their stored spellings, and each flag defaults to false.
	 */
	public Boolean getTutelaShown(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());


		return sharedPrefs.getBoolean("raltaTiaShown", false);
	}

	public void setTutelaShown(boolean value){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor = sharedPrefs.edit();
		editor.putBoolean("raltaTiaShown", value);
		editor.apply();
	}

	/**
	 * Chooses between the two location-permission message texts in askForBackgroundLocation and
	 * askForLocation.
	 */
	public Boolean getAllowTutela() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());


        return sharedPrefs.getBoolean("allowopensignal", false);
    }

    public void setAllowTutela(boolean allow) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

        Editor editor = sharedPrefs.edit();
		editor.putBoolean("allowopensignal", allow);
        editor.apply();
    }

    /**
     * Research prompt and DMI consent flags, both false until saved.
     */
    public Boolean getResearchDMIShown() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());


        return sharedPrefs.getBoolean("researchDMIShown", false);
    }

    public void setResearchDMIShown(boolean allow) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

        Editor editor = sharedPrefs.edit();
        editor.putBoolean("researchDMIShown", allow);
        editor.apply();
    }

    public Boolean getAllowDMI() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());


        return sharedPrefs.getBoolean("allowdmi", false);
    }

    public void setAllowDMI(boolean allow) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

        Editor editor = sharedPrefs.edit();
        editor.putBoolean("allowdmi", allow);
        editor.apply();
    }

	/**
	 * In-memory flags for notice and temperature-city selection; they are not persisted.
	 */
	public boolean getGettingNotice() {
		return gettingNotice;
	}

	public void setGettingNotice(boolean gettingNotice) {
		this.gettingNotice = gettingNotice;
	}
	public boolean getGettingTempCity() {
		return gettingTempWarningCity;
	}

	public void setGettingTempCity(boolean gettingTemp) {
		this.gettingTempWarningCity = gettingTemp;
	}

	/**
	 * The four message lists are appended in step by their set methods and read by index, so one
	 * index in each list belongs to the same message. clearMessages empties all four together.
	 */
	private List<String> Messages=new ArrayList<>();
	public List<String> getMessages() {
		return Messages;
	}
	
	public void setMessages(String value) {
		this.Messages.add(value); 
	}
	
	private List<String> MessageTitles=new ArrayList<>();
	public List<String> getMessageTitles() {
		return MessageTitles;
	}

	public void setMessageTitles(String value) {
		this.MessageTitles.add(value); 
	}
	private List<String> MessageDates=new ArrayList<>();
	public List<String> getMessageDates() {
		return MessageDates;
	}

	public void setMessageDates(String value) {
		this.MessageDates.add(value); 
	}

	private List<String> MessageLink=new ArrayList<>();
	public List<String> getMessageLink() {
		return MessageLink;
	}

	public void setMessageLink(String link) {
		this.MessageLink.add(link);
	}

	private List<List<XmlData>> ShowedNoticeList=new ArrayList<>();

	private boolean gettingNotice=false;
	private boolean showMessage=false;

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	private boolean gettingTempWarningCity=false;
	
	public static int getMyRequestCode() {
		return MY_REQUEST_CODE;
	}


	/**
	 * Message-centre id read from the default file; the static setter logs each id it stores.
	 */
	public int getMessageCenterId() {
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		return messages.getInt("message_id", 0);
	}

	public static void setMessageCenterId(int id, Context context) {
		Log.d("dmi", "messageid"+id);
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = messages.edit ();
		edit.putInt ("message_id", id);
		edit.apply ();
	}

	public String getMessageWelcome(Context ctx) {
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(ctx);

		return messages.getString("message_welcome",null);
	}
	/**
	 * Per-index string ids live under "message_stringid" plus the index; null means nothing was
	 * saved for that index.
	 */
	public static String getMessageStringId(int id, Context ctx) {
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(ctx);

		return messages.getString("message_stringid"+id,null);
	}

	public void setMessageWelcome(String id, Context ctx) {
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = messages.edit ();
		edit.putString ("message_welcome", id);
		edit.apply ();

	}

	public static void setMessageStringId(String id, int index, Context ctx) {
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor edit = messages.edit ();
		edit.putString ("message_stringid"+index, id);
		edit.apply ();
	}

	public List<List<XmlData>> getShowedNoticeList() {
		return ShowedNoticeList;
	}

	/**
	 * Inserts at position and shifts later entries. position must lie between 0 and the current
	 * size, or List.add throws IndexOutOfBoundsException.
	 */
	public void setShowedNoticeList(List<XmlData> ShowedNotice, int position) {
		this.ShowedNoticeList.add(position,ShowedNotice); 
	}

	/**
	 * Also clears the main activity's WelcomeAdded flag when one is attached, so that state starts
	 * over along with the lists.
	 */
	public void clearMessages()
	{
		this.MessageTitles.clear();
		this.MessageDates.clear();
		this.Messages.clear();
		this.MessageLink.clear();
		if(this.getMainActivity()!=null)
			this.getMainActivity().WelcomeAdded=false;
	}
	
	/**
	 * New city post text, empty until set.
	 */
	public String getNewCityPost() {
		SharedPreferences messages = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		return messages.getString("newCityPost","");
	}
	
	public void setNewCityPost(String city) {
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
        Editor editor=sharedPrefs.edit();
        editor.putString("newCityPost", city);
        editor.apply();

	}
	
	/**
	 * Falls back to the device's current default zone id when nothing is saved.
	 */
	public String getTimeZone() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		return sharedPrefs.getString("timeZone", TimeZone.getDefault().getID());
	}
	/**
	 * Keeps the value in a field as well and writes with commit, so it is on disk before the
	 * method returns.
	 */
	public void setTimeZone(String save) {
		this.timeZone=save;
        Log.d("dmi", "timezone set ??"+save);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor=sharedPrefs.edit();
		editor.putString("timeZone", save);
		editor.commit();
	}

	/**
	 * An unset value reads as "faketimezone", which differs from the empty string resetData
	 * writes, so callers can tell a reset from a never-saved value.
	 */
	public String getTimeZoneSaved() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		return sharedPrefs.getString("timezonesaved", "faketimezone");
	}

	public void setTimeZoneSaved(String save) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor=sharedPrefs.edit();
		editor.putString("timezonesaved", save);
		editor.apply();
	}
	
	/**
	 * Previous postal code; resetData clears it to empty.
	 */
	public void setOldPostNummer(String save) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());
		Editor editor=sharedPrefs.edit();
		editor.putString("oldpostalcode", save);
		editor.apply();
	}
	
	public String getOldPostalCode() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseActivity());

		return sharedPrefs.getString("oldpostalcode", "");
	}

	private  boolean water =false;
	
	public boolean isWater() {
		return water;
	}

	public void setWater(boolean water) {
		this.water = water;
	}

	public boolean isRedraw() {
		return redraw;
	}

	public void setRedraw(boolean redraw) {
		this.redraw = redraw;
	}
	private boolean redraw=false;

	/**
	 * View state, starting at BYVEJR_STATE (0); BYVEJR_STATE_ZOOM (1) is the other named value.
	 */
	private int State=0;
	private WeatherFragment weatherFragment;
	private DMIbyvejrActivity mainActivity=null;

	public DMIbyvejrActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(DMIbyvejrActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * Most instance methods pass this straight to preference, dialog and resource calls, so
	 * setBaseActivity must run before them.
	 */
	private BaseActivity baseActivity=null;

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	public int getState() {
		return State;
	}

	public void setState(int state) {
		State = state;
	}

    public static final String TEST_DEVICE = "YOUR_TEST_DEVICE_ID";
	
    private int widgetid=-1;
    
    /**
     * Static, so the value is shared across all instances.
     */
    public static String enteredNumberWidget="";
	
	/**
	 * The radar choice defaults to 1 when never saved.
	 */
	public int getRadarSelected() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getInt ("radaroption", 1);

	}
    
    public void saveRadarSelected(int radarSelected) {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
    	Editor editor = settings.edit ();
    	editor.putInt ("radaroption", radarSelected);
    	editor.apply ();
		
	}

	/**
	 * Yr defaults to off and DMI to on, both when the key is unset and when no activity is
	 * attached.
	 */
	public boolean isYrenabled() {
    	if(this.getBaseActivity()!=null){
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
    		if(isBeta())
    			return settings.getBoolean ("yrenabled", false);
    		else
    			return settings.getBoolean ("yrenabled", false); 
    	}else{
    		return false;
    	}     
    }
	
	public boolean isDmienabled() {
		if(this.getBaseActivity()!=null){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
			if(isBeta())
				return settings.getBoolean ("dmienabled", true);
			else
				return settings.getBoolean ("dmienabled", true);
		}else{
			return true;
		}

	}
	
	public void setYrenabled(boolean isEnabled) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("yrenabled", isEnabled);
		editor.apply ();
	}
	
	public void setDmienabled(boolean isEnabled) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putBoolean ("dmienabled", isEnabled);
		editor.apply ();
	}
    
    /**
     * Converts °C to °F and m/s to mph (2.236936 mph per m/s), applies the wind-chill formula in
     * those units, then converts back. Example: 0 °C at 5 m/s becomes 32 °F and about 11.18 mph,
     * giving about 23.15 °F, which is about -4.9 °C.
     */
    public static double getWindChill(double temp, double windSpeed)
    {
    	temp = (temp * 1.8) + 32;
    	windSpeed = windSpeed * 2.236936;
        double windChill = 35.74 + (0.6215 * temp) + (((0.4275 * temp) - 35.75) * Math.pow(windSpeed, 0.16));
        windChill = (windChill - 32) / 1.8;
        return windChill;
    }

	/**
	 * True if any of the five warning checkboxes or the general notice switch is on. Since that
	 * switch defaults to true, a fresh install reports true.
	 */
	public static boolean isWarningEnabled(Context context) {
		return getWindAvgWarningCheckbox(context) || getUvWarningCheckbox(context) || getPrecipWarningCheckbox(context)
				|| getWindWarningCheckbox(context) || getTemperatureWarningCheckbox(context)
				|| getNoticesEneabled(context);
	}

	private boolean researchDMIShown=false;
	private boolean allowDMI=false;
    
    public void saveFavorite(boolean en) {
		saveFavorite=en;
	}

	/**
	 * Blanks the slot in place, with id "-1" and an empty name, instead of removing it. Indexes of
	 * later favourites stay valid, and getFavorites still returns the blank entry.
	 */
	private void removeFavorite(FavoriteData favorite){
		int index = isFavorite(favorite);

		if(index!=-1) {
			Editor editor = PreferenceManager.getDefaultSharedPreferences (getBaseActivity ()).edit ();
			editor.putString ("favoriteid" + index, "-1");
			editor.putString ("favoritecity" + index, "");
			editor.commit ();
		}
    }

	/**
	 * Returns every slot up to the stored count, including those blanked by removeFavorite; a
	 * missing key falls back to "KBH" and "1000".
	 */
	public static List<FavoriteData> getFavorites(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		List<FavoriteData> favorites = new ArrayList<>();
		int size = settings.getInt ("list_number_of_favorites", 0);

		for (int i = 0; i < size; i++) {
			FavoriteData tempData = new FavoriteData();
			String key = "favoritecity" + i;
			String name = settings.getString (key, "KBH");
			tempData.setCityName(name);
			String keyId = "favoriteid" + i;
			String favoriteId = settings.getString (keyId, "1000");
			tempData.setCityId(favoriteId);
			favorites.add(tempData);
		}

		return favorites;

	}

    /**
     * isSelected asks for a toggle: if the city is already a favourite it is removed and the plain
     * star shown, otherwise it is saved and the filled star shown. With isSelected false nothing
     * is stored, and only the icon is set to match. The id comes from getCity when entered numbers
     * are not saved, else from city slot one.
     */
    public void handleFavorite(ImageView menuItem, boolean isSelected){

		FavoriteData favoritedata = new FavoriteData();
		favoritedata.setCityName(getCityOneName ());
		if(isDonotsaveEnteredNumber()){
			favoritedata.setCityId (getCity ());
		}
		else
		favoritedata.setCityId (getCityOne ());

		int favoriteIndex = isFavorite (favoritedata);
		if (favoriteIndex != -1 ) {
			if (isSelected) {
				removeFavorite(favoritedata);
				if(menuItem!=null)
				    menuItem.setImageResource(R.drawable.ic_menu_star);
			} else {
				if(menuItem!=null)
				    menuItem.setImageResource(R.drawable.ic_menu_star_selected);
			}
		} else {

			if (isSelected) {
				this.saveFavorites(favoritedata);
				if(menuItem!=null)
				    menuItem.setImageResource(R.drawable.ic_menu_star_selected);
			} else {
				if(menuItem!=null)
				    menuItem.setImageResource(R.drawable.ic_menu_star);
			}
		}

	}

    public void writeEditorData() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = preferences.edit ();
		editor.commit ();
	}

    /**
     * Three city slots, each with an id, a name and a water flag; the static and instance forms
     * read the same keys. Slot one's id defaults to "0000", and all other slot values default to
     * null.
     */
    public static String getCityOne( Context context) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("city_one", "0000");
	}

	public static String getCityOneName( Context context) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("city_one_name", null);
	}

	public String getCityOne() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("city_one", "0000");
	}

	public String getCityOneName() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("city_one_name", null);
	}

	public String getCityTwo() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("city_two", null);
	}

	public String getCityTwoName() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("city_two_name", null);
	}

	public String getCityThree() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("city_three", null);
	}

	public String getCityThreeName() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getString ("city_three_name", null);
	}

	public boolean getCityOneWater(Context context){
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getBoolean("iswater", false);
	}

	public boolean getCityOneWater(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean("iswater_one", false);
	}

	public boolean getCityTwoWater(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean("iswater_two", false);
	}

	public boolean getCityThreeWater(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean("iswater_three", false);
	}

	public static String getCityTwo( Context context) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("city_two", null);
	}

	public static String getCityTwoName( Context context) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("city_two_name", null);
	}

	public static String getCityThree( Context context) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("city_three", null);
	}

	public static String getCityThreeName( Context context) {
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		    return settings.getString ("city_three_name", null);
	}

	/**
	 * The id and the water flag are written in one edit, so they change together.
	 */
	public void setCityOne(String city, boolean water) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("city_one", city);
		editor.putBoolean ("iswater_one", water);
		editor.apply ();	
	}

	public void setCityOneName(String city) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("city_one_name", city);
		editor.apply ();	
	}

	public void setCityTwo(String city, boolean water) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("city_two", city);
		editor.putBoolean ("iswater_two", water);
		editor.apply ();	
	}

	public void setCityTwoName(String city) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("city_two_name", city);
		editor.apply ();	
	}

	public void setCityThree(String city, boolean water) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("city_three", city);
		editor.putBoolean ("iswater_three", water);
		editor.apply ();	
	}

	public void setCityThreeName(String city) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor = settings.edit ();
		editor.putString ("city_three_name", city);
		editor.apply ();	
	}

	public static boolean getDoNotShowDmi(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		return settings.getBoolean ("donotshowagain", false);
	}

    /**
     * Tries a Custom Tab first. If that throws, for example because no browser can handle it, it
     * logs the error and starts the given intent instead.
     */
    public void openLink(String link, Intent intent) {
		try {
			CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder ().build ();
			customTabsIntent.launchUrl (this.getBaseActivity (), Uri.parse (link));
		}catch (Exception e){
			e.printStackTrace ();
			getBaseActivity().startActivity(intent);
		}

	}

    /**
     * The first link ever opened shows a notice dialog whose OK button starts the plain intent;
     * every later call goes to openLink. The flag in the PREFS_NAME file is set before the check,
     * so the notice appears only once even when dismissed without OK.
     */
    public void showDmiText(Intent intent, String link) {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int hasShown=settings.getInt ("warning",0);
		editor.putInt ("warning", 1);
		editor.apply ();
		if (hasShown==0) {
            new AlertDialog.Builder (this.getBaseActivity ())
                    .setTitle (R.string.please_notice)
                    .setMessage (R.string.dmi_sucks)
                    .setPositiveButton (R.string.ok, new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							getBaseActivity ().startActivity (intent);
						}
					})
                    .create ()
                    .show ();

		} else {
			openLink (link,intent);
		}
	}

	/**
	 * The ad interval defaults to 0; its setter commits at once.
	 */
	public static int getAdInterval(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		return settings.getInt ("adinterval", 0);
	}

	public static void setAdInterval(int interval, Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
		Editor editor = settings.edit ();
		editor.putInt ("adinterval", interval);
		editor.commit ();
	}
	/**
	 * The ad-free flag defaults to false.
	 */
	public boolean getAdfree(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		return settings.getBoolean ("ad_free", false);
	}
	public void setAdfree(boolean free){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (getBaseActivity());
		Editor editor =settings.edit();
		editor.putBoolean("ad_free", free);
		editor.apply();
	}

	/**
	 * In dark mode returns rgb(0, 162, 232) instead of pure blue; the red below follows the same
	 * pattern with rgb(242, 94, 101).
	 */
	public int getBlueColor() {
		if(getDarkmode(getBaseActivity()))
			return Color.rgb(0, 162, 232);
		return Color.BLUE;
	}

	public int getRedColor() {
		if(getDarkmode(getBaseActivity()))
			return Color.rgb(242, 94, 101);
		return Color.RED;
	}

	/**
	 * The saved value wins. The field is only the fallback for a missing key, and it holds
	 * whatever the last setSunrise on this instance wrote.
	 */
	public long getSunrise() {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getLong("sunrise", sunrise);

	}

	public void setSunrise(long sunrise) {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor save=settings.edit();
		save.putLong("sunrise", sunrise);
		save.apply();
		this.sunrise=sunrise;
	}

	public long getSunset() {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getLong("sunset", sunset);

	}

	public void setSunset(long sunset) {
		SharedPreferences settings = getBaseActivity().getSharedPreferences (WeatherData.PREFS_NAME,
				Context.MODE_PRIVATE);
		Editor save=settings.edit();
		save.putLong("sunset", sunset);
		save.apply();
		this.sunset=sunset;
	}

	private long sunset=0;
	private long sunrise=0;

	private XmlCommonData yrdata=null;

	public void setYrdata(XmlCommonData yrdata, String cityId, String cityName) {
		this.yrdata = yrdata;
	}

	/**
	 * Temporary position and name, kept in memory only.
	 */
	String tempLongi=null;
	String tempLat=null;
	String tempName=null;

	public void setTempLat(String tempLat) {
		this.tempLat = tempLat;
	}

	public void setTempLongi(String tempLongi) {
		this.tempLongi = tempLongi;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	Ads ads=null;

	public Ads getAds() {
		return ads;
	}

	public void setAds(Ads ads) {
		this.ads = ads;
	}

	public String getARG_PLANET_NUMBER() {
		return ARG_PLANET_NUMBER;
	}

	public WeatherFragment getWeatherTabFragment() {
		return weatherFragment;
	}

	public void setWeatherFragment(WeatherFragment weatherFragment) {
		this.weatherFragment = weatherFragment;
	}

	public Graph getGraphTabFragment() {
		return graphTab;
	}

	public void setGraphTabFragment(Graph graphTab) {
		this.graphTab = graphTab;
	}

	public YrTab getYrTabFragment() {
		return yrtab;
	}

	public void setYrTabFragment(YrTab yrtab) {
		this.yrtab = yrtab;
	}

	public YrDayTab getYrDayTabFragment() {
		return yrDayTab;
	}

	public void setYrDayTabFragment(YrDayTab yrDayTab) {
		this.yrDayTab = yrDayTab;
	}

	public DmiHourTab getHourTabFragment() {
		return dmiHourTab;
	}

	public void setHourTabFragment(DmiHourTab dmiHourTab) {
		this.dmiHourTab = dmiHourTab;
	}

	public WebViewRadar getTabRadarFragment() {
		return webViewRadar;
	}

	public void setTabRadarFragment(WebViewRadar webViewRadar) {
		this.webViewRadar = webViewRadar;
	}

	// Shows or hides the refresh indicator on every attached tab
	public void setRefreshing(boolean refreshing) {
		// Returns early with no activity attached. Each tab is checked for both the fragment and
		// its refresh layout, since either can be null. Only the five tabs here are updated; the
		// radar tab is not.
		if (getBaseActivity() == null)
			return;
		if (getGraphTabFragment() != null && getGraphTabFragment().getmSwipeRefreshLayout() != null)
			getGraphTabFragment().getmSwipeRefreshLayout().setRefreshing(refreshing);
		if (getWeatherTabFragment() != null && getWeatherTabFragment().getmSwipeRefreshLayout() != null)
			getWeatherTabFragment().getmSwipeRefreshLayout().setRefreshing(refreshing);
		if (getHourTabFragment() != null && getHourTabFragment().getmSwipeRefreshLayout() != null)
			getHourTabFragment().getmSwipeRefreshLayout().setRefreshing(refreshing);
		if (getYrTabFragment() != null && getYrTabFragment().getmSwipeRefreshLayout() != null) {
			Log.d("dmi", "refresh yr" + refreshing);
			getYrTabFragment().getmSwipeRefreshLayout().setRefreshing(refreshing);
		}
		if (getYrDayTabFragment() != null && getYrDayTabFragment().getmSwipeRefreshLayout() != null) {
			Log.d("dmi", "refresh yr2" + refreshing);
			getYrDayTabFragment().getmSwipeRefreshLayout().setRefreshing(refreshing);
		}
	}

	/**
	 * Accessors for the URL prefix and suffix fields. Setting one changes only this instance, and
	 * later serverUrl changes do not reach fields already set.
	 */
	public String getUrl1() {
		return url1;
	}

	public void setUrl1(String url1) {
		this.url1 = url1;
	}

	public String getUrl1_2() {
		return url1_2;
	}

	public void setUrl1_2(String url1_2) {
		this.url1_2 = url1_2;
	}

	public String getUrl1_2_water() {
		return url1_2_water;
	}

	public void setUrl1_2_water(String url1_2_water) {
		this.url1_2_water = url1_2_water;
	}

	public String getUrl1_2_world() {
		return url1_2_world;
	}

	public void setUrl1_2_world(String url1_2_world) {
		this.url1_2_world = url1_2_world;
	}

	public String getUrl1_3_water() {
		return url1_3_water;
	}

	public void setUrl1_3_water(String url1_3_water) {
		this.url1_3_water = url1_3_water;
	}

	public String getUrl1_gl() {
		return url1_gl;
	}

	public void setUrl1_gl(String url1_gl) {
		this.url1_gl = url1_gl;
	}

	public String getUrl1_water() {
		return url1_water;
	}

	public void setUrl1_water(String url1_water) {
		this.url1_water = url1_water;
	}

	public String getUrl1_world() {
		return url1_world;
	}

	public void setUrl1_world(String url1_world) {
		this.url1_world = url1_world;
	}

	public String getUrl2() {
		return url2;
	}

	public void setUrl2(String url2) {
		this.url2 = url2;
	}

	public String getUrl2_2() {
		return url2_2;
	}

	public void setUrl2_2(String url2_2) {
		this.url2_2 = url2_2;
	}

	public String getUrl2_2_world() {
		return url2_2_world;
	}

	public void setUrl2_2_world(String url2_2_world) {
		this.url2_2_world = url2_2_world;
	}

	public String getUrl2_gl() {
		return url2_gl;
	}

	public void setUrl2_gl(String url2_gl) {
		this.url2_gl = url2_gl;
	}

	public String getUrl3() {
		return url3;
	}

	public void setUrl3(String url3) {
		this.url3 = url3;
	}

	public String getUrl3_2() {
		return url3_2;
	}

	public void setUrl3_2(String url3_2) {
		this.url3_2 = url3_2;
	}

	public String getUrl3_gl() {
		return url3_gl;
	}

	public void setUrl3_gl(String url3_gl) {
		this.url3_gl = url3_gl;
	}

	public boolean isSaveFavorite() {
		return saveFavorite;
	}

	/**
	 * Returns true for every context without checking anything.
	 */
	public boolean servicesConnected(Context context) {
		return true;

	}

}

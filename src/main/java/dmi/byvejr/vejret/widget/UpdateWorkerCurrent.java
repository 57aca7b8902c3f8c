/*
 * Redraws current-weather widgets in the background. Each widget's saved prefix becomes a DMI data
 * URL, taken directly from an id or from the device position or a geocoded place. The entry for
 * the present time then fills the city, temperature and wind text. A failure at any step falls
 * through to a "no data" widget rather than a failed work result, and each redraw arms that
 * widget's next one-shot alarm.
 */
package dmi.byvejr.vejret.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.RemoteCallTaskMovie;
import dmi.byvejr.vejret.data.WeatherData;

/**
 * Draws the current-weather widgets named in the input "widgetids" from DMI's data for the place
 * CurrentWidgetSmallConfigure saved, then arms each widget's own update alarm.
 */
public class UpdateWorkerCurrent extends Worker {

	public UpdateWorkerCurrent(@NonNull Context context, @NonNull WorkerParameters params) {
		super(context, params);
	}

	/**
	 * FLAG_IMMUTABLE exists only from API 23 (M).
	 */
	static int pendingFlags() {
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras instead
		// of keeping the old ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		return PendingIntent.FLAG_UPDATE_CURRENT;
	}

	/**
	 * A null prefix means the device's position. A DMI id (digits only, longer than five) is asked
	 * for directly; a postal code or a name ("Aarhus C,dk") is first placed by HERE, as Download
	 * does for a city name.
	 */
	private static String getDmiUrl(Context context, String prefix) {
		if (prefix == null || prefix.length() == 0) {
			Location location = getLastKnownLocation(context);
			if (location == null)
				return null;
			return WeatherData.DMI_BETA_STRING_GPS + location.getLongitude() + "&lat=" + location.getLatitude();
		}
		// Prefixes of five digits or fewer, such as the postal code "8000", go to geocoding;
		// "123456" goes straight to DMI.
		if (prefix.length() > 5 && prefix.matches("[0-9]+"))
			return WeatherData.DMI_BETA_STRING + prefix;
		// Without a comma the country is added, so "8000" is looked up as "8000,DK". Uri.encode
		// leaves that comma unescaped.
		String query = prefix.contains(",") ? prefix : prefix + ",DK";
		JSONObject json = RemoteCallTaskMovie.readData("https://geocode.search.hereapi.com/v1/geocode?q="
				+ Uri.encode(query, ",") + "&apiKey=YOUR_HERE_API_KEY");
		try {
			// The first hit is used. No hits, a missing field or a null response throws here, and
			// the method returns null.
			JSONObject position = json.getJSONArray("items").getJSONObject(0).getJSONObject("position");
			return WeatherData.DMI_BETA_STRING_GPS + position.getDouble("lng") + "&lat=" + position.getDouble("lat");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Location getLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Passing false includes disabled providers. The first provider with any fix wins, not
			// the newest fix, and a missing location permission ends in null through the
			// SecurityException.
			for (String provider : locationManager.getProviders(false)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null)
					return location;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the last entry of the time series that is not in the future, or the first entry when
	 * all of them are. Times are yyyyMMddHHmmss in the default zone, as XmlCommonData reads them.
	 */
	private static JSONObject getCurrentEntry(JSONObject json) throws Exception {
		JSONArray times = json.getJSONArray("timeserie");
		// The first entry is the fallback, and its time is never parsed. With entries at 10:00,
		// 11:00 and 12:00 and the time now 11:30, the 11:00 entry is returned, because the loop
		// stops at the first future time.
		JSONObject current = times.getJSONObject(0);
		long now = System.currentTimeMillis();
		for (int i = 1; i < times.length(); i++) {
			JSONObject entry = times.getJSONObject(i);
			// A malformed time throws out of the method, and the caller then draws no data.
			Date d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(entry.getString("time"));
			if (d.getTime() > now)
				break;
			current = entry;
		}
		return current;
	}

	/**
	 * The alarm intent matches the one CurrentWidgetProvider.cancelAlarm cancels: same component,
	 * action, data URI and request code. An interval of 0 means no automatic update.
	 */
	private static void setAlarm(Context context, int widgetId) {
		int interval = CurrentWidgetSmallConfigure.getInterval(context, widgetId);
		// The interval is added to the current time in milliseconds. AlarmManager.RTC does not
		// wake the device, so a due alarm waits until the device is awake.
		if (interval <= 0)
			return;
		Intent intent = new Intent(context, CurrentWidgetProvider.class);
		intent.setAction(WeatherData.UPDATE_ONE_CURRENT);
		Uri.Builder uri = new Uri.Builder();
		// Using the widget id as the data path makes each widget's alarm intent distinct, so one
		// widget's alarm does not replace another's.
		uri.appendPath("" + widgetId);
		intent.setData(uri.build());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + interval,
				PendingIntent.getBroadcast(context, widgetId, intent, pendingFlags()));
	}

	private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
		SharedPreferences prefs = context.getSharedPreferences(WeatherData.PREFS_NAME_CURRENT, Context.MODE_PRIVATE);
		// When no prefix is saved, the device position is used.
		String prefix = prefs.getString("prefix_" + widgetId, null);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_current);
		String url = getDmiUrl(context, prefix);
		Log.d("dmi", "current widget " + widgetId + " " + url);
		// A null URL leaves json null, and getCurrentEntry then throws into the catch below.
		JSONObject json = url == null ? null : RemoteCallTaskMovie.readData(url);
		try {
			JSONObject current = getCurrentEntry(json);
			views.setTextViewText(R.id.widget_current_city, json.getString("city"));
			// Math.round is used, so 12.5 shows as 13° and -0.5 as 0°.
			views.setTextViewText(R.id.widget_current_temp, Math.round(current.getDouble("temp")) + "\u00B0");
			views.setTextViewText(R.id.widget_current_wind, context.getString(R.string.widget_wind, Math.round(current.getDouble("windSpeed"))));
		} catch (Exception e) {
			e.printStackTrace();
			views.setTextViewText(R.id.widget_current_city, context.getString(R.string.widget_no_data));
			views.setTextViewText(R.id.widget_current_temp, "-");
			views.setTextViewText(R.id.widget_current_wind, "");
		}
		// This is the time of the redraw, not the time of the data entry.
		views.setTextViewText(R.id.widget_current_time, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));

		// "0000" with "twoday" tells DMIbyvejrActivity that the tap came from a current widget.
		Intent open = new Intent(context, DMIbyvejrActivity.class);
		open.putExtra("postnummer", "0000");
		open.putExtra("twoday", true);
		open.putExtra("id", widgetId);
		// The refresh and alarm intents share the request code widgetId, but they are broadcasts
		// with other actions, so they do not collide with this activity intent.
		views.setOnClickPendingIntent(R.id.widget_current_layout, PendingIntent.getActivity(context, widgetId, open, pendingFlags()));

		Intent refresh = new Intent(context, CurrentWidgetProvider.class);
		refresh.setAction(WeatherData.WIDGET_BUTTON_CURRENT);
		refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		views.setOnClickPendingIntent(R.id.widget_current_refresh, PendingIntent.getBroadcast(context, widgetId, refresh, pendingFlags()));

		appWidgetManager.updateAppWidget(widgetId, views);
		setAlarm(context, widgetId);
	}

	@NonNull
	@Override
	public Result doWork() {
		int[] widgetIds = getInputData().getIntArray("widgetids");
		// The unique request of CurrentWidgetProvider.setWorkLoader carries no ids.
		if (widgetIds == null)
			return Result.success();
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for (int widgetId : widgetIds) {
			updateWidget(context, appWidgetManager, widgetId);
		}
		// Returns success even when widgets drew no data, so WorkManager does not retry.
		return Result.success();
	}
}

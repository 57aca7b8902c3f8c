/*
 * Draws forecast-image widgets. For each widget id it reads the saved place, builds DMI's image
 * URL, downloads the bitmap on a background thread and installs it with a tap target that opens
 * the app. isTwoDay chooses between the two-day and 3-9 day URLs and is the only thing
 * MyWidgetProvider3_9 changes. onReceive routes update broadcasts for a single widget to onUpdate.
 */
package dmi.byvejr.vejret.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.net.URL;

import dmi.byvejr.vejret.DMIbyvejrActivity;
import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

/**
 * Two-day widget: shows DMI's two-day forecast image of the place MyWidgetConfigure3_9 saved for
 * each widget. MyWidgetProvider3_9 shows the 3-9 day image the same way.
 */
public class MyWidgetProvider extends AppWidgetProvider {

	protected boolean isTwoDay() {
		return true;
	}

	/**
	 * Built as WeatherFragment builds the images: a world city id (6 to 19 characters) gets the
	 * world image, five characters the gl URLs, four the postal-code URLs through validatePostnum.
	 */
	String getImageUrl(Context context, String number, String numberLong) {
		WeatherData weatherData = new WeatherData();
		// The uncertainty flag is appended only to the Danish and gl URLs, and it is on when the
		// setting was never stored.
		String usikkerhed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("checkboxUsikkerhed", true) ? "&eps=true" : "";
		// A world id wins whenever it has 6 to 19 characters, even when a postal code is also
		// stored. A postal code "8000" with no world id falls through to the four-character
		// branch.
		if (numberLong.length() > 5 && numberLong.length() < 20)
			return weatherData.getUrl1_world() + numberLong + (isTwoDay() ? weatherData.getUrl1_2_world() : weatherData.getUrl2_2_world());
		if (number.length() == 5)
			return isTwoDay() ? weatherData.getUrl1_gl() + number + weatherData.getUrl1_2() + usikkerhed
					: weatherData.getUrl2_gl() + number + weatherData.getUrl2_2() + usikkerhed;
		if (number.length() == 4) {
			String postnummer = weatherData.validatePostnum(number);
			return isTwoDay() ? weatherData.getUrl1() + postnummer + weatherData.getUrl1_2() + usikkerhed
					: weatherData.getUrl2() + postnummer + weatherData.getUrl2_2() + usikkerhed;
		}
		// Any other length, including nothing saved, yields null, which the widget shows as no
		// place chosen.
		return null;
	}

	private static Bitmap readBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream can itself return null. Every failure here ends in null, which
				// updateWidget shows as no data.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
		String number = MyWidgetConfigure3_9.loadEnterNumberPref(context, widgetId);
		String numberLong = MyWidgetConfigure3_9.loadEnterNumberLongPref(context, widgetId);
		String url = getImageUrl(context, number, numberLong);
		Log.d("dmi", "image widget " + widgetId + " " + url);
		Bitmap bitmap = url == null ? null : readBitmap(url);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_image);
		if (bitmap != null) {
			views.setImageViewBitmap(R.id.widget_image, bitmap);
			// The text view is hidden only once there is an image; otherwise it stays to show the
			// message.
			views.setViewVisibility(R.id.widget_image_text, View.GONE);
		} else
			views.setTextViewText(R.id.widget_image_text, context.getString(url == null ? R.string.widget_no_place : R.string.widget_no_data));

		// DMIbyvejrActivity reads "twoday" to know which provider to refresh for widget "id".
		Intent open = new Intent(context, DMIbyvejrActivity.class);
		// The world id is passed when one is stored, otherwise the postal code, which may be
		// empty.
		open.putExtra("postnummer", numberLong.length() > 0 ? numberLong : number);
		open.putExtra("twoday", isTwoDay());
		open.putExtra("id", widgetId);
		// Using the widget id as request code keeps each widget's PendingIntent separate, and the
		// flags let it take the new extras.
		views.setOnClickPendingIntent(R.id.widget_image_layout, PendingIntent.getActivity(context, widgetId, open, UpdateWorkerCurrent.pendingFlags()));
		appWidgetManager.updateAppWidget(widgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// The base class ignores an update naming a single widget id; the activity and the
		// configure screen send such updates.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
				&& widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
		} else
			super.onReceive(context, intent);
	}

	/**
	 * The images are fetched on a background thread; goAsync keeps the broadcast alive until all
	 * widgets are drawn.
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		// Obtained on the broadcast's thread before the worker starts. The worker draws the
		// widgets one after another and releases the result after the last one.
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			public void run() {
				for (int appWidgetId : appWidgetIds) {
					updateWidget(context, appWidgetManager, appWidgetId);
				}
				if (result != null)
					result.finish();
			}
		}).start();
	}
}

/*
 * Keeps current-weather widgets updated by handing each refresh to WorkManager, which runs
 * UpdateWorkerCurrent with the affected widget ids as input data. System update broadcasts and the
 * two custom single-widget actions all lead to onUpdate, which enqueues a new job on every call.
 * Both onEnabled and onUpdate also enqueue a unique one-time job named
 * "currentwidgetprovider_sfs", with a ten-year delay and a charging constraint; KEEP leaves an
 * existing one in place on later calls. Deleting widgets cancels each widget's alarm broadcast,
 * and disabling the last widget cancels work by tag.
 */
package dmi.byvejr.vejret.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

import dmi.byvejr.vejret.data.WeatherData;

public class CurrentWidgetProvider extends AppWidgetProvider {
	public CurrentWidgetProvider myapp = null;
	private WorkRequest updateWorkRequest;

	/**
	 * Because of ExistingWorkPolicy.KEEP, only the first call enqueues this request while a job
	 * with the same unique name is still pending.
	 */
	private void setWorkLoader(Context context) {
		WorkRequest updateWorkRequest =
				new OneTimeWorkRequest.Builder(UpdateWorkerCurrent.class)
						.setInitialDelay(3650, TimeUnit.DAYS) // 10 years
						.setConstraints(new Constraints.Builder()
								.setRequiresCharging(true)
								.build())
						.build();
		WorkManager.getInstance(context)
				.enqueueUniqueWork("currentwidgetprovider_sfs", ExistingWorkPolicy.KEEP, (OneTimeWorkRequest) updateWorkRequest);
	}

	/**
	 * Rebuilds the alarm's broadcast with the same class, action, per-widget data Uri and request
	 * code, because PendingIntent matching compares these fields and ignores extras. For widget 42
	 * the data Uri has the path "42", so each widget's alarm is told apart.
	 */
	protected void cancelAlarm(android.content.Context context, int widgetId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CurrentWidgetProvider.class);
		intent.setAction(WeatherData.UPDATE_ONE_CURRENT);
		Uri.Builder uri = new Uri.Builder();
		uri.appendPath("" + widgetId);
		intent.setData(uri.build());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// FLAG_IMMUTABLE exists only from API 23 (M), so older devices pass the update flag alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			am.cancel(PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else
			am.cancel(PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@Override
	public void onDeleted(android.content.Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			cancelAlarm(context, appWidgetId);
		}
	}

	@Override
	public void onDisabled(android.content.Context context) {
		super.onDisabled(context);
		WorkManager.getInstance(context).cancelAllWorkByTag("currentwidgetprovider_sfs");
		// Every request of this widget runs UpdateWorkerCurrent, whose class name is its tag, so this
		// cancels this widget's work and leaves the app's other work alone.
		WorkManager.getInstance(context).cancelAllWorkByTag(UpdateWorkerCurrent.class.getName());
	}

	@Override
	public void onEnabled(android.content.Context context) {
		super.onEnabled(context);
		setWorkLoader(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("onReceive", "action current: " + action);
		// All three actions refresh just the widget named in EXTRA_APPWIDGET_ID.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| action.equals(WeatherData.UPDATE_ONE_CURRENT)
				|| action.equals(WeatherData.WIDGET_BUTTON_CURRENT)
		) {
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Without a single id, AppWidgetProvider handles the broadcast itself; for the system
			// update it reads the id array extra and calls onUpdate.
			if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				Log.d("DMI", "invalid");
				super.onReceive(context, intent);
			} else
				onUpdate(context, AppWidgetManager.getInstance(context), new int[]{Integer.valueOf(widgetId)});
		} else
			super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		myapp = this;
		setWorkLoader(context);
		// A null array still ensures the unique job but queues no update.
		if (appWidgetIds != null) {
			int[] widgetIds = new int[appWidgetIds.length];
			widgetIds = appWidgetIds.clone();
			Data.Builder inputData = new Data.Builder();

			// The worker receives the copied ids under the key "widgetids". Each call enqueues a
			// separate, non-unique request, so quick repeated updates can queue several jobs.
			inputData.putIntArray("widgetids", widgetIds);
			updateWorkRequest = new OneTimeWorkRequest.Builder(UpdateWorkerCurrent.class)
					.setInputData(inputData.build())
					.build();
			WorkManager
					.getInstance(context)
					.enqueue(updateWorkRequest);
		}
	}
}

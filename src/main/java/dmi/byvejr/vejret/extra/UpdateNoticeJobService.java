/*
 * Runs as a background job that checks sea level and weather notices and posts each result as a
 * system notification. onCreate puts the service in the foreground with a silent notification on a
 * hidden channel. onHandleWork clears four parallel lists and lets SeaLevel and NoticeData fill
 * them. It then reschedules or cancels the repeating alarm that fires AlarmReciever and posts one
 * notification per collected title. Each notification opens ResultActivity, and a tone is played
 * separately when ringing is enabled.
 */
package dmi.byvejr.vejret.extra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.NoticeData;
import dmi.byvejr.vejret.data.SeaLevel;
import dmi.byvejr.vejret.data.WeatherData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateNoticeJobService extends JobIntentService {
	UpdateNoticeJobService instance = null;
	/**
	 * These four are parallel lists filled by SeaLevel and NoticeData, where entry i gives one
	 * notification's title, text, id and small icon.
	 */
	List<String> titles = new ArrayList<String>();
	List<String> texts = new ArrayList<String>();
	List<Integer> ids = new ArrayList<Integer>();
	List<Integer> icons = new ArrayList<Integer>();
    private Ringtone ringer = null;
    private NotificationManager mNotificationManager;

	/**
	 * Turns a timestamp in the yyyy-MM-ddTHH:mm:ssZ form into a weekday, day, month and year text
	 * in the default locale. The trailing Z is matched as a literal, so the time is read in the
	 * default time zone. A parse failure returns an empty string.
	 */
	private String getDateString(String input) {
		String date = "";
		try {
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			Date result = inputFormat.parse(input);
			SimpleDateFormat outFormat = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault());
			date= outFormat.format(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Creates the channel for the foreground notice with no importance, no sound and secret
	 * lockscreen visibility, so the service notice stays out of sight; the builder uses the id it
	 * returns.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private String createNotificationChannel(NotificationManager notificationManager){
		String channelId = "updatesservices_alert";
		String channelName = getString(R.string.updating_widget_warn);
		NotificationChannel chan = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setSound(null,null);
		chan.setImportance(NotificationManager.IMPORTANCE_NONE);
 		chan.setDescription(getString(R.string.noti_desc_alerts));
		chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		notificationManager.createNotificationChannel(chan);
		return channelId;
	}
    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 1;

    /**
     * Convenience method for enqueuing work in to this service.
     */

    public static void enqueueWork(Context context, Intent work) {
		Log.d("dmi","enquework");
		// JobIntentService needs the same job id for every enqueue of this class; the intent is
		// later handed to onHandleWork on a worker thread.
		JobIntentService.enqueueWork(context, UpdateNoticeJobService.class, JOB_ID, work);
    }

    /**
     * Posts one notification that opens ResultActivity with its parent stack; posting again with
     * the same id replaces the earlier one.
     */
    @SuppressWarnings("deprecation")
	private void showNotification(String title, String text, int id, int pic) {

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
		Context context = getApplicationContext();

		Intent resultIntent = new Intent(this,
				ResultActivity.class);

		// Define the Intent for starting an Activity
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntentWithParentStack(resultIntent);

		PendingIntent resultPendingIntent=null;
		// From API 23 the pending intent is made immutable. Request code 0 with
		// FLAG_UPDATE_CURRENT means each post reuses one pending intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// From API 26 the channel settings decide lights and vibration. The builder's lights and
		// defaults only act on older versions, where no default sound, vibration or light is added,
		// as the channel adds none. Creating an existing channel again changes only its name and
		// description.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.weather_alerts);
			String description = getString(R.string.not_desc_alerts);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel("WeatherAlerts", name, importance);
			mChannel.setDescription(description);
			if (WeatherData.getNoticeLedEnabled(this)) {
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.YELLOW);
				Log.d("dmi","opt");
			}
			mChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		Notification notification=null;
		// The two builders differ only in the yellow LED, 100 ms on and 1000 ms off, which is
		// added when the LED setting is on.
		if (WeatherData.getNoticeLedEnabled(this)) {
			notification = new NotificationCompat.Builder(context,"WeatherAlerts")
					.setContentTitle(title)
				.setContentText(text)
					.setSmallIcon(pic)
					.setLargeIcon(null)
					.setLights(Color.YELLOW, 100, 1000)
					.setContentIntent(resultPendingIntent)
					.setDefaults(0)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setPriority(Notification.PRIORITY_LOW).build();
		}
		else {
			notification = new NotificationCompat.Builder(context,"WeatherAlerts")
					.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(pic)
					.setLargeIcon(null)
					.setContentIntent(resultPendingIntent)
				.setDefaults(0)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
					.setPriority(
							Notification.PRIORITY_LOW).build();
		}
		// Auto-cancel is also set on the built flags, so tapping the notification removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(id, notification);
		// The channel is low importance and the defaults are 0, so the tone is played here by hand
		// when ringing is on; any failure is only printed.
		try {
			Uri notiSound = null;
			if (WeatherData.getNoticeRingEnabled(this)) {
				notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			if (notiSound != null) {
				Log.d("dmi","opt");
				ringer = RingtoneManager.getRingtone(getApplicationContext(), notiSound);
				if (ringer != null) {
					ringer.play();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showSaveNotifications() {

		Log.d("dmi", "notifications" + Integer.toString(titles.size()));

		// Walks titles with a running index into the other three lists, so each of them must be at
		// least as long as titles.
		int i = 0;
		for (String title : titles) {
			Log.d("dmi", "notifications" + title);
			showNotification(title, texts.get(i), ids.get(i), icons.get(i));
			i++;
		}

		// Any posted notice sets the message center id to 0; ShowMessages changes 0 to 1 when it
		// next runs.
		if (titles.size() > 0) {
			WeatherData.setMessageCenterId(0, getApplicationContext());
		}
		stopForeground(true);
        stopSelf();
    }

	/**
	 * Calls startForeground with id 1227 to keep the service running. On API 26 and later it uses
	 * the hidden channel; below that the channel id is empty, and older versions ignore it.
	 */
	private void startMyForeground()
	{
		NotificationManager notificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			String NOTIFICATION_CHANNEL_ID="";

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				NOTIFICATION_CHANNEL_ID = createNotificationChannel(notificationManager);
			}

			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID );

			Notification notification = notificationBuilder.setOngoing(false)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
			startForeground(1227, notification);


	}

    @Override
	protected void onHandleWork(@NonNull Intent intent) {
		Log.d("dmi","alarm jobservice");
		// The lists are cleared for each work item, so notices from earlier runs aren't posted
		// again.
		titles.clear();
		texts.clear();
		ids.clear();
		icons.clear();
		WeatherData.setTemperatureWarningText(getApplicationContext(), "");
		WeatherData.setTemperatureWarningTitle(getApplicationContext(), "");

		SeaLevel seaLevel = new SeaLevel(this, titles, texts, ids, icons);
		seaLevel.checkSeaLevel();

		NoticeData noticeData = new NoticeData(this, titles, texts, ids, icons);
		Log.d("dmi","noticeservice start");
		if (WeatherData.isWarningEnabled(this)) {
			// Each run re-arms the repeating alarm: the first broadcast comes after interval ms,
			// then one every interval ms, and from API 20 the timing is inexact.
			long interval = WeatherData.loadIntervalNotice(this);
			Intent intentAlarm = new Intent(this, AlarmReciever.class);
			PendingIntent pendingIntent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pendingIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
			}
			else {
				pendingIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, 0);
			}

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ interval, interval, pendingIntent);
			} else {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
						interval, pendingIntent);

			}

			noticeData.readAllNotifications();
		} else {
			// With warnings off, the alarm is cancelled and only the sea-level results are posted.
			cancelAlarm(this);
		}

		showSaveNotifications();
		stopForeground(true);
		stopSelf();
	}
	/**
	 * Builds the same broadcast intent and request code as the scheduling code, so the
	 * PendingIntent matches and cancel removes that alarm.
	 */
	protected void cancelAlarm(Context context){
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent myIntent =new Intent(this, AlarmReciever.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
			alarmMgr.cancel(pendingIntent);
		}
		else {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);
			alarmMgr.cancel(pendingIntent);
		}
		Log.d("dmi","alarmcancelled");
	}


	@Override
    public void onCreate() {
        super.onCreate();
		// The foreground notice starts as soon as the service is created, before any work is
		// handled.
		startMyForeground();
		titles.clear();
		texts.clear();
		ids.clear();
		icons.clear();
		Log.d("dmi","startnoticeservoce");
		instance = this;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
		stopForeground(true);
		Log.d("dmi","alarmcancelleddestroy");
    }
}

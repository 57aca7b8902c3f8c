/*
 * Background job that downloads a regional forecast text from DMI, extracts a title and body from
 * the XML embedded in the JSON response, and stores both through WeatherData. When the
 * daily-forecast preference is on and the enqueuing intent sets SHOWNOTIFICATION, it also posts a
 * low-priority notification that opens ResultActivity. onHandleWork resets the shared title field,
 * then calls getForecast, which hands the XML to parseXMLAndStoreIt; that method fills title as a
 * side effect, so this order must hold within each job.
 */
package dmi.byvejr.vejret.extra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.data.WeatherData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DailyService extends JobIntentService {
    /**
     * Written by parseXMLAndStoreIt and read by onHandleWork; it must be emptied before each
     * parse, or the first text would be added to the body instead of becoming the title.
     */
    String title = "";
    /**
     * JobIntentService needs the same job id for every enqueue of this service class.
     */
    public static final int JOB_ID = 17;
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.daily_wather);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The id "Daily_Weather" must match the channel given to the notification builder in
            // onHandleWork.
            NotificationChannel channel = new NotificationChannel("Daily_Weather", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        Log.d("dmi","daily enquework");
        enqueueWork(context, DailyService.class, JOB_ID, work);
    }

    /**
     * Returns the forecast body. It is null when the connection or the JSON fails, and empty when
     * the XML has no reggyld element. The JSON path read is regiondata[0].products[0].text, a
     * string holding an XML document.
     */
    private String getForecast(URL url) {
        HttpURLConnection urlConnection = null;

        String forecastMsg = null;
        // Process-wide system property, not limited to this connection.
        System.setProperty("http.keepAlive", "true");
        try {
            // create connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(4000);
            urlConnection.setReadTimeout(4000);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, which is harmless for JSON.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(in), 32768);
            String line;
            while ((line = bReader.readLine()) != null) {
                sb.append(line);
            }
            JSONObject responseObj = new JSONObject();
            // deserialize the response in to JSONObject
            Log.d("dmi","aloha"+sb.toString());
            try {
                responseObj = new JSONObject(sb.toString());
                String forecastxml = responseObj.getJSONArray("regiondata").getJSONObject(0).getJSONArray("products").getJSONObject(0).getString("text");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // The XML string is re-encoded as UTF-8 bytes; passing a null encoding lets
                    // the parser detect it.
                    parser.setInput(new ByteArrayInputStream(forecastxml.getBytes("UTF-8")), null);
                    forecastMsg = parseXMLAndStoreIt(parser);
                    // The stream is closed only on this path; the connection itself is always
                    // closed in finally.
                    in.close();
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error returns null directly; other exceptions fall to the outer catch and
                // also leave forecastMsg null.
                return null;
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return forecastMsg;
    }

    /**
     * After the first reggyld start tag, every later TEXT event is collected, because readChapter
     * is never cleared. The first goes to title, and each one after it is appended with a newline:
     * texts "Fair", "Sun", "Wind" give title "Fair" and body "Sun\nWind\n".
     */
    private String parseXMLAndStoreIt(XmlPullParser myParser) {
        String todayMsg = "";
        int event;
        boolean readChapter = false;
        String text = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events but is compared only for START_TAG.
                String name=myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("reggyld")) {
                            readChapter = true;
                            Log.d("dmi","daily text"+myParser.getAttributeValue(null,"text"));
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        if (readChapter==true) {
                            if (title.length() == 0) {
                                title = text;
                            } else { //The first text is the title
                                todayMsg += text;
                                todayMsg += "\n";
                            }
                        }
                        Log.d("dmi","daily text text"+text);
                        break;
                }
                event = myParser.next();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return todayMsg;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d("dmi","daily onHandleWork");
        try {
            // The preference defaults to false, so notifications stay off until the user enables
            // them.
            boolean enableForecastNotification = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("daily_forecast_enabled", false);
            createNotificationChannel();
            title = "";

            String api_region = WeatherData.getID(getApplicationContext());
            URL url = new URL("https://www.dmi.dk/dmidk_byvejrWS/rest/texts/" + api_region);
            String forecast = getForecast(url);
            Log.d("dmi","daily "+WeatherData.getCityId(getApplicationContext())+WeatherData.getCityOne(getApplicationContext())+api_region);
            // A missing extra reads as false, and then the job only refreshes the stored text.
            boolean showNotification = intent.getBooleanExtra(DailyWeatherReceiver.SHOWNOTIFICATION, false);
            // Both values are stored even when the download failed, so forecast may be saved as
            // null.
            WeatherData.setDailyForecast(forecast, getApplicationContext());
            WeatherData.setDailyForecastTitle(title, getApplicationContext());
            if (enableForecastNotification && forecast != null && forecast.length() > 0 && showNotification) {
                // Create an explicit intent for an Activity in your app
                Intent notificationIntent = new Intent(this, ResultActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntentWithParentStack(notificationIntent);
                PendingIntent notificationPendingIntent;
                // FLAG_IMMUTABLE exists from API 23, and newer Android versions require a
                // mutability flag on PendingIntents.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    notificationPendingIntent= stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    notificationPendingIntent= stackBuilder.getPendingIntent(0,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Daily_Weather")
                        .setSmallIcon(R.drawable.ic_stat_sun_rain)
                        .setContentTitle(title)
                        .setContentText(forecast)
                        .setContentIntent(notificationPendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(forecast))
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setAutoCancel(true);

                  NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                  // The fixed id 1111 makes each new daily notification replace the previous one.
                  notificationManager.notify(1111, builder.build());
            }
        } catch (MalformedURLException e) {
            // Only the URL construction error is caught here; network and parse errors are handled
            // inside getForecast.
            e.printStackTrace();
        }
    }
}

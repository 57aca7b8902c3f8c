/*
 * Checks a saved sea-level station's forecast against user-set upper and lower limits, queues
 * notifications for newly crossed limits, and clears warnings that no longer apply. checkSeaLevel
 * drives the whole flow: it reads the station and limits from WeatherData, fetches the forecast
 * array and scans each forecast value. Notifications are not shown here; their title, text, ID and
 * icon are appended to four caller-owned lists through setNotificationInfo. Saved above/below
 * flags in WeatherData make each limit notify once, until a check finds it no longer exceeded and
 * resets the flag, the posted notification and the stored warning text.
 */
package dmi.byvejr.vejret.data;

import android.app.NotificationManager;
import android.content.Context;

import dmi.byvejr.vejret.R;
import dmi.byvejr.vejret.ReadJsonArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeaLevel {

    Context context;
    /**
     * The four lists belong to the caller and are stored by reference; this class only appends to
     * them, so index i across all four describes one queued notification.
     */
    List<String> notificationTitles;
    List<String> notificationTexts;
    List<Integer> notificationIds;
    List<Integer> notificationIcons;

    public SeaLevel(Context context,
                    List<String> notificationTitles,
                    List<String> notificationTexts,
                    List<Integer> notificationIds,
                    List<Integer> notificationIcons) {
        this.context = context;
        this.notificationTitles = notificationTitles;
        this.notificationTexts = notificationTexts;
        this.notificationIds = notificationIds;
        this.notificationIcons = notificationIcons;
    }

    /**
     * Turns a forecast timestamp into a readable date for warning text, with weekday and month
     * names in the device locale. Both formats use the device time zone and the trailing Z is
     * matched as a literal, so no UTC conversion happens. On a parse failure it returns an empty
     * string, and the warning text then starts with a space.
     */
    private String getDateString(String input) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            Date d = sdf.parse(input);

            sdf = new SimpleDateFormat("EEEE d MMM yyyy", Locale.getDefault());
            return (sdf.format(d));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Appends to all four lists in one step so they stay the same length and aligned by index.
     */
    private void setNotificationInfo(String notificationTitle,
                                     String notificationText,
                                     int notificationID,
                                     int icon) {
        notificationTitles.add(notificationTitle);
        notificationTexts.add(notificationText);
        notificationIds.add(notificationID);
        notificationIcons.add(icon);
    }

    /**
     * Does nothing when no alert station is saved or the fetch returns null or an empty array, so
     * saved flags and notifications stay as they were. Only the first array element is read.
     */
    public void checkSeaLevel() {
        String alertStation = WeatherData.getSealevelAlertID(context);
        if (alertStation != null && !alertStation.isEmpty()) {
            int sealevelBelowLimit = WeatherData.loadSealevelBelowLimit(context);
            int sealevelAboveLimit = WeatherData.loadSealevelAboveLimit(context);

            JSONArray receivedData = ReadJsonArray.readData("https://www.dmi.dk/NinJo2DmiDk/ninjo2dmidk?cmd=odj&stations="+alertStation+"&datatype=fcst");
            if (receivedData != null && receivedData.length() > 0) {
                boolean aboveNormal = false;
                boolean belowNormal = false;
                try {
                    JSONObject object;
                    if (receivedData.getJSONObject(0).has("values")) {
                        JSONArray values = receivedData.getJSONObject(0).getJSONArray("values");
                        for (int i = 0; i < values.length(); i++) {
                            object = values.getJSONObject(i);
                            // An entry whose "value" is not numeric falls back to "tide", and is
                            // skipped if that fails too; an entry without a "value" key is skipped
                            // even if it has "tide".
                            if (object.has("value")) {
                                double level;
                                try {
                                    level = object.getDouble("value");
                                } catch (Exception e1) {
                                    try {
                                        level = object.getDouble("tide");
                                    } catch (Exception e2) {
                                        continue;
                                    }
                                }
                                // The cast truncates toward zero, so 112.9 becomes 112 and -3.7
                                // becomes -3; the comparisons are strict, so a level equal to a
                                // limit does not count.
                                int water = (int) level;
                                // A limit equal to the invalid sentinel switches that side off.
                                // The upper limit is tested first, so a value reaches the lower
                                // test only if it does not exceed the upper one.
                                if (sealevelAboveLimit != WeatherData.getInvalidSeaLevel() && water > sealevelAboveLimit) {
                                    aboveNormal = true;
                                    String date = object.getString("time");
                                    // The flag is saved on the first exceeding value, so later
                                    // values in this scan and later checks queue nothing more
                                    // while it stays true. ID 1105 is the one cancelled below once
                                    // the limit is no longer exceeded.
                                    if (!WeatherData.isSealevelAbove(context)) {
                                        WeatherData.saveSealevelAbove(true, context);
                                        String notificationText = getDateString(date) + " " + water + " cm";
                                        setNotificationInfo(context.getString(R.string.sealevel_over_warning),
                                                notificationText,
                                                1105,
                                                R.drawable.heavy_rain_1);
                                        WeatherData.setSeaLevelAboveWarningText(context,getDateString(date) + " " + water + " cm");
                                        WeatherData.setSeaLevelAboveWarningTitle(context,context.getString(R.string.sealevel_over_warning));
                                    }
                                    if (WeatherData.getSeaLevelAboveWarningText(context).isEmpty()) {
                                        WeatherData.setSeaLevelAboveWarningText(context, getDateString(date) + " " + water + " cm");
                                        WeatherData.setSeaLevelAboveWarningTitle(context, context.getString(R.string.sealevel_over_warning));
                                    }
                                } else if (sealevelBelowLimit != WeatherData.getInvalidSeaLevel() && water < sealevelBelowLimit) {
                                    belowNormal = true;
                                    String date = object.getString("time");
                                    // The stored below-warning text is written only by the empty
                                    // check that follows, from the first below-limit value in
                                    // order. ID 1106 matches the cancel below.
                                    if (!WeatherData.isSealevelBelow(context)) {
                                        WeatherData.saveSealevelBelow(true, context);
                                        String notificationText = getDateString(date) + " " + water + " cm";
                                        setNotificationInfo(context.getString(R.string.sealevel_below_warning),
                                                notificationText,
                                                1106,
                                                R.drawable.heavy_rain_1);
                                    }
                                    if (WeatherData.getSeaLevelWarningText(context).isEmpty()) {
                                        WeatherData.setSeaLevelWarningText(context, getDateString(date) + " " + water + " cm");
                                        WeatherData.setSeaLevelWarningTitle(context, context.getString(R.string.sealevel_below_warning));
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure, including a missing "time", counts as both limits exceeded,
                    // so neither reset below runs.
                    aboveNormal = true;
                    belowNormal = true;
                }
                // Nothing exceeded the upper limit, or that limit is off: clearing the flag lets a
                // future crossing notify again.
                if (!aboveNormal) {
                    WeatherData.saveSealevelAbove(false,context);
                    NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(1105);
                    WeatherData.setSeaLevelAboveWarningText(context,"");
                    WeatherData.setSeaLevelAboveWarningTitle(context,"");
                }
                if (!belowNormal) {
                    WeatherData.saveSealevelBelow(false,context);
                    NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(1106);
                    WeatherData.setSeaLevelWarningText(context,"");
                    WeatherData.setSeaLevelWarningTitle(context,"");
                }
            }
        }
    }

}

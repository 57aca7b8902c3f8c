/*
 * Alarm receiver that enqueues a DailyService job with SHOWNOTIFICATION set, so that job may post
 * a notification as well as refresh the stored forecast.
 */
package dmi.byvejr.vejret.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DailyWeatherReceiver extends BroadcastReceiver {

    public static final String SHOWNOTIFICATION = "shownotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("dmi","daily alarm");
        // The intent needs no component, because enqueueWork targets DailyService itself.
        Intent work = new Intent();
        work.putExtra(SHOWNOTIFICATION, true);
        DailyService.enqueueWork(context, work);

    }
}

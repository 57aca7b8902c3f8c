/*
 * Handles any broadcast it receives by logging a tag and enqueuing an empty Intent as work for
 * UpdateNoticeJobService.
 */
package dmi.byvejr.vejret.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReciever extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent){
        Log.d("DMI","ALARMSTARTED2");
        UpdateNoticeJobService.enqueueWork(context, new Intent());
    }


}

/*
 * Keeps an inexact repeating wakeup alarm, about every half minute, that broadcasts back to this
 * receiver. The receiver starts CheckSleepOrdersService under a wake lock. The alarm is identified
 * by the PendingIntent from getAlarmPendingIntent, built from this class and request code 250.
 * setAlarm, cancelAlarm and the existence check therefore all refer to the same alarm. setAlarm
 * cancels first, so each call schedules the alarm afresh.
 */
package com.lanleza.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.cytebex.gcm.GCMAvailable;

public class CheckSleepOrdersAlarm extends WakefulBroadcastReceiver {

    private static final long INTERVAL_HALF_MINUTE = 30000L;
    private static final long INTERVAL_ONE_MINUTES = 60000L;
    private static final long INTERVAL_TWO_MINUTES = 120000L;
    private static final int REQUEST_INTENT_CODE = 250;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CheckSleepOrdersService.class);
        // The wake lock taken here is held until the service calls completeWakefulIntent with this
        // intent.
        startWakefulService(context, service);
        setResultCode(Activity.RESULT_OK);
    }

    public static void setAlarm(Context context) {
        cancelAlarm(context);

        Log.d(CheckSleepOrdersService.CHECK_SLEEP_ORDERS_SERVICE, "set Alarm for check sleep orders");

        GCMAvailable gcmAvailable = new GCMAvailable(context);
        // This check only logs; the alarm is scheduled whether or not it passes.
        if (gcmAvailable.registerIdIsSaveAlreadyOnServer(context)) {
            Log.d(CheckSleepOrdersService.CHECK_SLEEP_ORDERS_SERVICE, "set Alarm no need... listener sleep from GCM");
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists; right after
        // cancelAlarm this is normally null, so the else branch runs.
        PendingIntent alarmIntent = getAlarmPendingIntent(context, PendingIntent.FLAG_NO_CREATE);

        if (alarmIntent != null) {
            Log.d(CheckSleepOrdersService.CHECK_SLEEP_ORDERS_SERVICE, "alarm is already ticked...");
        } else {
            //создаем, так как задана нова проверка
            alarmIntent = getAlarmPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first trigger is an elapsed-realtime value of 30000 ms, already past once the
            // device has been up longer than 30 s, so the first delivery comes promptly and later
            // ones repeat about every 30 s.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, INTERVAL_HALF_MINUTE, INTERVAL_HALF_MINUTE, alarmIntent);
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getAlarmPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent != null) {
            manager.cancel(alarmIntent);
            // Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return null, so
            // setAlarm can recreate it.
            alarmIntent.cancel();
        }
    }

    protected static PendingIntent getAlarmPendingIntent(Context context, int flag) {
        Intent intent = new Intent(context, CheckSleepOrdersAlarm.class);
        return PendingIntent.getBroadcast(context, REQUEST_INTENT_CODE, intent, flag);
    }
}

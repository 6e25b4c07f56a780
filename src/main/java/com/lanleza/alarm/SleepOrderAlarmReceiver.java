/*
 * Schedules up to three one-shot reminders per order, at one hour, half an hour and fifteen
 * minutes before its start. On delivery, the same intent, with its orderId and notifyState extras,
 * is passed to SleepOrderNotifyService under a wake lock. Each reminder's PendingIntent is told
 * apart by a request code taken from the order id and an action built from the state name.
 * setAlarm corrects the start time by the clock difference with the server, removes the order's
 * old reminders and then schedules those still in the future. createAlarm and removeAlarm use the
 * alarmMgr field, which setAlarm and unsetAlarm assign first.
 */
package com.lanleza.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class SleepOrderAlarmReceiver extends WakefulBroadcastReceiver {

    public static final String SLEEP_ORDER_ALARM = "SLEEP_ORDER_ALARM";

    /**
     * Delay in milliseconds used when the fifteen-minute mark has already passed.
     */
    public static final int FIX_START_AFTER_FIVE_SECOND = 1000 * 5;

    private AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), SleepOrderNotifyService.class.getName());
        // Retargeting keeps the action and extras, so the service receives the orderId and
        // notifyState.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Removes all three reminder kinds for the order; kinds that were never set are skipped.
     */
    public void unsetAlarm(Context context, long orderId) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        removeAlarm(context, orderId, "fifteen_minutes");
        removeAlarm(context, orderId, "half_hour");
        removeAlarm(context, orderId, "hour");

    }

    public String setAlarm(Context context, long orderId, Date startOrderDate, int server_time) {
        // Seconds since the epoch, compared with server_time, which is also in seconds.
        int current_time = (int) (System.currentTimeMillis() / 1000);

        String message = "";
        // разница между локальным и серверным временем в секундах
        int correctSystemTime = current_time - server_time;
        // Within a minute either way the message stays empty. A positive difference means the
        // local clock is ahead and selects the first word, a negative one selects the second; 150
        // s gives 150 / 60 = 2 minutes by integer division.
        if (Math.abs(correctSystemTime) > 60) {
            message = "Будьте внимательны. Ваши часы %s от серверных на %d минут";
            message = String.format(message, (correctSystemTime > 0) ? "спешат" : "отстают", Math.abs(correctSystemTime / 60));
        }
        // корректируем время заказа на разницу с сервером
        startOrderDate.setTime(startOrderDate.getTime() + (correctSystemTime * 1000));


        // By this point the caller's own Date object has been moved by the difference, e.g. +120 s
        // moves it 120000 ms later. Removing existing reminders first lets a repeat call replace
        // them.
        unsetAlarm(context, orderId);

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar alarm_15min = Calendar.getInstance();
        alarm_15min.setTime(startOrderDate);
        alarm_15min.add(Calendar.MINUTE, -15);

        Calendar alarm_30min = Calendar.getInstance();
        alarm_30min.setTime(startOrderDate);
        alarm_30min.add(Calendar.MINUTE, -30);

        Calendar alarm_60min = Calendar.getInstance();
        alarm_60min.setTime(startOrderDate);
        alarm_60min.add(Calendar.HOUR_OF_DAY, -1);


        // Each reminder whose time has already passed is dropped.
        if (System.currentTimeMillis() > alarm_60min.getTimeInMillis()) {
            alarm_60min = null;
        }
        if (System.currentTimeMillis() > alarm_30min.getTimeInMillis()) {
            alarm_30min = null;
        }
        if (System.currentTimeMillis() > alarm_15min.getTimeInMillis()) {
            alarm_15min = null;
        }

        // If the fifteen-minute mark has passed, the earlier marks have too, so one reminder is
        // set 5 s from now; e.g. a start 10 minutes away gives only that one. A start 40 minutes
        // away gives fifteen- and thirty-minute reminders but no hour reminder.
        if (alarm_15min == null) {
            long beforeTime = System.currentTimeMillis() + FIX_START_AFTER_FIVE_SECOND;
            createAlarm(context, beforeTime, orderId, "fifteen_minutes");
        } else {
            createAlarm(context, alarm_15min.getTimeInMillis(), orderId, "fifteen_minutes");
            if (alarm_30min != null) {
                createAlarm(context, alarm_30min.getTimeInMillis(), orderId, "half_hour");
            }
            if (alarm_60min != null) {
                createAlarm(context, alarm_60min.getTimeInMillis(), orderId, "hour");
            }
        }

        return message;
    }

    private void createAlarm(Context context, long time, long orderId, String notifyState) {
        PendingIntent alarmIntent = getPendingIntent(context, orderId, notifyState, PendingIntent.FLAG_NO_CREATE);

        Log.d(SLEEP_ORDER_ALARM, "set Alarm for order #" + orderId + ". notifyState: " + notifyState);

        // A non-null lookup means a reminder with the same order id and action already exists;
        // after unsetAlarm this is normally null.
        if (alarmIntent != null) {
            Log.d(SLEEP_ORDER_ALARM, "alarm already ticked #" + orderId + ". notifyState: " + notifyState);
        } else {
            //создаем, так как задана нова проверка
            alarmIntent = getPendingIntent(context, orderId, notifyState, 0);
            // RTC_WAKEUP uses wall-clock time, matching the corrected start time computed in
            // setAlarm.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }
    }

    private void removeAlarm(Context context, long orderId, String notifyState) {
        PendingIntent alarmIntent = getPendingIntent(context, orderId, notifyState, PendingIntent.FLAG_NO_CREATE);

        if (alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null,
            // so the reminder can be set again.
            alarmIntent.cancel();
            Log.d(SLEEP_ORDER_ALARM, "alarm canceled after cancel order " + orderId + ". notifyState: " + notifyState);
        }
    }

    private PendingIntent getPendingIntent(Context context, long orderId, String notifyState, int pendingIntentFlag) {
        Intent intent = new Intent(context, SleepOrderAlarmReceiver.class);
        // The action differs for each state, which keeps the three PendingIntents of one order
        // apart, since extras do not count when PendingIntents are matched.
        intent.setAction("com.lanleza.taxi." + notifyState.toUpperCase());
        intent.putExtra("orderId", orderId);
        intent.putExtra("notifyState", notifyState);
        // The order id is narrowed to int for the request code, so ids that differ by a multiple
        // of 2^32 share a code.
        return PendingIntent.getBroadcast(context, (int) orderId, intent, pendingIntentFlag);
    }

}

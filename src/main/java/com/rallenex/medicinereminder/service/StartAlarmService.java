/*
 * Receives a broadcast, arms an hourly repeating alarm for AlarmReceiver starting at the next
 * midnight, and starts MainService at once for a scheduling pass. On Android O and later it first
 * creates the low-importance channel for MainService's foreground notification and starts the
 * service in the foreground. Earlier versions use startWakefulService, which holds a wake lock
 * until MainService completes the intent.
 */
package com.rallenex.medicinereminder.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.receiver.AlarmReceiver;

import java.util.Calendar;

public class StartAlarmService extends WakefulBroadcastReceiver {

    private static final int MILLISECONDS_HOUR = 3600000;
    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "medicineTimeService";

    @Override
    public void onReceive(Context context, Intent intent) {

        Calendar currentDate = Calendar.getInstance();
        Calendar dueDate = Calendar.getInstance();

        dueDate.set(Calendar.DAY_OF_YEAR, currentDate.get(Calendar.DAY_OF_YEAR));
        dueDate.set(Calendar.HOUR_OF_DAY, 0);
        dueDate.set(Calendar.MINUTE, 0);
        dueDate.set(Calendar.SECOND, 0);
        dueDate.set(Calendar.MILLISECOND, 0);
        dueDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));
        dueDate.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));

        Intent myIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 and an equal Intent yield the same PendingIntent each time, so re-arming
        // replaces the earlier repeating alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // dueDate is today's midnight, so at any later moment the first trigger moves to
        // tomorrow's 00:00. At 14:25 the alarm first fires at midnight and then every hour. From
        // API 19 setRepeating is inexact, so firings may drift.
        if(currentDate.after(dueDate)){
            dueDate.add(Calendar.DATE, 1);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), MILLISECONDS_HOUR, pendingIntent);
        }
        else{
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), MILLISECONDS_HOUR, pendingIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // MainService posts its foreground notification to this channel, so the channel must
            // exist before the start below; it is created only once.
            if(mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE) == null) {

                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, "Service Notifications", NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription(context.getResources().getString(R.string.notification_channel_description));
                mChannel.enableLights(false);
                mChannel.setLightColor(Color.BLUE);
                mChannel.enableVibration(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            context.startForegroundService(new Intent(context, MainService.class));
        }
        else {
            startWakefulService(context, new Intent(context, MainService.class));
        }
    }

}

/*
 * Starts MainService whenever an alarm broadcast arrives. On Android O and later, it first makes
 * sure a low-importance channel with no lights or vibration exists, then starts the service in the
 * foreground. On older versions it starts the service through the wakeful receiver helper, which
 * holds a wake lock while the service starts.
 */
package com.rallenex.medicinereminder.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.service.MainService;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "medicineTimeService";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null result means the channel is missing, so it is created only on the first alarm
            // and reused on later ones.
            if(notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE) == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, "Service Notifications", NotificationManager.IMPORTANCE_LOW);

// Configure the notification channel.
                notificationChannel.setDescription(context.getResources().getString(R.string.notification_channel_description));

                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.BLUE);

                notificationChannel.enableVibration(false);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The foreground start needs the channel above to exist already.
            context.startForegroundService(new Intent(context, MainService.class));
        }
        else{


            // A wake lock keeps the device awake until the service releases it.
            startWakefulService(context,new Intent(context,
                    MainService.class));
        }




    }
}

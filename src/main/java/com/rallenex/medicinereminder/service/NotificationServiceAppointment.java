package com.rallenex.medicinereminder.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;

/**
 * Only dismisses the appointment notification, which is posted under the "code" extra. The id and
 * snooze extras are read but not acted on.
 */
public class NotificationServiceAppointment extends IntentService {

    boolean mIsPremium = false;
    private MedicineOpenHelper db;
    private int code;
    private SharedPreferences prefs;
    private boolean snooze10;
    private int appointmentId = 0;
    private MedicineEvent event;

    private Handler mHandler;

    public NotificationServiceAppointment(){
        super("service is up and running");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appointmentId = intent.getIntExtra("id", -1);
        snooze10 = intent.getBooleanExtra("snooze", false);
        code = intent.getIntExtra("code", -1);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification id is the alarm's code, or -1 when the extra is missing.
        mNotificationManager.cancel(code);

    }
}

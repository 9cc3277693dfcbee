/*
 * Handles a dose notification's actions on the service's worker thread. onHandleIntent copies the
 * intent's extras into fields, which snooze and updateEvent then read. A snooze arms a one-off
 * TakeMedicineReceiver alarm ten minutes from now under the same request code, dismisses the
 * notification and shows a toast through the main-thread handler. Otherwise the dose event is
 * marked taken or not taken with a timestamp, a taken dose lowers stock, and the notification is
 * dismissed.
 */
package com.rallenex.medicinereminder.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationService extends IntentService {

    boolean mIsPremium = false;
    private MedicineOpenHelper db;
    private int eventId;
    private int code;
    private SharedPreferences prefs;
    private boolean taken;
    private boolean snooze10;
    private int medicineId = 0;
    private MedicineEvent event;
    private String time;

    private Handler mHandler;

    public NotificationService(){
        super("service is up and running");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler() binds to the thread that creates it, and onCreate runs on the main thread.
        // Posts from the worker thread therefore reach the main looper, which Toast needs.
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The -1 defaults mark missing extras: snooze returns without a code, and updateEvent
        // returns without an event id.
        eventId = intent.getIntExtra("event", -1);
        medicineId = intent.getIntExtra("id", -1);
        taken = intent.getBooleanExtra("takenIt" , false);
        snooze10 = intent.getBooleanExtra("snooze", false);
        code = intent.getIntExtra("code", -1);
        time = intent.getStringExtra("time");

        if(snooze10)
            snooze();
        else
            updateEvent(taken);

    }

    private void snooze(){

        if (code == -1) {
            return;
        }
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.MINUTE, 10);

        Intent alarmIntent = new Intent(this, TakeMedicineReceiver.class);
        alarmIntent.putExtra("id", medicineId);
        alarmIntent.putExtra("time", time);
        alarmIntent.putExtra("code", code);
        alarmIntent.putExtra("event", eventId);
        // A unique action makes this Intent unequal to the dose alarm's, so the snooze gets its
        // own PendingIntent under the same code instead of replacing the daily alarm.
        // MainService's cancel matches an Intent with no action, so it leaves the snooze in place.
        alarmIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, code, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (Util.isMarshmallowOrSuperior())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pendingIntent);
        else if (Util.isKitKatOrSuperior())
            am.setExact(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pendingIntent);
        else
            am.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Dose notifications are posted under the medicine id.
        mNotificationManager.cancel(medicineId);

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(NotificationService.this, getResources().getString(R.string.remind10Toast),   Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateEvent(boolean taken){

        if (eventId == -1) {
            return;
        }
        try {
            db = new MedicineOpenHelper(this, null, null, Util.getDatabaseVersion());
            db.getWritableDatabase();
            event = db.getEventById(eventId);

            Medicine medicine = db.getMedicineById(event.getMedicineId());

            event.setTaken(taken ? 1 : 0);

            // Stock drops by one only for a taken dose and only while above zero, so it never goes
            // negative.
            if (taken && medicine != null && medicine.getStock() > 0) {
                medicine.setStock(medicine.getStock() - 1);
                db.updateMedicine(medicine);
            }

            // The last-action time is stored as a local-time yyyy-MM-dd HH:mm:ss string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String formattedDate = sdf.format(new Date());

            event.setLast(formattedDate);
            db.updateEvent(event);
            db.close();


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification is dismissed only after the event is saved; a ParseException leaves
            // it showing.
            mNotificationManager.cancel(medicineId);

        }catch (ParseException e) {
            e.printStackTrace();
        }

    }
}

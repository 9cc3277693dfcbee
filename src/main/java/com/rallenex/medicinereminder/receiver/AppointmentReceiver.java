/*
 * Handles an appointment alarm broadcast: the intent's "id" selects an appointment through
 * MedicineOpenHelper, and "code" is passed along to whatever is shown. If the ShowAlertDialog
 * preference is set, it starts AlarmAppointmentActivity straight away. Otherwise it posts a
 * notification with a close action routed to NotificationServiceAppointment and a tap target that
 * opens NotificationAppointmentActivity above its parent stack. The fields prefs, db, id and code
 * are refilled on every onReceive call and matter only during that call.
 */
package com.rallenex.medicinereminder.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.rallenex.medicinereminder.AlarmAppointmentActivity;
import com.rallenex.medicinereminder.NotificationAppointmentActivity;
import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.service.NotificationServiceAppointment;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AppointmentReceiver extends WakefulBroadcastReceiver {
    /**
     * Default shared preferences, fetched again on each broadcast; ShowAlertDialog and NotSound
     * are read from here.
     */
    SharedPreferences prefs;
    /**
     * Database helper created per broadcast in onReceive and closed right after the appointment is
     * read.
     */
    MedicineOpenHelper db;
    private int id;

    /**
     * Alarm code from the intent, -1 when absent; it goes into every intent built here and is also
     * the notification id, so a second notification with the same code replaces the first.
     */
    private int code;
    /**
     * Same channel id as TakeMedicineReceiver, so appointment and dose notifications share one
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "medicineTime";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // A missing "id" extra reads as -1, and then the broadcast is ignored: no lookup, no
        // screen, no notification.
        id = intent.getIntExtra("id", -1);
        code = intent.getIntExtra("code", -1);
        if (id != -1) {
            // The helper is closed straight after the read, so no connection stays open while an
            // activity starts or a notification is built.
            db = new MedicineOpenHelper(ctx, null, null, Util.getDatabaseVersion());
            db.getWritableDatabase();
            Event mEvent = null;
            try {
                mEvent = db.getAppointmentById(id);
                db.close();
                // A null result, such as an appointment that no longer exists, ends the call
                // without showing anything.
                if (mEvent != null) {
                    // Defaults to false, so with no saved preference a notification is posted.
                    if(prefs.getBoolean("ShowAlertDialog",false)){
                        // The full-screen path passes the appointment's own id and time; NEW_TASK
                        // is needed because a receiver's context is not an Activity.
                        Intent in = new Intent(ctx, AlarmAppointmentActivity.class);
                        in.putExtra("code", code);
                        in.putExtra("id", mEvent.getId());
                        in.putExtra("time", mEvent.getTime());

                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ctx.startActivity(in);
                    } else {
                        // An empty NotSound value, which is also the default when it was never
                        // saved, selects the system default ringtone; any other value is parsed as
                        // a sound URI.
                        String ringtone = prefs.getString("NotSound", "");

                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(ctx,NOTIFICATION_CHANNEL_ID)
                                        .setSmallIcon(R.drawable.ic_schedule)
                                        .setContentTitle(mEvent.getName())
                                        .setContentText(mEvent.getDescription());
                        if (prefs.getString("NotSound", "").equals(""))
                            mBuilder.setSound(Settings.System.DEFAULT_RINGTONE_URI);
                        else
                            mBuilder.setSound(Uri.parse(ringtone));
                        // Only vibration comes from the system defaults, so the sound chosen above
                        // is not replaced by the default notification sound.
                        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                        // Public visibility shows the appointment's name and description on the
                        // lock screen as well.
                        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

                        Intent closeIntent = null;
                        PendingIntent closePendingIntent = null;


                        // Random request code in the range 0 to 543253 for the close action's
                        // PendingIntent.
                        int idg = new Random().nextInt(543254);

                        closeIntent = new Intent(ctx, NotificationServiceAppointment.class);
                        closeIntent.putExtra("code", code);
                        closeIntent.putExtra("id", mEvent.getId());
                        // Android matches PendingIntents by action and component but not by
                        // extras, so a fresh action per call keeps an older close intent from
                        // being reused; with flags 0 a match would keep the old code and id.
                        closeIntent.setAction(Long.toString(System.currentTimeMillis()));
                        closePendingIntent = PendingIntent.getService(ctx, idg, closeIntent, 0);
                        mBuilder.addAction(R.drawable.ic_takennot, ctx.getResources().getString(R.string.closeapp), closePendingIntent);

                        // Tapping the notification body opens NotificationAppointmentActivity with
                        // the same code and appointment id as the close action.
                        Intent resultIntent = new Intent(ctx, NotificationAppointmentActivity.class);
                        resultIntent.putExtra("code", code);
                        resultIntent.putExtra("id", mEvent.getId());
                        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
                        // This ensures that navigating backward from the Activity leads out of
                        // your application to the Home screen.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

                        // Adds the back stack for the Intent (but not the Intent itself)
                        stackBuilder.addParentStack(NotificationAppointmentActivity.class);

                        // Adds the Intent that starts the Activity to the top of the stack
                        stackBuilder.addNextIntent(resultIntent);
                        // The request code is the appointment id and the notification id is the
                        // alarm's code, apart from the medicine ids that dose notifications use. A
                        // later alarm for the same appointment replaces this notification.
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        id,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        // Repeats the channel id already given to the builder's constructor.
                        mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotifyMgr =
                                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Builds the notification and issues it.
                        mNotifyMgr.notify(code, mBuilder.build());

                    }

                }
            } catch (ParseException e) {
                // A ParseException from the appointment lookup is only printed, and the broadcast
                // ends with nothing shown.
                e.printStackTrace();
            }
        }
    }

    private MedicineEvent storeEvent(Medicine mMedicine) {
        MedicineEvent item = new MedicineEvent();
        item.setDescription(mMedicine.getDescription());
        item.setDosage(mMedicine.getDosage());
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        String date = simpleDateFormat.format(new Date());
        item.setLast(date);
        item.setName(mMedicine.getName());
        item.setRecurrency(mMedicine.getRecurrency());
        item.setStartDate(mMedicine.getStartDate());
        item.setTaken(0);
        item.setDays(mMedicine.getDays());
        item.setMedicineId(mMedicine.getId());
        try {
            db.getWritableDatabase();
            db.addEvent(item);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

}

/*
 * Handles a medicine dose alarm: it loads the medicine named by the intent's "id", writes a new
 * MedicineEvent for this dose with taken set to 0, and then shows the dose either in AlarmActivity
 * or as a notification. Every intent built here carries the same four values (code, medicine id,
 * time and the new event's id), so AlarmActivity, NotificationActivity and NotificationService all
 * act on the event that was just stored. The notification offers taken, snooze and close actions,
 * each sent to NotificationService with its own flag extra. storeEvent has to run before any
 * intent is built, because its result supplies the event id.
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

import com.rallenex.medicinereminder.AlarmActivity;
import com.rallenex.medicinereminder.NotificationActivity;
import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.service.NotificationService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class TakeMedicineReceiver extends WakefulBroadcastReceiver {
    SharedPreferences prefs;
    MedicineOpenHelper db;
    private int id;
    /**
     * Event id given to every screen and action; the value read from the intent is overwritten by
     * the id of the event that storeEvent creates.
     */
    private int event;

    /**
     * Alarm code from the intent, -1 when absent; it is passed through to every intent, but unlike
     * in AppointmentReceiver it is not the notification id.
     */
    private int code;
    private static final String NOTIFICATION_CHANNEL_ID = "medicineTime";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        id = intent.getIntExtra("id", -1);
        code = intent.getIntExtra("code", -1);
        event = intent.getIntExtra("event", -1);
        // The time string is passed through unchanged and is never parsed here; it is null when
        // the extra is missing.
        String time = intent.getStringExtra("time");
        // Without an "id" extra (read as -1) the broadcast is ignored and no event is stored.
        if (id != -1) {

            db = new MedicineOpenHelper(ctx, null, null, Util.getDatabaseVersion());
            db.getWritableDatabase();
            Medicine mMedicine = null;
            try {
                mMedicine = db.getMedicineById(id);
                // The helper is closed after the lookup; storeEvent opens it again through the
                // same db field for its insert.
                db.close();
                // Each alarm with a valid id records one event row before either display path
                // runs, so a dose is stored even if the user never acts on it.
                MedicineEvent resevent = storeEvent(mMedicine);
                event = resevent.getId();
                // ShowAlertDialog defaults to false, so without a saved preference the dose is
                // shown as a notification.
                if (prefs.getBoolean("ShowAlertDialog", false)) {
                    // NEW_TASK is required because the activity is started from a receiver's
                    // context, not from an Activity.
                    Intent in = new Intent(ctx, AlarmActivity.class);
                    in.putExtra("code", code);
                    in.putExtra("id", mMedicine.getId());
                    in.putExtra("time", time);
                    in.putExtra("event", event);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(in);
                } else {
                    String ringtone = prefs.getString("NotSound", "");
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                                    .setSmallIcon(R.drawable.ic_pill)
                                    .setContentTitle(mMedicine.getName())
                                    .setContentText(mMedicine.getDescription());
                    // An empty NotSound value falls back to the system default ringtone; any other
                    // value is treated as a sound URI string.
                    if (prefs.getString("NotSound", "").equals(""))
                        mBuilder.setSound(Settings.System.DEFAULT_RINGTONE_URI);
                    else
                        mBuilder.setSound(Uri.parse(ringtone));
                    // Only vibration is taken from the system defaults, so the sound chosen above
                    // is kept.
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

                    Intent takenIntent = null;
                    PendingIntent takenPendingIntent = null;

                    // Three separate random request codes in the range 0 to 543253, one for each
                    // action PendingIntent.
                    int idg = new Random().nextInt(543254);
                    int idn = new Random().nextInt(543254);
                    int ids = new Random().nextInt(543254);

                    takenIntent = new Intent(ctx, NotificationService.class);
                    takenIntent.putExtra("code", code);
                    takenIntent.putExtra("id", mMedicine.getId());
                    takenIntent.putExtra("time", time);
                    takenIntent.putExtra("event", event);
                    takenIntent.putExtra("takenIt", true); // sign to the service to either store or delete it
                    // Extras are not part of PendingIntent matching, so this per-call action keeps
                    // an older taken intent from being reused; with flags 0 a reused one would
                    // carry the old time and event id.
                    takenIntent.setAction(Long.toString(System.currentTimeMillis()));
                    takenPendingIntent = PendingIntent.getService(ctx, idg, takenIntent, 0);
                    Intent notintent = null;
                    PendingIntent notpendingIntent = null;

                    // The close action sends the same values as the taken action but sets takenIt
                    // to false.
                    notintent = new Intent(ctx, NotificationService.class);
                    notintent.putExtra("code", code);
                    notintent.putExtra("id", mMedicine.getId());
                    notintent.putExtra("time", time);
                    notintent.putExtra("event", event);
                    notintent.putExtra("takenIt", false); // sign to the service to either store or delete it
                    notintent.setAction(Long.toString(System.currentTimeMillis()));
                    notpendingIntent = PendingIntent.getService(ctx, idn, notintent, 0);

                    Intent sleepintent = null;
                    PendingIntent sleepPendingIntent = null;

                    // The snooze action carries a "snooze" extra and no "takenIt" extra, which is
                    // how it differs from the other two NotificationService intents.
                    sleepintent = new Intent(ctx, NotificationService.class);
                    sleepintent.putExtra("code", code);
                    sleepintent.putExtra("id", mMedicine.getId());
                    sleepintent.putExtra("time", time);
                    sleepintent.putExtra("event", event);
                    sleepintent.putExtra("snooze", true); // sign to the service to snooze the reminder
                    sleepintent.setAction(Long.toString(System.currentTimeMillis()));
                    sleepPendingIntent = PendingIntent.getService(ctx, ids, sleepintent, 0);

                    // The buttons appear in the order they are added: taken, snooze, close.
                    mBuilder.addAction(R.drawable.ic_takennot, ctx.getResources().getString(R.string.taken), takenPendingIntent);
                    mBuilder.addAction(R.drawable.ic_sleep, ctx.getResources().getString(R.string.notification_snooze), sleepPendingIntent);
                    mBuilder.addAction(R.drawable.ic_nottakennot, ctx.getResources().getString(R.string.closeapp), notpendingIntent);

                    // Tapping the notification body opens NotificationActivity with the same code,
                    // medicine id, time and event as the actions.
                    Intent resultIntent = new Intent(ctx, NotificationActivity.class);
                    resultIntent.putExtra("code", code);
                    resultIntent.putExtra("id", mMedicine.getId());
                    resultIntent.putExtra("time", time);
                    resultIntent.putExtra("event", event);
                    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
                    // This ensures that navigating backward from the Activity leads out of
                    // your application to the Home screen.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
                    // Adds the back stack for the Intent (but not the Intent itself)
                    stackBuilder.addParentStack(NotificationActivity.class);
                    // Adds the Intent that starts the Activity to the top of the stack
                    stackBuilder.addNextIntent(resultIntent);
                    // The medicine id is the request code, and FLAG_UPDATE_CURRENT replaces the
                    // extras of any PendingIntent that matches.
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    id,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                    // The medicine id is the notification id, so a later dose alarm for the same
                    // medicine replaces the notification still showing for it.
                    NotificationManager mNotifyMgr =
                            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Builds the notification and issues it.
                    mNotifyMgr.notify(id, mBuilder.build());
                }
            } catch (ParseException e) {
                // A ParseException from the medicine lookup is only printed; no event is stored
                // and nothing is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the medicine's description, dosage, name, recurrence, start date, days and id into a
     * new event row, marks it not taken, and stamps the current time as its last value.
     */
    private MedicineEvent storeEvent(Medicine mMedicine) {
        MedicineEvent item = new MedicineEvent();
        item.setDescription(mMedicine.getDescription());
        item.setDosage(mMedicine.getDosage());
        // The timestamp uses a 24-hour clock, so 2:05 pm is stored with the time part 14:05:00.
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        String date = simpleDateFormat.format(new Date());
        item.setLast(date);
        item.setName(mMedicine.getName());
        item.setRecurrency(mMedicine.getRecurrency());
        item.setStartDate(mMedicine.getStartDate());
        // Taken starts at 0; the taken and close actions tell NotificationService what to do with
        // this event later.
        item.setTaken(0);
        item.setDays(mMedicine.getDays());
        item.setMedicineId(mMedicine.getId());
        // A database failure is only printed, and the item is still returned to the caller with
        // id -1, the id that the alarm screens and NotificationService read as "no event".
        try {
            db.getWritableDatabase();
            db.addEvent(item);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            item.setId(-1);
        }
        return item;
    }

}

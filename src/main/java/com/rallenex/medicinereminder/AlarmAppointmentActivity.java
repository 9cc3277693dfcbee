/*
 * Shows a full-screen appointment alarm, also over the lock screen, for the appointment id in the
 * launching intent. It loads the appointment, fills the name, description, date and zero-padded
 * time, then loops the chosen or default sound together with a repeating vibration. Unless the
 * AlarmIndefinitely preference is set, a one-minute timer closes the screen. When it fires, it
 * also schedules a broadcast to AppointmentReceiver ten minutes later with the same extras,
 * provided the close button was not pressed and a request code was passed. onDestroy stops both
 * sound and vibration.
 */
package com.rallenex.medicinereminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.receiver.AppointmentReceiver;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.util.Calendar;

public class AlarmAppointmentActivity extends AppCompatActivity {

    private MediaPlayer mp;
    private Vibrator vibrate;
    private SharedPreferences prefs;
    private MedicineOpenHelper db;
    private Event event;
    boolean mIsPremium = false;
    /**
     * Request code from the intent, or -1 when absent; it is reused as the PendingIntent request
     * code, so a snooze replaces an earlier pending broadcast with the same code.
     */
    private int code;
    /**
     * Set only by the close button and read only by the timeout, so a dismissed alarm is not
     * rescheduled.
     */
    private boolean appointmentClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_appointment);
        // Together these flags let the alarm appear and stay visible when the device is locked or
        // the screen is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final int id = getIntent().getIntExtra("id", -1);
        code = getIntent().getIntExtra("code", -1);
        final String time = getIntent().getStringExtra("time");
        // Without an id nothing is loaded, played or scheduled; only the close button below is
        // wired.
        if (id != -1) {
            TextView tvName = (TextView) findViewById(R.id.tvName);
            TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
            TextView tvDate = (TextView) findViewById(R.id.tvDate);
            TextView tvTime = (TextView) findViewById(R.id.tvTime);
            db = new MedicineOpenHelper(getApplicationContext(), null,null, Util.getDatabaseVersion());
            db.getWritableDatabase();
            try {
                // This lookup is what can throw the ParseException caught at the end; null means
                // the appointment no longer exists.
                event = db.getAppointmentById(id);
                if (event != null) {
                    tvName.setText(event.getName());
                    tvDescription.setText(event.getDescription());
                    tvDate.setText(event.getDate());
                    // The stored time is split on the colon and each part padded to two digits, so
                    // 9:5 shows as 09:05.
                    String[] currTime = event.getTime().split(":");
                    String hour = currTime[0];
                    if (hour.length() == 1)
                        hour = "0" + hour;
                    String minute = currTime[1];
                    if (minute.length() == 1)
                        minute = "0" + minute;
                    tvTime.setText(hour + ":" + minute);
                    db.close();
                }
                else {
                    Toast.makeText(AlarmAppointmentActivity.this, getResources().getString(R.string.errordeleted), Toast.LENGTH_LONG).show();
                    db.close();
                    finish();
                    // A deleted appointment gets no sound, vibration or reminder.
                    return;
                }
                // If loading or preparing the sound throws, it is only logged: vibration and the
                // timeout below still start.
                mp = new MediaPlayer();
                try {
                    // An empty NotSound preference means no custom sound was picked, so the system
                    // default ringtone plays; otherwise the stored text is parsed as a URI.
                    if (prefs.getString("NotSound", "").equals(""))
                        mp.setDataSource(AlarmAppointmentActivity.this, Settings.System.DEFAULT_RINGTONE_URI);
                    else
                        mp.setDataSource(AlarmAppointmentActivity.this, Uri.parse(prefs.getString("NotSound","")));
                    mp.prepare();

                    // Restarting on completion makes the sound loop until the screen is destroyed.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            arg0.pause();
                            arg0.start();
                        }
                    });

                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Pattern entries alternate pause and vibrate lengths in milliseconds; repeat
                // index 4 loops from the fifth entry, one second off and one second on, until
                // cancel is called.
                vibrate.vibrate(new long[] { 1000, 1000, 1000, 1000, 1000, 1000 }, 4);
                if (!prefs.getBoolean("AlarmIndefinitely", false))
                {
                    // Fires once after 60 seconds; the one-second ticks do nothing.
                    new CountDownTimer(1000 * 60, 1000) {

                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            if (code != -1 && !appointmentClosed) {
                                Calendar cal = Calendar.getInstance();

                                // Ten minutes from when the timer fires, which is about eleven
                                // minutes after the screen opened.
                                cal.add(Calendar.MINUTE, 10);

                                // Not dismissed: schedule the reminder again in ten minutes
                                Intent intentAlarm = new Intent(getApplicationContext(), AppointmentReceiver.class);
                                intentAlarm.putExtra("id", id);
                                intentAlarm.putExtra("time", time);
                                intentAlarm.putExtra("code", code);
                                // The stored code with FLAG_UPDATE_CURRENT reuses a matching
                                // pending broadcast and replaces its extras instead of adding a
                                // second one.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), code,
                                        intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

                                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                // Picks the most exact scheduling call the running Android version
                                // offers; setExactAndAllowWhileIdle also fires while the device is
                                // idle in Doze.
                                if (Util.isMarshmallowOrSuperior())
                                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                                else if (Util.isKitKatOrSuperior())
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                                else
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                                Toast.makeText(getApplicationContext(), R.string.remind10Toast, Toast.LENGTH_LONG).show();
                            }
                            // The screen closes after the minute whether or not a reminder was
                            // rescheduled.
                            finish();
                        }
                    }.start();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        ImageView buttonClose1 = (ImageView) findViewById(R.id.buttonClose1);

        buttonClose1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The timer is not cancelled on close, so this flag is what stops it from
                // rescheduling when it fires later.
                appointmentClosed = true;
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released whether or not it is playing, also when prepare failed.
        if (mp != null)
            mp.release();

        // A repeating vibration continues until cancelled, so it has to be stopped here.
        if (vibrate != null)
            vibrate.cancel();
        finish();
    }
}

/*
 * Shows a full-screen medicine alarm over the lock screen, with looping sound and vibration until
 * the user acts or a timer ends. It takes the medicine id, alarm request code, event id and time
 * text from the launching intent, and reads the medicine and its person from MedicineOpenHelper to
 * fill the screen. Snooze, or the one-minute timer when the alarm isn't set to ring indefinitely,
 * re-arms TakeMedicineReceiver ten minutes ahead under the same request code. Taken toggles the
 * event's taken flag, adjusts stock and cancels the notification; close marks the event not taken.
 * onDestroy stops the sound and vibration whichever path finished the screen.
 */
package com.rallenex.medicinereminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmActivity extends AppCompatActivity {
    /**
     * Started in onCreate with a repeating pattern; it stops only through cancel() in onDestroy.
     */
    private Vibrator vibrate;
    /**
     * Loops because its completion listener restarts it; released in onDestroy.
     */
    private MediaPlayer mp;
    private SharedPreferences prefs;
    /**
     * Request code of the alarm's PendingIntent, or -1 when the intent has none; -1 means no
     * snooze is scheduled.
     */
    private int code;
    /**
     * Id of the event row toggled by the taken and close buttons; -1 makes both event updates do
     * nothing.
     */
    private int eventId;
    /**
     * Loaded once in onCreate; the taken button later writes this copy back with its stock
     * lowered.
     */
    private Medicine medicine;
    private MedicineOpenHelper db;
    private MedicineEvent event;
    private boolean thereIsPerson = false;
    /**
     * Decides the layout: when false, the patient panel is hidden and the medicine panel is
     * resized.
     */
    private boolean thereIsPersonPicture = false;
    private AdView adView;
    /**
     * Filled by checkPremium before the layout is chosen; true selects the layout without the
     * banner ad.
     */
    boolean mIsPremium = false;

    /**
     * Set by every button; the timer reads it so that a user action is never followed by an
     * automatic snooze.
     */
    boolean medicineTaken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since mIsPremium picks which layout to inflate.
        checkPremium();

        if (!mIsPremium) {
            setContentView(R.layout.alarm);
            showBannerAd();
        } else {
            setContentView(R.layout.alarmnoad);
        }

        // Lets the alarm appear over the lock screen, wake the display and keep it lit while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every extra defaults to -1 when absent; a missing id skips the whole medicine display
        // and the sound.
        final int notificationId = getIntent().getIntExtra("id", -1);
        code = getIntent().getIntExtra("code", -1);
        eventId = getIntent().getIntExtra("event", -1);
        final String time = getIntent().getStringExtra("time");

        if (notificationId != -1) {
            TextView tvTime = (TextView) findViewById(R.id.tvNotMedTime);
            TextView tvName = (TextView) findViewById(R.id.tvNotMedName);
            TextView tvNotes = (TextView) findViewById(R.id.tvNotMedDescription);
            TextView tvDosage = (TextView) findViewById(R.id.tvNotMedDosage);
            TextView tvStock = (TextView) findViewById(R.id.tvStock);
            ImageView ivPatientPicture = (ImageView) findViewById(R.id.ivPatientPicture);
            ImageView ivMedicinePicture = (ImageView) findViewById(R.id.ivMedicinePicture);
            TextView tvMedicinePicture = (TextView) findViewById(R.id.tvMedicinePicture);
            TextView tvPatientPicture = (TextView) findViewById(R.id.tvPatientPicture);
            LinearLayout llPatient = (LinearLayout) findViewById(R.id.linearPatient);
            LinearLayout llMedicine = (LinearLayout) findViewById(R.id.linearMedicine);
            // Opened here only when there is a medicine id; updateEvent and updateEventNotTaken
            // reuse this same field.
            db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
            db.getWritableDatabase();

            try {
                medicine = db.getMedicineById(notificationId);
                if (medicine != null) {
                    List<Person> person = null;
                    boolean hasPerson = false;
                    Person personByCod = null;

                    // A positive person id is looked up directly; otherwise a non-empty person
                    // name is searched, and the first match is used.
                    if (medicine.getPersonId() > 0) {
                        try {
                            personByCod = db.getPersonById(medicine.getPersonId());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // hasPerson is set even if the lookup threw. In that case the person
                        // reference stays null and no picture is shown.
                        hasPerson = true;
                    } else if (medicine.getPerson() != null) {
                        if (!medicine.getPerson().equals("")) {
                            try {
                                person = db.getPersonByName(medicine.getPerson());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            hasPerson = true;
                        }
                    }
                    if (hasPerson) {
                        // Both branches show the picture only when the found person has one,
                        // adding the person's name to the existing label text.
                        if (personByCod != null) {
                            thereIsPerson = true;
                            if (personByCod.getPicture() != null) {
                                byte[] blob = personByCod.getPicture();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                                setAlarmPicture(bitmap, ivPatientPicture);

                                ivPatientPicture.setVisibility(View.VISIBLE);
                                tvPatientPicture.setVisibility(View.VISIBLE);
                                tvPatientPicture.setText(tvPatientPicture.getText().toString() + ": " + personByCod.getName());
                                thereIsPersonPicture = true;
                            }
                        } else {
                            if (person != null) {
                                if (!person.isEmpty()) {
                                    thereIsPerson = true;
                                    if (person.get(0).getPicture() != null) {
                                        byte[] blob = person.get(0).getPicture();
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                                        setAlarmPicture(bitmap, ivPatientPicture);

                                        ivPatientPicture.setVisibility(View.VISIBLE);
                                        tvPatientPicture.setVisibility(View.VISIBLE);
                                        tvPatientPicture.setText(tvPatientPicture.getText().toString() + ": " + person.get(0).getName());
                                        thereIsPersonPicture = true;
                                    }
                                }
                            }
                        }
                    }
                    tvName.setText(medicine.getName());
                    // Empty description and dosage hide their rows rather than showing a bare
                    // label.
                    if (!medicine.getDescription().isEmpty()) {
                        tvNotes.setText(getApplicationContext().getResources().getString(R.string.description) + ": " + medicine.getDescription());
                    } else {
                        tvNotes.setVisibility(View.GONE);
                    }

                    Calendar calendar = Calendar.getInstance();
                    tvTime.setText(time);

                    String[] startdate = medicine.getStartDate().split("-");
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(startdate[2]));
                    calendar.set(Calendar.MONTH, Integer.parseInt(startdate[1]) - 1);
                    calendar.add(Calendar.DATE, medicine.getDays());

                    if (!medicine.getDosage().isEmpty()) {
                        tvDosage.setText(getApplicationContext().getResources().getString(R.string.dosage) + ": " + medicine.getDosage());
                    } else {
                        tvDosage.setVisibility(View.GONE);
                    }
                    tvStock.setText(getApplicationContext().getResources().getString(R.string.stock) + ": " + String.valueOf(medicine.getStock()));
                    if (medicine.getPicture() != null) {
                        byte[] blob = medicine.getPicture();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        setAlarmPicture(bitmap, ivMedicinePicture);

                        // With a medicine picture but no person picture, the patient panel is
                        // dropped and the medicine panel gets a fixed width of 320 pixels.
                        if (!thereIsPersonPicture) {
                            llPatient.setVisibility(View.GONE);
                            llMedicine.getLayoutParams().width = 320;
                            llMedicine.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    } else {
                        // Without a medicine picture, a built-in icon chosen by the medicine's
                        // icon number is shown instead.
                        if (!thereIsPersonPicture) {
                            llPatient.setVisibility(View.GONE);
                        }
                        tvMedicinePicture.setVisibility(View.GONE);
                        getIcon(ivMedicinePicture, medicine);
                    }
                    db.close();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.errordeleted), Toast.LENGTH_LONG).show();
                    db.close();
                    finish();
                    // A deleted medicine gets no sound, vibration or snooze.
                    return;
                }

                mp = new MediaPlayer();
                try {
                    // An empty NotSound preference falls back to the system default ringtone;
                    // otherwise the stored value is parsed as a URI.
                    if (prefs.getString("NotSound", "").equals("")) {
                        mp.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
                    } else {
                        mp.setDataSource(this, Uri.parse(prefs.getString("NotSound", "")));
                    }

                    // prepare() is synchronous and may throw IOException or IllegalStateException.
                    // A sound that can't be loaded or prepared is only logged: vibration and the
                    // timer below still start.
                    mp.prepare();
                    // Pausing and starting again on completion makes the sound repeat until the
                    // player is released.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.pause();
                            mediaPlayer.start();
                        }
                    });
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Values alternate between off and on durations in milliseconds, starting with a
                // one-second delay.
                final long[] pattern = new long[]{
                        1000,
                        1000, 1000, 1000, 1000, 1000
                };
                // repeats from index 4 until cancelled
                vibrate.vibrate(pattern, 4);

                // Unless AlarmIndefinitely is set, the screen closes itself after 60 seconds;
                // onTick does nothing, so only the end matters.
                if (!prefs.getBoolean("AlarmIndefinitely", false)) {
                    new CountDownTimer(60000, 1000) {

                        public void onTick(long millisUntilFinished) {/* ignore */}

                        public void onFinish() {
                            // An unanswered alarm with a valid request code is re-armed for ten
                            // minutes later, exactly as the snooze button does.
                            if (code != -1) {
                                if (!medicineTaken) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.add(Calendar.MINUTE, 10);
                                    Intent intent = new Intent(getApplicationContext(), TakeMedicineReceiver.class);
                                    intent.putExtra("id", notificationId);
                                    intent.putExtra("time", time);
                                    intent.putExtra("code", code);
                                    intent.putExtra("event", eventId);
                                    // The same request code with FLAG_UPDATE_CURRENT replaces any
                                    // pending alarm for this code instead of adding a second one,
                                    // and the extras carry over so the next alarm shows the same
                                    // medicine.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    AlarmManager mAlarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                                    // On API 23 and later, setExactAndAllowWhileIdle fires even in
                                    // idle mode; on 19 and later setExact keeps the exact time;
                                    // older devices use set.
                                    if (Util.isMarshmallowOrSuperior())
                                        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                    else if (Util.isKitKatOrSuperior())
                                        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                    else
                                        mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                                    Toast.makeText(getApplicationContext(), R.string.remind10Toast, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Runs whether or not a snooze was scheduled, so the screen always
                            // closes when the minute ends.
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
        // Snooze sets medicineTaken first so the running timer won't schedule a second reminder,
        // then re-arms ten minutes ahead.
        ImageView btnSnooze = (ImageView) findViewById(R.id.btnSnooze);
        btnSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                medicineTaken = true;
                // With no request code the snooze only closes the screen.
                if (code != -1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, 10);
                    Intent intent = new Intent(getApplicationContext(), TakeMedicineReceiver.class);
                    intent.putExtra("id", notificationId);
                    intent.putExtra("time", time);
                    intent.putExtra("code", code);
                    intent.putExtra("event", eventId);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager mAlarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                    if (Util.isMarshmallowOrSuperior())
                        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else if (Util.isKitKatOrSuperior())
                        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else
                        mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                    Toast.makeText(getApplicationContext(), R.string.remind10Toast, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
        // Closing records the event as not taken with the current time, and leaves stock
        // unchanged.
        ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateEventNotTaken();
                medicineTaken = true;
                finish();
            }
        });
        // Taken toggles the event through updateEvent, which may change stock on its own fresh
        // copy of the medicine; updateMedicine then writes the copy loaded in onCreate with its
        // stock less one.
        ImageView btnTaken = (ImageView) findViewById(R.id.btnTaken);
        btnTaken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                medicineTaken = true;
                updateEvent();
                updateMedicine(medicine);
                NotificationManager notificationManager = (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is cancelled by the medicine id, which is the id passed in the
                // intent.
                notificationManager.cancel(notificationId);
                finish();
            }
        });
    }

    /**
     * Any failure finding the ad view or loading the ad is logged and the alarm continues without
     * it.
     */
    private void showBannerAd() {
        try {
            adView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setAlarmPicture(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Lowers stock by one only when above zero, so stock never goes negative: 3 becomes 2, while 0
     * stays 0 and nothing is written.
     */
    private void updateMedicine(Medicine medicine) {
        if (medicine != null) {
            if (medicine.getStock() > 0) {
                // Opens its own helper and closes it after the single update.
                MedicineOpenHelper db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                db.getWritableDatabase();
                int stock = medicine.getStock();
                medicine.setStock(stock - 1);
                db.updateMedicine(medicine);
                db.close();
            }
        }
    }

    /**
     * Maps icon numbers 0 to 6 to bottles, 7 to 13 to drugs and 14 to 20 to injections; any other
     * number leaves the view's image unchanged.
     */
    private void getIcon(ImageView iv, Medicine medicine) {
        switch (medicine.getIcon()) {
            case 0:
                iv.setImageResource(R.drawable.bottle1);
                break;
            case 1:
                iv.setImageResource(R.drawable.bottle2);
                break;
            case 2:
                iv.setImageResource(R.drawable.bottle3);
                break;
            case 3:
                iv.setImageResource(R.drawable.bottle4);
                break;
            case 4:
                iv.setImageResource(R.drawable.bottle5);
                break;
            case 5:
                iv.setImageResource(R.drawable.bottle6);
                break;
            case 6:
                iv.setImageResource(R.drawable.bottle7);
                break;
            case 7:
                iv.setImageResource(R.drawable.drug1);
                break;
            case 8:
                iv.setImageResource(R.drawable.drug2);
                break;
            case 9:
                iv.setImageResource(R.drawable.drug3);
                break;
            case 10:
                iv.setImageResource(R.drawable.drug4);
                break;
            case 11:
                iv.setImageResource(R.drawable.drug5);
                break;
            case 12:
                iv.setImageResource(R.drawable.drug6);
                break;
            case 13:
                iv.setImageResource(R.drawable.drug7);
                break;
            case 14:
                iv.setImageResource(R.drawable.injection1);
                break;
            case 15:
                iv.setImageResource(R.drawable.injection2);
                break;
            case 16:
                iv.setImageResource(R.drawable.injection3);
                break;
            case 17:
                iv.setImageResource(R.drawable.injection4);
                break;
            case 18:
                iv.setImageResource(R.drawable.injection5);
                break;
            case 19:
                iv.setImageResource(R.drawable.injection6);
                break;
            case 20:
                iv.setImageResource(R.drawable.injection7);
                break;
        }
    }

    /**
     * Sound and vibration are stopped here so they end however the screen was left, including the
     * timer and every button.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released whether or not it is playing, also when prepare failed.
        if (mp != null) {
            mp.release();
        }
        if (vibrate != null) {
            vibrate.cancel();
        }
        finish();
    }

    /**
     * Toggles the taken flag: an untaken event becomes taken and stock drops by one if above zero,
     * for example stock 5 becomes 4; a taken event becomes untaken and stock rises by one with no
     * upper limit.
     */
    private void updateEvent() {
        if (eventId != -1) {
            try {
                event = db.getEventById(eventId);
                // The medicine is read by the event's own medicine id; a missing medicine still
                // lets the event flag and time be saved.
                Medicine medicine = db.getMedicineById(event.getMedicineId());
                if (event.getTaken() == 0) {
                    event.setTaken(1);
                    if (medicine != null) {
                        int stock = medicine.getStock();
                        if (stock > 0) {
                            medicine.setStock(stock - 1);
                            db.updateMedicine(medicine);
                        }
                    }
                } else {
                    event.setTaken(0);
                    if (medicine != null) {
                        int stock = medicine.getStock();
                        medicine.setStock(stock + 1);
                        db.updateMedicine(medicine);
                    }
                }
                // The last-change time is stored as local time text such as yyyy-MM-dd HH:mm:ss in
                // the device locale.
                Date now = new Date();
                DateFormat dateFormatAux = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                event.setLast(dateFormatAux.format(now));
                db.updateEvent(event);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets taken to 0 regardless of its previous value and stamps the time, without touching
     * stock.
     */
    private void updateEventNotTaken() {
        if (eventId != -1) {
            try {
                event = db.getEventById(eventId);
                event.setTaken(0);
                Date now = new Date();
                DateFormat dateFormatAux = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                event.setLast(dateFormatAux.format(now));
                db.updateEvent(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the isPremium flag from default shared preferences; a missing value counts as not
     * premium.
     */
    private void checkPremium() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mIsPremium = sharedPref.getBoolean("isPremium", false);
        Log.d("Phys Timer", "User is premium?: " + mIsPremium);
    }
}

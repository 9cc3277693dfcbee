/*
 * Shows a full-screen reminder for one medicine, whose id, alarm code, event id and time text
 * arrive as intent extras. onCreate only picks the layout, with or without a banner ad, from the
 * "isPremium" preference. onStart does the real work each time the screen becomes visible: it
 * loads the medicine and its patient from the database and fills the views. Three buttons then end
 * the screen. Close records the event as not taken, taken records it as taken and lowers the stock
 * by one, and snooze schedules a TakeMedicineReceiver broadcast ten minutes ahead.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationActivity extends AppCompatActivity {

    /**
     * Created in onStart only when an "id" extra is present; updateEvent and updateEventNotTaken
     * later read events through it.
     */
    private MedicineOpenHelper db;
    /**
     * Loaded in onStart; it stays null when no id was given or the row is gone, and updateMedicine
     * checks for that.
     */
    private Medicine medicine;
    /**
     * Alarm code from the "code" extra, or -1; snooze reuses it as the PendingIntent request code
     * and skips rescheduling when it is -1.
     */
    private int code;
    /**
     * Event id from the "event" extra, or -1, in which case neither button touches an event.
     */
    private int eventId;
    /**
     * The event last loaded by updateEvent or updateEventNotTaken; it stays null until one of them
     * runs with a real event id.
     */
    private MedicineEvent event;
    private boolean thereIsPerson = false;
    private SharedPreferences prefs;
    private AdView adView;
    /**
     * Set by checkPremium before any layout is chosen; it decides the layout and whether an ad is
     * requested.
     */
    boolean mIsPremium = false;
    /**
     * Set when a patient picture is shown; the layout code uses it to hide the patient panel or
     * widen the medicine panel.
     */
    private boolean thereIsPersonPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the flag chooses between the two layouts, and
        // both must contain every view id looked up in onStart.
        checkPremium();

        if (!mIsPremium) {
            setContentView(R.layout.notification);

            showBannerAd();
        } else {
            setContentView(R.layout.notificationnoad);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

    }


    /**
     * Any exception from finding the ad view or loading the ad is printed and ignored, so the
     * reminder still shows.
     */
    private void showBannerAd() {
        try {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkPremium() {
        Context myContext = this;
        // Reads false when the preference has never been written.
        mIsPremium = PreferenceManager.getDefaultSharedPreferences(myContext).getBoolean("isPremium", false);
        Log.d("Phys Timer", "User is premium?: " + mIsPremium);
    }

    /**
     * Runs on every start, so the extras are re-read and the listeners reattached each time the
     * activity becomes visible. Missing extras default to -1. With no id, the database block is
     * skipped but the buttons are still wired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        int id = getIntent().getIntExtra("id", -1);
        code = getIntent().getIntExtra("code", -1);
        eventId = getIntent().getIntExtra("event", -1);

        final String time = getIntent().getStringExtra("time");

        if (id != -1) {

            TextView tvTime = (TextView) findViewById(R.id.tvNotMedTime);
            TextView tvName = (TextView) findViewById(R.id.tvNotMedName);
            TextView tvNotes = (TextView) findViewById(R.id.tvNotMedDescription);
            TextView tvDosage = (TextView) findViewById(R.id.tvNotMedDosage);
            TextView tvStock = (TextView) findViewById(R.id.tvStock);

            ImageView ivPatientPicture = (ImageView) findViewById(R.id.ivPatientPicture);
            ImageView ivMedicinePicture = (ImageView) findViewById(R.id.ivMedicinePicture);

            TextView tvMedicinePicture = (TextView) findViewById(R.id.tvMedicinePicture);
            TextView tvPatientPicture = (TextView) findViewById(R.id.tvPatientPicture);

            LinearLayout linearPatient = (LinearLayout) findViewById(R.id.linearPatient);
            LinearLayout linearMedicine = (LinearLayout) findViewById(R.id.linearMedicine);

            db = new MedicineOpenHelper(getApplicationContext(), null, null,Util.getDatabaseVersion());

            db.getWritableDatabase();
            try {
                medicine = db.getMedicineById(id);

                // finish() does not return early: the rest of onStart still runs and wires the
                // buttons while medicine is null.
                if (medicine == null) {
                    Toast toast = Toast.makeText(this, this.getResources().getString(R.string.errordeleted), Toast.LENGTH_LONG);
                    toast.show();
                    db.close();
                    finish();
                } else {

                    Person person = null;
                    List<Person> personList = null;
                    boolean hasPerson = false;

                    // Person is looked up by id, or by name for older entries
                    if (medicine.getPersonId() > 0) {
                        hasPerson = true;
                        try {
                            // A parse failure leaves person null while hasPerson is true, so
                            // nothing about the patient is shown.
                            person = db.getPersonById(medicine.getPersonId());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (medicine.getPerson() != null && !medicine.getPerson().equals("")) {
                        hasPerson = true;
                        try {
                            // A name lookup can return several people; only the first one is used
                            // below.
                            personList = db.getPersonByName(medicine.getPerson());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // The patient views are filled only when the found person has a picture; a
                    // person without one sets thereIsPerson but leaves those views as the layout
                    // has them.
                    if (hasPerson) {
                        if (person != null) {
                            thereIsPerson = true;
                            if (person.getPicture() != null) {
                                byte[] imgByte = person.getPicture();
                                Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                                setAlarmPicture(bmp, ivPatientPicture);
                                ivPatientPicture.setVisibility(View.VISIBLE);
                                tvPatientPicture.setVisibility(View.VISIBLE);
                                tvPatientPicture.setText(getResources().getString(R.string.patient) + ": " + person.getName());
                                thereIsPersonPicture = true;
                            }
                        } else if (personList != null) {
                            if (!personList.isEmpty()) {
                                thereIsPerson = true;
                                if (personList.get(0).getPicture() != null) {
                                    byte[] imgByte = personList.get(0).getPicture();
                                    Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                                    setAlarmPicture(bmp, ivPatientPicture);
                                    ivPatientPicture.setVisibility(View.VISIBLE);
                                    tvPatientPicture.setVisibility(View.VISIBLE);
                                    tvPatientPicture.setText(getResources().getString(R.string.patient) + ": " + personList.get(0).getName());
                                    thereIsPersonPicture = true;
                                }
                            }
                        }
                    }

                    tvName.setText(medicine.getName());

                    if (!medicine.getDescription().isEmpty()) {
                        tvNotes.setText(getApplicationContext().getResources().getString(R.string.description) + ": " + medicine.getDescription());
                    } else {
                        tvNotes.setVisibility(View.GONE);
                    }

                    Calendar c = Calendar.getInstance();

                    tvTime.setText(time);

                    String date[] = medicine.getStartDate().split("-");
                    c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
                    c.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);

                    c.add(Calendar.DAY_OF_MONTH, medicine.getDays());

                    if (!medicine.getDosage().isEmpty()) {
                        tvDosage.setText(getApplicationContext().getResources().getString(R.string.dosage) + ": " + medicine.getDosage());
                    } else {
                        tvDosage.setVisibility(View.GONE);
                    }

                    // The stock value is appended to the localized label, for example a stock of 5
                    // shows as the label, a colon and 5.
                    tvStock.setText(getApplicationContext().getResources().getString(R.string.stock) + ": " + String.valueOf(medicine.getStock()));

                    if (medicine.getPicture() != null) {
                        byte[] imgByte = medicine.getPicture();
                        Bitmap bmp = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                        setAlarmPicture(bmp, ivMedicinePicture);

                        // With a medicine picture but no patient picture, the patient panel is
                        // hidden and the medicine panel gets a fixed width of 320, in pixels as
                        // LayoutParams widths are.
                        if (!thereIsPersonPicture) {
                            linearPatient.setVisibility(View.GONE);
                            linearMedicine.getLayoutParams().width = 320;
                            linearMedicine.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }

                    } else {
                        // Without a medicine picture, its caption is hidden and getIcon shows a
                        // built-in icon instead; the patient panel is still hidden when no patient
                        // picture was found.
                        if (!thereIsPersonPicture) {
                            linearPatient.setVisibility(View.GONE);
                        }
                        tvMedicinePicture.setVisibility(View.GONE);
                        getIcon(ivMedicinePicture, medicine);
                    }

                    // Closed here after all reads; a ParseException from getMedicineById skips
                    // both this close and the view filling.
                    db.close();

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        ImageView btnClose = (ImageView) findViewById(R.id.btnClose);

        // Final copy of the medicine id for the listeners, which use it as the id of the
        // notification to cancel.
        final int finalid = id;

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Marks the stored event as not taken and stamps its last time before the
                // notification is cancelled.
                updateEventNotTaken();
                // This second timestamp goes only onto the in-memory event; updateEventNotTaken
                // has already saved its own.
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateandTime = sdf2.format(new Date());
                // event stays null when the reminder came without an "event" extra.
                if (event != null)
                    event.setLast(currentDateandTime);
                NotificationManager mNotificationManager =
                        (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(finalid);
                finish();
            }
        });

        ImageView btnTaken = (ImageView) findViewById(R.id.btnTaken);

        btnTaken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The event is saved as taken first; then the stock is lowered through a separate
                // helper.
                updateEvent();
                updateMedicine(medicine);
                NotificationManager mNotificationManager =
                        (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(finalid);
                finish();
            }
        });

        ImageView btnSnooze = (ImageView) findViewById(R.id.btnSnooze);

        btnSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NotificationManager mNotificationManager =
                        (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(finalid);

                // Without an alarm code there is nothing to reschedule, so the screen just closes.
                if (code != -1) {

                    Calendar calendar = Calendar.getInstance();
                    // For example, a snooze at 08:00 sets the alarm for 08:10 local time.
                    calendar.add(Calendar.MINUTE, 10);

                    Intent intent = new Intent(getApplicationContext(), TakeMedicineReceiver.class);
                    intent.putExtra("id", finalid);
                    intent.putExtra("time", time);
                    intent.putExtra("code", code);
                    intent.putExtra("event", eventId);

                    // Reusing the same request code with FLAG_UPDATE_CURRENT makes a matching
                    // pending broadcast take these extras instead of adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                    // From Marshmallow on, setExactAndAllowWhileIdle fires even in Doze. From
                    // KitKat on, plain set is inexact, so setExact is used there. Older versions
                    // use set, which is exact on them.
                    if (Util.isMarshmallowOrSuperior())
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else if (Util.isKitKatOrSuperior())
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.remind10Toast, Toast.LENGTH_LONG);
                    toast.show();
                }
                finish();
            }
        });
    }

    /**
     * Shows the decoded bitmap; a null bitmap from a failed decode clears the view.
     */
    private void setAlarmPicture(Bitmap bmp, ImageView ivPicture) {
        ivPicture.setImageBitmap(bmp);
    }

    /**
     * Lowers the stock by one and saves it through a helper of its own, for example 3 becomes 2.
     * At 0, or with no medicine, nothing is written, so the stock never goes below zero here.
     */
    private void updateMedicine(Medicine medicine) {

        if (medicine != null && medicine.getStock() > 0) {
            MedicineOpenHelper medicineOpenHelper = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
            medicineOpenHelper.getWritableDatabase();
            medicine.setStock(medicine.getStock() - 1);
            medicineOpenHelper.updateMedicine(medicine);
            medicineOpenHelper.close();
        }

    }

    /**
     * Maps the stored icon index 0 to 20 onto the built-in drawables: seven bottles, then seven
     * drugs, then seven injections. For example, 8 gives drug2. Any other value leaves the view as
     * the layout set it.
     */
    private void getIcon(ImageView ivMedicinePicture, Medicine medicine) {
        //Selected icon
        switch (medicine.getIcon()) {
            case 0:
                ivMedicinePicture.setImageResource(R.drawable.bottle1);
                break;
            case 1:
                ivMedicinePicture.setImageResource(R.drawable.bottle2);
                break;
            case 2:
                ivMedicinePicture.setImageResource(R.drawable.bottle3);
                break;
            case 3:
                ivMedicinePicture.setImageResource(R.drawable.bottle4);
                break;
            case 4:
                ivMedicinePicture.setImageResource(R.drawable.bottle5);
                break;
            case 5:
                ivMedicinePicture.setImageResource(R.drawable.bottle6);
                break;
            case 6:
                ivMedicinePicture.setImageResource(R.drawable.bottle7);
                break;
            case 7:
                ivMedicinePicture.setImageResource(R.drawable.drug1);
                break;
            case 8:
                ivMedicinePicture.setImageResource(R.drawable.drug2);
                break;
            case 9:
                ivMedicinePicture.setImageResource(R.drawable.drug3);
                break;
            case 10:
                ivMedicinePicture.setImageResource(R.drawable.drug4);
                break;
            case 11:
                ivMedicinePicture.setImageResource(R.drawable.drug5);
                break;
            case 12:
                ivMedicinePicture.setImageResource(R.drawable.drug6);
                break;
            case 13:
                ivMedicinePicture.setImageResource(R.drawable.drug7);
                break;
            case 14:
                ivMedicinePicture.setImageResource(R.drawable.injection1);
                break;
            case 15:
                ivMedicinePicture.setImageResource(R.drawable.injection2);
                break;
            case 16:
                ivMedicinePicture.setImageResource(R.drawable.injection3);
                break;
            case 17:
                ivMedicinePicture.setImageResource(R.drawable.injection4);
                break;
            case 18:
                ivMedicinePicture.setImageResource(R.drawable.injection5);
                break;
            case 19:
                ivMedicinePicture.setImageResource(R.drawable.injection6);
                break;
            case 20:
                ivMedicinePicture.setImageResource(R.drawable.injection7);
                break;
        }
    }

    /**
     * Loads the event by eventId, marks it taken with 1, stamps the current local time as
     * yyyy-MM-dd HH:mm:ss and saves it; nothing happens when eventId is -1. It relies on db from
     * onStart, which exists only when an id extra was given. A ParseException is printed and the
     * event is not saved.
     */
    private void updateEvent() {
        if (eventId != -1) {
            try {
                event = db.getEventById(eventId);
                event.setTaken(1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                event.setLast(currentDateandTime);
                db.updateEvent(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like updateEvent but records taken as 0; the close button uses it.
     */
    private void updateEventNotTaken() {
        if (eventId != -1) {
            try {
                event = db.getEventById(eventId);
                event.setTaken(0);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currentDateandTime = sdf.format(new Date());
                event.setLast(currentDateandTime);
                db.updateEvent(event);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

}

/*
 * Shows one appointment reminder, opened from a notification. onCreate reads the stored premium
 * flag to pick a layout with or without a banner ad. onStart reads the intent extras, loads the
 * appointment from the database and fills the name, description, date and zero-padded time views,
 * or shows a toast and finishes if the appointment no longer exists. The close icon cancels the
 * notification whose id came in the "code" extra, then finishes.
 */
package com.rallenex.medicinereminder;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;

public class NotificationAppointmentActivity extends AppCompatActivity {

    private MedicineOpenHelper db;
    private Event event;
    /**
     * Notification id from the launching intent; it is kept in a field because the close listener
     * runs long after onStart returns.
     */
    private int code;
    private SharedPreferences prefs;
    private AdView adView;
    /**
     * Set only by checkPremium; it must be read before setContentView because it decides which
     * layout is inflated.
     */
    boolean mIsPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the right layout is chosen; onStart looks up the same view
        // ids, so both layouts must contain them.
        checkPremium();
        if (!mIsPremium){
            //Init ads:
            setContentView(R.layout.notification_appointment);
            // Called after setContentView because findViewById needs the inflated layout to find
            // the ad view.
            showBannerAd();
        } else {
            setContentView(R.layout.notification_appointmentnoad);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void showBannerAd() {
        // Any failure while loading the ad is printed and the screen carries on without it.
        try {
            adView = (AdView) findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the user is premium
     */
    private void checkPremium(){
        // Defaults to false when the key was never stored, so such users get the ad layout.
        mIsPremium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPremium", false);
        Log.d("Phys Timer","User is premium?: "+mIsPremium);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // -1 marks a missing extra; the views then keep their layout defaults, but the close icon
        // is still wired below.
        final int id = getIntent().getIntExtra("id", -1);
        code = getIntent().getIntExtra("code", -1);
        String time = getIntent().getStringExtra("time");
        if (id != -1) {
            TextView tvName = (TextView) findViewById(R.id.tvName);
            TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
            TextView tvDate = (TextView) findViewById(R.id.tvDate);
            TextView tvTime = (TextView) findViewById(R.id.tvTime);
            // A new helper is opened on each onStart and closed in both the found and not-found
            // branches.
            this.db = new MedicineOpenHelper(this.getApplicationContext(), null, null, Util.getDatabaseVersion());
            this.db.getWritableDatabase();
            try {
                event = this.db.getAppointmentById(id);
                if (event != null) {
                    tvName.setText(event.getName());
                    tvDescription.setText(event.getDescription());
                    tvDate.setText(event.getDate());
                    // The stored time is split on ':' and each part is padded to two digits, so
                    // "9:5" is shown as "09:05".
                    String[] parts = event.getTime().split(":");
                    String hour = parts[0];
                    String minute = parts[1];
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    tvTime.setText(hour + ":" + minute);
                    this.db.close();
                } else {
                    // A null result means the appointment was removed after the notification was
                    // posted, so the screen explains this and closes itself.
                    Toast toast = Toast.makeText(this, this.getResources().getString(R.string.errordeleted), Toast.LENGTH_LONG);
                    toast.show();
                    this.db.close();
                    finish();
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The listener is attached whether or not an appointment was loaded.
        ImageView ivClose = (ImageView) findViewById(R.id.buttonClose1);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification id is the alarm's code, so this removes exactly the
                // notification that opened this screen.
                NotificationManager notificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(code);
                finish();
            }
        });
    }
}

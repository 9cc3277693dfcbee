/*
 * Form for creating or editing one appointment with a name, description, date picker and time
 * picker. When started with an "id" extra other than -1 it loads that appointment and fills the
 * form; otherwise it starts empty. Confirming requires a name, then inserts a new row or updates
 * the loaded one, sets RESULT_OK with an "update" extra, starts MainService and finishes. Cancel
 * and Back both ask for confirmation before closing without saving. The event field links loading
 * to saving: while it is null, confirming inserts.
 */
package com.rallenex.medicinereminder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;

/**
 * NewEventActivity class
 */
public class NewEventActivity extends AppCompatActivity
{
    /**
     * Created in onCreate and reused for loading and saving; getWritableDatabase is called again
     * before each use because the helper is closed after each.
     */
    private MedicineOpenHelper db;
    /**
     * Set only when an existing appointment loads; while it stays null the confirm button inserts
     * instead of updating.
     */
    private Event event;

    /**
     * Id from the "id" extra; used as the row id when updating.
     */
    private int id;

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_new_event);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final TimePicker tpHours = (TimePicker) this.findViewById(R.id.dpTime);
        // Only English keeps the picker's default clock format; every other language gets the
        // 24-hour view.
        if (!getResources().getConfiguration().locale.getLanguage().equals("en"))
        {
            tpHours.setIs24HourView(true);
        }
        // The listener does nothing; the time is read from the picker when saving.
        tpHours.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i2)
            {
            }
        });

        db = new MedicineOpenHelper(this, null, null, Util.getDatabaseVersion());
        // Fill activity if necessary
        Bundle inBun = getIntent().getExtras();
        // With no extras the activity is in add mode, as when opened from the add button.
        if (inBun != null)
        {

            // Modify
            id = inBun.getInt("id");
            // -1 means there is no appointment to load.
            if (id != -1)
            {
                db.getWritableDatabase();
                try
                {
                    event = db.getAppointmentById(id);
                    db.close();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // If the lookup failed or found nothing, the form stays empty and saving inserts a
                // new row.
                if (event != null)
                {
                    // Populate values
                    EditText etName = (EditText) this.findViewById(R.id.etName);
                    EditText etDescription = (EditText) this.findViewById(R.id.etDescription);
                    etName.setText(event.getName());
                    etDescription.setText(event.getDescription());

                    DatePicker datePicker = (DatePicker) NewEventActivity.this.findViewById(R.id.dpDate);
                    // Dates are stored as year, month and day joined by hyphens; the picker's
                    // month is zero-based, so a stored month 03 is set as 2.
                    String[] expDate = event.getDate().split("-");
                    datePicker.updateDate(Integer.parseInt(expDate[0]), Integer.parseInt(expDate[1]) - 1, Integer.parseInt(expDate[2]));

                    if (event.getTime() != null)
                    {
                        // Time is hour and minute split by a colon, so 14:5 sets hour 14 and
                        // minute 5; a null time leaves the picker at its default.
                        String[] dateAppointment = event.getTime().split(":");
                        int hour = Integer.parseInt(dateAppointment[0]);
                        int min = Integer.parseInt(dateAppointment[1]);
                        tpHours.setCurrentHour(hour);
                        tpHours.setCurrentMinute(min);
                    }
                }

            }
        }

        // Cancel button
        ImageView btnCancel = (ImageView) this.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close the activity and destroy all created values
                AlertDialog.Builder builder = new AlertDialog.Builder(NewEventActivity.this);
                // Asks before leaving; yes finishes without saving, no only closes the dialog.
                builder.setTitle(R.string.confirm);
                builder.setMessage(R.string.confirm_quit).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Close the activity, destroy all
                        finish();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
                builder.show();
            }
        });

        // Accept button
        ImageView btnConfirm = (ImageView) this.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText etName = (EditText) NewEventActivity.this.findViewById(R.id.etName);
                EditText etDescription = (EditText) NewEventActivity.this.findViewById(R.id.etDescription);
                // Test values and save appointment
                if (etName.getText().toString().equals(""))
                {
                    // Inform user
                    Toast.makeText(getApplicationContext(), R.string.nameMandatory, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Reopens the database that the load step closed.
                    db.getWritableDatabase();
                    if (event == null)
                    {
                        DatePicker date = (DatePicker) NewEventActivity.this.findViewById(R.id.dpDate);
                        String day = String.valueOf(date.getDayOfMonth());
                        String month = String.valueOf(date.getMonth() + 1);

                        // Month and day are padded to two digits to match the format parsed on
                        // load: picker month 2 becomes 03 and day 7 becomes 07.
                        if (month.length() == 1) month = "0" + month;
                        if (day.length() == 1) day = "0" + day;

                        String strDate = String.valueOf(date.getYear()) + "-" + month + "-" + day;
                        Event event = new Event();

                        event.setName(etName.getText().toString());
                        event.setDescription(etDescription.getText().toString());
                        event.setDate(strDate);
                        // Hour and minute are not padded, so 9:05 is stored as 9:5; loading parses
                        // either form with Integer.parseInt.
                        event.setTime(String.valueOf(tpHours.getCurrentHour()) + ":" + String.valueOf(tpHours.getCurrentMinute()));

                        db.addAppointment(event);
                        db.close();
                    }
                    else
                    {
                        DatePicker date = (DatePicker) NewEventActivity.this.findViewById(R.id.dpDate);
                        String day = String.valueOf(date.getDayOfMonth());
                        String month = String.valueOf(date.getMonth() + 1);

                        if (month.length() == 1) month = "0" + month;
                        if (day.length() == 1) day = "0" + day;

                        String strDate = String.valueOf(date.getYear()) + "-" + month + "-" + day;
                        // A new Event carrying the id from the extra is written rather than the
                        // loaded object, so every field comes from the form.
                        Event event = new Event();

                        event.setId(id);
                        event.setName(etName.getText().toString());
                        event.setDescription(etDescription.getText().toString());
                        event.setDate(strDate);
                        event.setTime(String.valueOf(tpHours.getCurrentHour()) + ":" + String.valueOf(tpHours.getCurrentMinute()));

                        db.updateAppointment(event);
                        db.close();
                    }
                    // The caller receives RESULT_OK with an "update" extra before the activity
                    // finishes.
                    Intent intent = new Intent();
                    intent.putExtra("update", "update");
                    setResult(RESULT_OK, intent);

                    // Launch updater again to reschedule alarms
                    callUpdater();

                    // Finish activity
                    finish();
                }
            }
        });
    }

    private void callUpdater()
    {
        // Starts MainService to rebuild the alarms; called on the UI thread, so the posted
        // Runnable shows the toast at once.
        Intent intent = new Intent(this, MainService.class);
        this.startService(intent);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.alarmsreset), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * onPostCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * onConfigurationChanged
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * onResume
     */
    @Override
    public void onResume()
    {
        // The title is set on every resume, before the superclass call.
        this.setTitle(getApplicationContext().getResources().getString(R.string.appointments));
        super.onResume();
    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed()
    {
        // Back does not leave directly; it shows the same confirmation as the cancel button, and
        // only yes finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.confirm_quit).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Close the activity, destroy all
                finish();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }
}

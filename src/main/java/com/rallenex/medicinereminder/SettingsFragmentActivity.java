/*
 * Backs the settings screen, which sets the reminder sound, chooses between notification and alarm
 * mode, and backs up or restores the medicine database as text files. Screen choices go straight
 * into the default SharedPreferences under the keys "ShowAlertDialog", "AlarmIndefinitely" and
 * "NotSound". Backup and restore each run as an AsyncTask that opens a MedicineOpenHelper and
 * reads or writes four files in a "medicinetime" folder on external storage. When the storage
 * permission is missing, a task asks for it and ends quietly, and onRequestPermissionsResult
 * starts a fresh task once the permission is granted. Both tasks share one static progress dialog,
 * shown in onPreExecute and dismissed in onPostExecute.
 */
package com.rallenex.medicinereminder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * Activity that wires the settings widgets to preferences and starts the backup and restore tasks,
 * which are inner classes so they can use this activity as their Context and show its dialogs and
 * toasts.
 */
public class SettingsFragmentActivity extends AppCompatActivity
{

    /**
     * Default SharedPreferences for the app, set in onCreate before any listener can run; every
     * listener here writes through it with commit(), so each change is saved at once.
     */
    private SharedPreferences prefs;
    /**
     * Request code that routes a permission answer back to a new BackupTask in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Request code that routes a permission answer back to a new RestoreTask; it must differ from
     * the backup code so the switch can tell the two flows apart.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_RESTORE = 234;
    /**
     * Static progress dialog shared by both tasks; onPreExecute replaces it and onPostExecute
     * dismisses whichever dialog was stored last.
     */
    private static ProgressDialog progress;
    /**
     * Channel id passed to the system channel settings screen, so that screen opens on this app's
     * reminder channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "medicineTime";
    /**
     * The activity itself, kept so the anonymous listeners can build dialogs and read the package
     * name without qualifying this.
     */
    private Context context;

    /**
     * Looks up the widgets, attaches a listener to each, and then restores the saved mode and
     * checkbox state. The listeners are attached before the radio buttons are checked, so the
     * initial check runs them and stores the preference and the checkbox state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_activity);
        
        // Loaded before the listeners are attached, because every listener below reads or writes
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(SettingsFragmentActivity.this);

        context = this;

        final RadioButton rdbNotification = (RadioButton)findViewById(R.id.rdbNotification);
        final RadioButton rdbAlarm = (RadioButton)findViewById(R.id.rdbAlarm);
        final ImageView btnBackup = (ImageView)findViewById(R.id.btnBackup);
        final ImageView btnRestore = (ImageView)findViewById(R.id.btnRestore);
        final ImageView btnNotSound = (ImageView)findViewById(R.id.btnNotSound);
        final CheckBox chkAlarm = (CheckBox)findViewById(R.id.chkAlarm);

        // Sound button: it either opens the system channel settings or starts the ringtone picker,
        // depending on the Android version and the saved mode.
        btnNotSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 8.0 a channel's sound is set in the channel's system settings, so
                // in notification mode ("ShowAlertDialog" false) the user is asked to go there.
                // The default here is true, so an unset key counts as alarm mode and falls through
                // to the ringtone picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !prefs.getBoolean("ShowAlertDialog", true))
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(R.string.warning);
                    alert.setMessage(R.string.notification_channel);
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Deep link into this app's channel settings; the package name and the
                            // channel id together pick the channel page.
                            Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID, NOTIFICATION_CHANNEL_ID);
                            startActivity(i);
                        }
                    });
                    // A null listener on "No" just closes the dialog and changes nothing.
                    alert.setNegativeButton(R.string.no, null);
                    AlertDialog dialog = alert.create();
                    dialog.show();
                }
                else
                {
                    // Ringtone picker for alarm mode and for versions before Android 8.0; the
                    // answer arrives in onActivityResult.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                    intent
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getApplicationContext().getResources().getString(R.string.pref_notsound_title));

                    // The current "NotSound" value is passed so the picker marks it. With an empty
                    // default, Uri.parse yields an empty Uri, and the picker then shows no sound
                    // selected.
                    intent
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(prefs.getString("NotSound", "")));
                    // Request code 0; onActivityResult checks only the result code, so this is the
                    // only result it expects.
                    startActivityForResult(intent, 0);
                }
            }
        });

        // Notification mode: it stores "ShowAlertDialog" as false and turns off the "alarm
        // indefinitely" checkbox, which applies only to alarm mode.
        rdbNotification.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The else branch stores true, matching what the alarm listener stores when it is
                // checked, so either listener firing on a switch leaves the same state.
                if(isChecked)
                {
                    prefs.edit().putBoolean("ShowAlertDialog", false).commit();
                    chkAlarm.setEnabled(false);
                }
                else
                {
                    chkAlarm.setEnabled(true);
                    prefs.edit().putBoolean("ShowAlertDialog", true).commit();
                }
            }
        });

        // Alarm mode mirrors the notification listener: "ShowAlertDialog" true with the checkbox
        // enabled, false with it disabled. This keeps the preference in line whichever button's
        // change arrives last.
        rdbAlarm.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked)
                {
                    chkAlarm.setEnabled(true);
                    prefs.edit().putBoolean("ShowAlertDialog", true).commit();
                }
                else
                {
                    chkAlarm.setEnabled(false);
                    prefs.edit().putBoolean("ShowAlertDialog", false).commit();
                }
            }
        });

        // The default is false here, unlike the sound button's default of true, so on first launch
        // the notification button is checked. If that changes the button's state, its listener
        // stores false and disables the checkbox.
        if(prefs.getBoolean("ShowAlertDialog", false))
            rdbAlarm.setChecked(true);
        else
            rdbNotification.setChecked(true);

        // Restores the checkbox before the click listener is attached; setChecked does not fire a
        // click listener anyway, so nothing is written back here.
        chkAlarm.setChecked(prefs.getBoolean("AlarmIndefinitely", false));

        // A click listener rather than a checked-change listener, so only taps by the user store
        // "AlarmIndefinitely".
        chkAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("AlarmIndefinitely", chkAlarm.isChecked()).commit();
            }
        });

        // Backup needs a confirmation first; only "Yes" starts a BackupTask, and "No" has an empty
        // handler that just closes the dialog.
        btnBackup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragmentActivity.this);
                builder.setTitle(R.string.backup_title);
                builder.setMessage(R.string.confirm_backup)
                       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // A new task object for each run, because an AsyncTask instance can
                               // be executed only once.
                               BackupTask backup = new BackupTask();
                               backup.execute();
                           }
                       })
                       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {

                           }
                       });
                builder.show();
            }
        });

        // Restore follows the same pattern as backup: confirm, then start a new RestoreTask.
        btnRestore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragmentActivity.this);
                builder.setTitle(R.string.restore_title);
                builder.setMessage(R.string.confirm_restore)
                       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               RestoreTask restore = new RestoreTask();
                               restore.execute();
                           }
                       })
                       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {

                           }
                       });
                builder.show();
            }
        });
    }

    /**
     * Receives the ringtone picker result and stores the chosen sound under "NotSound".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker gives a result other than RESULT_OK and leaves "NotSound" as it was.
        if(resultCode == RESULT_OK){
            // The picker returns a null Uri when the user picks its silent entry, which is why the
            // null case is handled separately.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                prefs.edit().putString("NotSound", uri.toString()).commit();
                Toast toast = Toast.makeText(this, getResources().getString(R.string.sound_set), Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                // The literal "nothing" is stored for a silent choice, so it differs from the
                // empty string that means no choice has been made yet.
                prefs.edit().putString("NotSound", "nothing").commit();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restarts the task that asked for a storage permission once the user answers. The request
     * code picks backup or restore.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Each permission in the answer is checked in turn. Each task asks for one
                // permission, so a grant normally starts exactly one new task; a denial is only
                // logged, and the first task has already ended without a message.
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        //Permission has been granted. Call backup operation.
                        BackupTask backup = new BackupTask();
                        backup.execute();

                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
                break;
            // Same handling for the restore request, which asks for READ_EXTERNAL_STORAGE.
            case REQUEST_CODE_ASK_PERMISSIONS_RESTORE:
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        //Permission has been granted. Call restore operation.
                        RestoreTask restore = new RestoreTask();
                        restore.execute();
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
                break;
            // Request codes this activity did not send go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the four backup files and adds their records to the database through
     * MedicineOpenHelper. Each file is one line of records separated by ';', and each record holds
     * fields separated by '|'.
     */
    public class RestoreTask extends AsyncTask<Void,Void,Void> {

        /**
         * Set when reading a file throws IOException; onPostExecute then shows the restore error
         * toast.
         */
        private boolean error = false;
        /**
         * Set when the "medicinetime" folder is missing. onPostExecute checks it before error, so
         * a missing folder shows "backup not found" rather than a restore error.
         */
        private boolean backupNotFound;
        /**
         * Set when the read permission was missing and has just been requested; onPostExecute then
         * returns without a toast.
         */
        private boolean permission = false;
        /**
         * Runs off the UI thread. It checks the read permission first, and only then opens the
         * helper and restores medicines, people, events and appointments, each in its own try
         * block so a failure in one file does not stop the others.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            // The permission is checked again on each run, so a task started from
            // onRequestPermissionsResult sees the grant and goes on to restore.
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                // The same helper instance is used for all four files and closed once at the end.
                MedicineOpenHelper openHelper = new MedicineOpenHelper(SettingsFragmentActivity.this, null, null, Util.getDatabaseVersion());
                openHelper.getWritableDatabase();

                try
                {
                    // Each section checks the folder again on its own. If the folder is missing,
                    // all four sections set backupNotFound and read nothing.
                    File medicineFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!medicineFile.exists())
                    {
                        backupNotFound = true;
                    }
                    else
                    {
                        medicineFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/medicine.txt");

                        // A missing single file only shows a toast for that file; backupNotFound
                        // stays false, so onPostExecute can still report success for the other
                        // files.
                        if (!medicineFile.exists())
                        {
                            // Toasts must be shown on the UI thread, and this code runs on the
                            // background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingsFragmentActivity.this, R.string.backup_not_found, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else
                        {
                            FileInputStream fis = new FileInputStream(medicineFile);

                            InputStreamReader isr = new InputStreamReader(fis);

                            BufferedReader bf = new BufferedReader(isr);

                            // Backup writes every record on one line with no line break, so a
                            // single readLine returns the whole file. An empty file gives null and
                            // adds nothing.
                            String line = bf.readLine();

                            if (line != null)
                            {
                                // Example: "Aspirin|Dosage:1|Days:5|;Vit C|Days:0|;" splits into
                                // "Aspirin|Dosage:1|Days:5|" and "Vit C|Days:0|". String.split
                                // drops the trailing empty piece after the last ';'.
                                String[] items = line.split(";");

                                for (int i = 0; i < items.length; i++)
                                {
                                    // The bar is escaped because split takes a regex.
                                    // "Aspirin|Dosage:1|Days:5|" gives ["Aspirin", "Dosage:1",
                                    // "Days:5"], with the trailing empty piece dropped.
                                    String[] fields = items[i].split("\\|");
                                    Medicine medicine = new Medicine();

                                    // The name is always the first field and has no key prefix,
                                    // matching the order backup writes.
                                    medicine.setName(fields[0]);

                                    // The fields after the name are matched by key prefix, so
                                    // their order does not matter, and a key that is absent leaves
                                    // that property unset on the new Medicine.
                                    for (int j = 1; j < fields.length; j++)
                                    {
                                        if (fields[j].startsWith("Description:"))
                                            medicine.setDescription(fields[j].replaceAll("Description:", ""));

                                        if (fields[j].startsWith("Dosage:"))
                                            medicine.setDosage(fields[j].replaceAll("Dosage:", ""));

                                        if (fields[j].startsWith("StartDate:"))
                                            medicine.setStartDate(fields[j].replaceAll("StartDate:", ""));

                                        if (fields[j].startsWith("Recurrency:"))
                                            medicine.setRecurrency(Integer.parseInt(fields[j].replaceAll("Recurrency:", "")));

                                        if (fields[j].startsWith("Days:"))
                                            medicine.setDays(Integer.parseInt(fields[j].replaceAll("Days:", "")));

                                        if (fields[j].startsWith("Interval:"))
                                            medicine.setInterval(fields[j].replaceAll("Interval:", ""));

                                        if (fields[j].startsWith("Indexes:"))
                                            medicine.setIndexes(fields[j].replaceAll("Indexes:", ""));

                                        if (fields[j].startsWith("Person:"))
                                            medicine.setPerson(fields[j].replaceAll("Person:", ""));

                                        if (fields[j].startsWith("StartHour:"))
                                            medicine.setStartHour(fields[j].replaceAll("StartHour:", ""));

                                        // The key "SomeOtherField:" is read into the days
                                        // interval, the same pairing backup uses when it writes
                                        // getDaysInterval.
                                        if (fields[j].startsWith("SomeOtherField:"))
                                            medicine.setDaysInterval(Integer.parseInt(fields[j].replaceAll("SomeOtherField:", "")));

                                        if (fields[j].startsWith("LastDate:"))
                                            medicine.setLastDate(fields[j].replaceAll("LastDate:", ""));

                                        if (fields[j].startsWith("Position:"))
                                            medicine.setStartHourPosition(Integer.parseInt(fields[j].replaceAll("Position:", "")));

                                        if (fields[j].startsWith("Icon:"))
                                            medicine.setIcon(Integer.parseInt(fields[j].replaceAll("Icon:", "")));

                                        if (fields[j].startsWith("Stock:"))
                                            medicine.setStock(Integer.parseInt(fields[j].replaceAll("Stock:", "")));

                                        if (fields[j].startsWith("Weekdays:"))
                                            medicine.setWeekdays(fields[j].replaceAll("Weekdays:", ""));

                                        if (fields[j].startsWith("Frequency:"))
                                            medicine.setFrequency(Integer.parseInt(fields[j].replaceAll("Frequency:", "")));

                                        if (fields[j].startsWith("Paused:"))
                                            medicine.setPaused(Integer.parseInt(fields[j].replaceAll("Paused:", "")));

                                        // "Pessoa:" holds the person id, matching the key backup
                                        // writes from getPersonId.
                                        if (fields[j].startsWith("Pessoa:"))
                                            medicine.setPersonId(Integer.parseInt(fields[j].replaceAll("Pessoa:", "")));
                                    }
                                    // Each parsed medicine is added as it is read, so records
                                    // before a failing one are already stored.
                                    openHelper.addMedicine(medicine);
                                }
                            }
                            // Closing the FileInputStream first also ends the reader chain built
                            // on it.
                            fis.close();
                            isr.close();
                            bf.close();
                        }
                    }
                } catch (IOException e1)
                {
                    error = true;
                    e1.printStackTrace();
                }
                // People come from people.txt; each record has a name and a "MedicineId:" field,
                // read the same way as medicines.
                try
                {
                    File personFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!personFile.exists())
                    {
                        backupNotFound = true;
                    }
                    else
                    {
                        personFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/people.txt");

                        if(!personFile.exists())
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingsFragmentActivity.this, R.string.backup_not_found, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else
                        {
                            FileInputStream fis = new FileInputStream(personFile);

                            InputStreamReader isr = new InputStreamReader(fis);

                            BufferedReader bf = new BufferedReader(isr);

                            String line = bf.readLine();

                            if (line != null)
                            {
                                String[] items = line.split(";");

                                for (int i = 0; i < items.length; i++)
                                {
                                    String[] fields = items[i].split("\\|");
                                    Person person = new Person();

                                    person.setName(fields[0]);

                                    for (int j = 1; j < fields.length; j++)
                                    {
                                        if (fields[j].startsWith("MedicineId:"))
                                            person.setMedicineId(Integer.parseInt(fields[j].replaceAll("MedicineId:", "")));
                                    }
                                    // Added one person at a time, using the same helper as the
                                    // other sections.
                                    openHelper.addPerson(person);
                                }
                            }
                            fis.close();
                            isr.close();
                            bf.close();
                        }
                    }
                } catch (IOException e1)
                {
                    error = true;
                    e1.printStackTrace();
                }
                // events.txt holds Event records, which backup takes from getAppointmentByName,
                // and they are added back with addAppointment.
                try
                {
                    File eventFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!eventFile.exists())
                    {
                        backupNotFound = true;
                    }
                    else
                    {
                        eventFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/events.txt");

                        if (!eventFile.exists())
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingsFragmentActivity.this, R.string.backup_not_found, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else
                        {
                            FileInputStream fis = new FileInputStream(eventFile);

                            InputStreamReader isr = new InputStreamReader(fis);

                            BufferedReader bf = new BufferedReader(isr);

                            String line = bf.readLine();

                            if (line != null)
                            {
                                String[] items = line.split(";");

                                for (int i = 0; i < items.length; i++)
                                {
                                    // Each Event record has a name followed by Description, Date
                                    // and Time fields, all stored as strings.
                                    String[] fields = items[i].split("\\|");

                                    Event event = new Event();

                                    event.setName(fields[0]);

                                    for (int j = 1; j < fields.length; j++)
                                    {

                                        if (fields[j].startsWith("Description:"))
                                            event.setDescription(fields[j].replaceAll("Description:", ""));

                                        if (fields[j].startsWith("Date:"))
                                            event.setDate(fields[j].replaceAll("Date:", ""));

                                        if (fields[j].startsWith("Time:"))
                                            event.setTime(fields[j].replaceAll("Time:", ""));

                                    }
                                    // The Event goes back through addAppointment, the counterpart
                                    // of the query backup used to write this file.
                                    openHelper.addAppointment(event);
                                }

                            }

                            fis.close();
                            isr.close();
                            bf.close();
                        }
                    }
                } catch (IOException e1)
                {
                    error = true;
                    e1.printStackTrace();
                }

                // appointments.txt holds MedicineEvent records, which backup takes from
                // getEventsByDate, and they are added back with addEvent.
                try
                {
                    File appointmentFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!appointmentFile.exists())
                    {
                        backupNotFound = true;
                    }
                    else
                    {
                        appointmentFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/appointments.txt");

                        if (!appointmentFile.exists())
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingsFragmentActivity.this, R.string.backup_not_found, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        else
                        {
                            FileInputStream fis = new FileInputStream(appointmentFile);

                            InputStreamReader isr = new InputStreamReader(fis);

                            BufferedReader bf = new BufferedReader(isr);

                            String line = bf.readLine();

                            if (line != null)
                            {
                                String[] items = line.split(";");

                                for (int i = 0; i < items.length; i++)
                                {
                                    String[] fields = items[i].split("\\|");
                                    // A MedicineEvent carries a name plus dosage, dates,
                                    // recurrence, the taken flag and a medicine id.
                                    MedicineEvent event = new MedicineEvent();

                                    event.setName(fields[0]);

                                    for (int j = 1; j < fields.length; j++)
                                    {
                                        if (fields[j].startsWith("Description:"))
                                            event.setDescription(fields[j].replaceAll("Description:", ""));

                                        if (fields[j].startsWith("Dosage:"))
                                            event.setDosage(fields[j].replaceAll("Dosage:", ""));

                                        if (fields[j].startsWith("StartDate:"))
                                            event.setStartDate(fields[j].replaceAll("StartDate:", ""));

                                        if (fields[j].startsWith("Recurrency:"))
                                            event.setRecurrency(Integer.parseInt(fields[j].replaceAll("Recurrency:", "")));

                                        if(fields[j].startsWith("Days:"))
                                            event.setDays(Integer.parseInt(fields[j].replaceAll("Days:", "")));

                                        if (fields[j].startsWith("Last:"))
                                            event.setLast(fields[j].replaceAll("Last:", ""));

                                        if (fields[j].startsWith("Taken:"))
                                            event.setTaken(Integer.parseInt(fields[j].replaceAll("Taken:", "")));

                                        if (fields[j].startsWith("MedicineId:"))
                                            event.setMedicineId(Integer.parseInt(fields[j].replaceAll("MedicineId:", "")));
                                    }
                                    // Added one record at a time, like the other sections.
                                    openHelper.addEvent(event);
                                }
                            }
                            fis.close();
                            isr.close();
                            bf.close();
                        }
                    }
                }
                catch (IOException e)
                {
                    error = true;
                    e.printStackTrace();
                }

                // Closed only on the permission-granted path, because only that path opens the
                // helper.
                openHelper.close();
            }
            else
            {
                // The permission is requested from the background thread; the answer arrives later
                // in onRequestPermissionsResult, which starts a new RestoreTask.
                permission = true;
                ActivityCompat.requestPermissions( SettingsFragmentActivity.this,
                        new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        REQUEST_CODE_ASK_PERMISSIONS_RESTORE);
            }

            return null;
        }

        /**
         * Shows a modal, indeterminate progress dialog before the background work starts and
         * stores it in the shared static field.
         */
        @Override
        protected void onPreExecute() {
            SettingsFragmentActivity.progress = ProgressDialog.show(SettingsFragmentActivity.this, getResources().getString(R.string.loading),
                    getResources().getString(R.string.loading1), true);
            SettingsFragmentActivity.progress.show();
        }


        protected void onProgressUpdate(Integer... values) {
        }


        /**
         * Runs on the UI thread after doInBackground. It dismisses the dialog, then reports one
         * outcome in priority order: permission request, missing folder, read error, success.
         */
        @Override
        protected void onPostExecute(Void result) {
            SettingsFragmentActivity.progress.dismiss();
            // Nothing was read yet: the restore runs again once the permission is granted.
            if(permission)
                return;
            if(backupNotFound)
            {
                Toast.makeText(SettingsFragmentActivity.this, R.string.backup_not_found, Toast.LENGTH_SHORT).show();
            }
            else if (error)
                Toast.makeText(SettingsFragmentActivity.this, R.string.error_restore, Toast.LENGTH_SHORT).show();
            else
            {
                // Only a full success starts MainService, so the service runs with the restored
                // data.
                Toast.makeText(SettingsFragmentActivity.this, R.string.success_restore, Toast.LENGTH_SHORT).show();
                Intent i = new Intent(SettingsFragmentActivity.this, MainService.class);
                startService(i);
            }
        }
    }

    /**
     * Writes the database to four text files in the "medicinetime" folder, in the layout
     * RestoreTask reads back. Each FileWriter opens its file without append mode, so each backup
     * replaces the previous contents.
     */
    public class BackupTask extends AsyncTask<Void,Void,Void> {

        /**
         * Set when any section fails. It is reset only after the medicine section succeeds, which
         * runs first, so a later failure still leaves it true.
         */
        private boolean error = false;
        /**
         * Set when the write permission was missing and has just been requested, so onPostExecute
         * shows no result.
         */
        private boolean permission = false;

        /**
         * Checks the write permission, then writes medicines, people, events and appointments in
         * that order. Each is in its own try block, so one failure does not skip the rest.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            // The permission is checked on every run, so a task started after the grant goes on to
            // write.
            int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // One helper serves all four queries and is closed once at the end.
                MedicineOpenHelper openHelper = new MedicineOpenHelper(SettingsFragmentActivity.this, null, null, Util.getDatabaseVersion());
                openHelper.getWritableDatabase();

                // Each record is written as "Name|Key:value|...|" followed by ';' on a single line
                try {
                    // Medicines are read first; a call in this block can throw ParseException,
                    // which is caught below and counted as an error.
                    List<Medicine> medicineList = openHelper.getMedicineByName();
                    // The folder is created if missing. Each section checks it again, so any one
                    // section can run on its own.
                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File medicineFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/medicine.txt");

                    if (!medicineFile.exists()) {
                        medicineFile.createNewFile();
                    }

                    // The file is truncated when opened, so a run with an empty medicine list
                    // leaves an empty file, and restore then reads null and adds nothing.
                    FileWriter fileWriter = new FileWriter(medicineFile);
                    for (Medicine med : medicineList) {
                        // The name is written first with no key, because restore takes field 0 as
                        // the name.
                        fileWriter.append(med.getName() + "|");

                        // Text fields are written only when they are non-null and non-empty. On
                        // restore an absent key leaves that property at the Medicine default.
                        if (med.getDescription() != null && !med.getDescription().equals(""))
                            fileWriter.append("Description:" + med.getDescription() + "|");

                        if (med.getDosage() != null && !med.getDosage().equals(""))
                            fileWriter.append("Dosage:" + med.getDosage() + "|");

                        if (med.getStartDate() != null && !med.getStartDate().equals(""))
                            fileWriter.append("StartDate:" + med.getStartDate() + "|");

                        // Numeric fields are always written, so restore can parse each of them
                        // back with Integer.parseInt.
                        fileWriter.append("Recurrency:" + med.getRecurrency() + "|");

                        fileWriter.append("Days:" + med.getDays() + "|");

                        if (med.getInterval() != null && !med.getInterval().equals(""))
                            fileWriter.append("Interval:" + med.getInterval() + "|");

                        if (med.getIndexes() != null && !med.getIndexes().equals(""))
                            fileWriter.append("Indexes:" + med.getIndexes() + "|");

                        if (med.getPerson() != null && !med.getPerson().equals(""))
                            fileWriter.append("Person:" + med.getPerson() + "|");

                        if (med.getStartHour() != null && !med.getStartHour().equals(""))
                            fileWriter.append("StartHour:" + med.getStartHour() + "|");

                        if (med.getLastDate() != null && !med.getLastDate().equals(""))
                            fileWriter.append("LastDate:" + med.getLastDate() + "|");

                        fileWriter.append("Position:" + med.getStartHourPosition() + "|");

                        // Written under the key "SomeOtherField:", which restore maps back to
                        // setDaysInterval.
                        fileWriter.append("SomeOtherField:" + med.getDaysInterval() + "|");

                        fileWriter.append("Icon:" + med.getIcon() + "|");

                        fileWriter.append("Stock:" + med.getStock() + "|");

                        fileWriter.append("Weekdays:" + med.getWeekdays() + "|");

                        fileWriter.append("Frequency:" + med.getFrequency() + "|");

                        fileWriter.append("Paused:" + med.getPaused() + "|");

                        fileWriter.append("Pessoa:" + med.getPersonId() + "|");

                        // The ';' ends the record. Example output for one medicine:
                        // "Aspirin|Dosage:1|Recurrency:0|...|Pessoa:2|;".
                        fileWriter.append(";");
                        // Flushing after each record pushes it to the file before the next one is
                        // built.
                        fileWriter.flush();
                    }

                    fileWriter.close();
                    // Reached only when every medicine was written, and it clears the flag before
                    // the other sections run.
                    error = false;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    error = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    error = true;
                }
                // People are written as "Name|MedicineId:n|;", the only fields restore reads for
                // them.
                try
                {
                    List<Person> person = openHelper.getPeopleByName();
                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File personFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/people.txt");

                    if(!personFile.exists())
                        personFile.createNewFile();

                    // The file is opened without append mode, so old people records are replaced.
                    FileWriter fileWriter = new FileWriter(personFile);
                    for(Person p : person)
                    {
                        fileWriter.append(p.getName() + "|");

                        fileWriter.append("MedicineId:" + p.getMedicineId() + "|");

                        fileWriter.append(";");
                        fileWriter.flush();
                    }

                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    error = true;
                }

                // Event records from getAppointmentByName go to events.txt, the file restore reads
                // back into Event objects.
                try {
                    List<Event> events = openHelper.getAppointmentByName();
                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File appointmentFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/events.txt");
                    if (!appointmentFile.exists())
                        appointmentFile.createNewFile();

                    // Description, Date and Time are written for every event, with no empty check,
                    // unlike the optional medicine fields.
                    FileWriter fileWriter = new FileWriter(appointmentFile);
                    for (Event event : events) {
                        fileWriter.append(event.getName() + "|");

                        fileWriter.append("Description:" + event.getDescription() + "|");

                        fileWriter.append("Date:" + event.getDate() + "|");

                        fileWriter.append("Time:" + event.getTime() + "|");

                        fileWriter.append(";");
                        fileWriter.flush();
                    }

                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    error = true;
                }
                // MedicineEvent records from getEventsByDate go to appointments.txt, the file
                // restore reads into MedicineEvent objects through addEvent.
                try
                {
                    List<MedicineEvent> events = openHelper.getEventsByDate();
                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File eventFile = new File(Environment.getExternalStorageDirectory().getPath() + "/medicinetime/appointments.txt");
                    if (!eventFile.exists())
                        eventFile.createNewFile();

                    // Every field is written for each record, in the same key names the restore
                    // parser matches.
                    FileWriter fileWriter = new FileWriter(eventFile);
                    for (MedicineEvent event : events) {
                        fileWriter.append(event.getName() + "|");

                        fileWriter.append("Description:" + event.getDescription() + "|");

                        fileWriter.append("Dosage:" + event.getDosage() + "|");

                        fileWriter.append("StartDate:" + event.getStartDate() + "|");

                        fileWriter.append("Recurrency:" + event.getRecurrency() + "|");

                        fileWriter.append("Days:" + event.getDays() + "|");

                        fileWriter.append("Last:" + event.getLast() + "|");

                        fileWriter.append("Taken:" + event.getTaken() + "|");

                        fileWriter.append("MedicineId:" + event.getMedicineId() + "|");

                        fileWriter.append(";");
                        fileWriter.flush();
                    }

                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                    error = true;
                }

                // Closed only on the permission-granted path, because only that path opened the
                // helper.
                openHelper.close();
            }
            else
            {
                // Asks for write access and ends this run; onRequestPermissionsResult starts a new
                // BackupTask once the user grants it.
                permission = true;
                ActivityCompat.requestPermissions( SettingsFragmentActivity.this,
                        new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                        REQUEST_CODE_ASK_PERMISSIONS);
            }

            return null;
        }

        /**
         * Dismisses the shared dialog, then shows an error or success toast. It shows nothing when
         * this run only asked for the permission.
         */
        @Override
        protected void onPostExecute(Void result) {
            SettingsFragmentActivity.progress.dismiss();
            // The run that asked for the permission wrote nothing, so neither message would be
            // true.
            if(permission)
                return;
            if(error)
                Toast.makeText(SettingsFragmentActivity.this, R.string.error_backup, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(SettingsFragmentActivity.this, R.string.success_backup, Toast.LENGTH_SHORT).show();
        }

        /**
         * Same progress dialog setup as RestoreTask; it replaces the shared static dialog that
         * onPostExecute dismisses.
         */
        @Override
        protected void onPreExecute() {
            SettingsFragmentActivity.progress = ProgressDialog.show(SettingsFragmentActivity.this, getResources().getString(R.string.loading),
                    getResources().getString(R.string.loading1), true);
            SettingsFragmentActivity.progress.show();
        }
    }
}

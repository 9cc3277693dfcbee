/*
 * Robolectric tests that drive the settings screen as a user would and then check the stored
 * preferences, toasts, started intents and database rows. Each test reaches the screen through
 * openSettings, clicks a button and confirms its dialog. Backup and restore work waits on a paused
 * executor, so runConfirmedTask must drain that executor and then idle the main looper before
 * anything is asserted. dump turns the rows of four tables into one string, so a restored database
 * can be compared with the state saved before the backup.
 */
package com.rallenex.medicinereminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds the background work of every AsyncTask until runAll is called, so the tests decide
     * when that work runs instead of racing with it.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // This runs before any activity opens, so every task the screen starts goes to the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Both storage permissions are granted before each test because the backup files live
        // under external storage.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void reminderStyleAndSoundAreStored() {
        SettingsFragmentActivity settings = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        CheckBox chkAlarm = (CheckBox) settings.findViewById(R.id.chkAlarm);
        // With fresh preferences, notification style is the selected choice and the alarm checkbox
        // stays disabled.
        assertTrue(((RadioButton) settings.findViewById(R.id.rdbNotification)).isChecked());
        assertFalse(chkAlarm.isEnabled());

        // Notification mode on O and later: the sound is the notification channel's
        settings.findViewById(R.id.btnNotSound).performClick();
        // Confirming the dialog opened by the sound button should open the system settings of the
        // "medicineTime" notification channel.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("medicineTime", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // Choosing alarm style stores ShowAlertDialog as true and enables the checkbox, whose
        // click then stores AlarmIndefinitely.
        settings.findViewById(R.id.rdbAlarm).performClick();
        assertTrue(prefs.getBoolean("ShowAlertDialog", false));
        assertTrue(chkAlarm.isEnabled());
        chkAlarm.performClick();
        assertTrue(prefs.getBoolean("AlarmIndefinitely", false));

        settings.findViewById(R.id.btnNotSound).performClick();
        // In alarm mode, the same button opens the ringtone picker for a result instead of the
        // channel settings.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Returns the picked tone as if the picker ended with RESULT_OK; its URI string should be
        // saved under NotSound and a sound_set toast shown.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("NotSound", null));
        assertEquals(context.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());

        // A new settings activity reads back the stored choices, so both controls show as checked.
        SettingsFragmentActivity again = openSettings();
        assertTrue(((RadioButton) again.findViewById(R.id.rdbAlarm)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.chkAlarm)).isChecked());
    }

    @Test
    public void backupRestoresIntoAnEmptyDatabase() {
        Medicine medicine = Fixtures.medicine("Aspirin", "8:00,20:00");
        // Texts holding key words of the backup files stay texts.
        medicine.setDescription("Days: take with Stock");
        medicine.setStock(7);
        medicine.setLastDate(Fixtures.day(30));
        medicine.setRecurrency(1);
        medicine.setDays(30);
        medicine.setPerson("Ann");
        medicine.setPersonId(1);
        Fixtures.add(medicine);
        // One row is added to each of the four tables, so the backup and restore are checked on
        // all of them.
        MedicineOpenHelper db = Fixtures.db();
        Person person = new Person();
        person.setName("Ann");
        db.addPerson(person);
        Event appointment = new Event();
        appointment.setName("Dentist");
        appointment.setDescription("Check-up: Date and Time");
        appointment.setDate(Fixtures.day(3));
        appointment.setTime("9:30");
        db.addAppointment(appointment);
        MedicineEvent dose = new MedicineEvent();
        dose.setName("Aspirin");
        dose.setDescription("Last Taken: Days");
        dose.setDosage("1 pill");
        dose.setStartDate(Fixtures.day(0));
        dose.setDays(30);
        dose.setRecurrency(1);
        dose.setLast(Fixtures.day(0) + " 08:00:00");
        dose.setTaken(1);
        dose.setMedicineId(1);
        db.addEvent(dose);
        db.close();
        // A snapshot taken before the backup, to be compared with the database after the restore.
        String saved = dump();

        SettingsFragmentActivity settings = openSettings();
        settings.findViewById(R.id.btnBackup).performClick();
        runConfirmedTask();
        assertEquals(context.getString(R.string.success_backup), ShadowToast.getTextOfLatestToast());

        // Restore starts from an empty database; the empty dump confirms that no rows are left.
        context.deleteDatabase("medicine.db");
        assertEquals("", dump());
        restore(settings);

        assertEquals(context.getString(R.string.success_restore), ShadowToast.getTextOfLatestToast());
        // Every column of every row must match the snapshot, and the restore must start
        // MainService.
        assertEquals(saved, dump());
        assertEquals(MainService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    // A backup whose medicine file can't be written reports the failure, though the later files
    // are written.
    @Test
    public void backupThatCannotWriteTheMedicineFileReportsAnError() {
        Fixtures.add(Fixtures.medicine("Aspirin", "8:00"));
        // A directory now sits at the medicine file's path, so that file can't be written; mkdirs
        // also creates the medicinetime folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "medicinetime/medicine.txt").mkdirs());
        SettingsFragmentActivity settings = openSettings();
        settings.findViewById(R.id.btnBackup).performClick();
        runConfirmedTask();
        assertEquals(context.getString(R.string.error_backup), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "medicinetime/appointments.txt").exists());
    }

    @Test
    public void restoreWithoutBackupFolderFindsNothing() {
        SettingsFragmentActivity settings = openSettings();
        restore(settings);

        assertEquals(context.getString(R.string.backup_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("", dump());
        // restore drained the earlier services first, so null means the failed restore started
        // none.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void restoreWithAMissingFileRestoresTheOthers() {
        Person person = new Person();
        person.setName("Ann");
        MedicineOpenHelper db = Fixtures.db();
        db.addPerson(person);
        db.close();
        Fixtures.add(Fixtures.medicine("Aspirin", "8:00"));
        SettingsFragmentActivity settings = openSettings();
        settings.findViewById(R.id.btnBackup).performClick();
        runConfirmedTask();
        // Only the medicine file is removed from a full backup, so restoring the others can be
        // checked against it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "medicinetime/medicine.txt").delete());
        context.deleteDatabase("medicine.db");

        restore(settings);

        // showedToast searches every toast shown, not just the latest, because other toasts may
        // follow the not-found one.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.backup_not_found)));
        // Only the person row comes back; a null column prints as "null".
        assertEquals("name=Ann picture=null medicineId=null \n", dump());
    }

    /** Opens the settings from MainActivity's drawer (item 4) as the user does. */
    private SettingsFragmentActivity openSettings() {
        // setup() takes the activity through create, start and resume, so its drawer is in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.navList);
        Fixtures.layout(drawer);
        // getChildAt(4) returns a row only after the list has laid out its children.
        drawer.performItemClick(drawer.getChildAt(4), 4, drawer.getItemIdAtPosition(4));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The drawer click may start other activities first; intents are skipped until one names
        // SettingsFragmentActivity.
        while (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(SettingsFragmentActivity.class.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // The captured intent is passed on, so the settings activity starts with whatever that
        // intent carries.
        return Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
    }

    private void restore(SettingsFragmentActivity settings) {
        // Draining the queue leaves later getNextStartedService calls seeing only the services the
        // restore starts.
        while (shadowOf(context).getNextStartedService() != null) {
            // drops the services started before the restore
        }
        settings.findViewById(R.id.btnRestore).performClick();
        runConfirmedTask();
    }

    /** Answers yes to the confirmation, then runs the task in the background and its end on the UI. */
    private void runConfirmedTask() {
        click(DialogInterface.BUTTON_POSITIVE);
        // runAll runs the queued background work; idling the main looper then delivers the task's
        // end on the UI thread, such as its toast.
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idling runs any work the button's handler posted to the main looper before the caller
        // checks results.
        ShadowLooper.idleMainLooper();
    }

    /** Every row of the four tables without its id, in name order. */
    private static String dump() {
        SQLiteDatabase db = Fixtures.db().getReadableDatabase();
        StringBuilder rows = new StringBuilder();
        for (String table : new String[] {"medicine", "person", "appointment", "events"}) {
            // Ordering by name keeps the output independent of insertion order and ids.
            Cursor cursor = db.rawQuery("select * from " + table + " order by name", null);
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Ids are skipped so rows compare equal even if the restore gives them other
                    // ids.
                    if (!cursor.getColumnName(i).equals("id")) {
                        rows.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
                    }
                }
                rows.append('\n');
            }
            cursor.close();
        }
        db.close();
        return rows.toString();
    }
}

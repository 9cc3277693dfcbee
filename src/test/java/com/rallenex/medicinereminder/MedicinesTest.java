/*
 * Drives the medicine screens end to end under Robolectric: the wizard that adds or edits a
 * reminder, the main list with its card menu and search, and the checks that run on confirm. Each
 * test stores rows through Fixtures, builds the activities and acts on their views. It then reads
 * the database again through Fixtures.db() and inspects the shadow AlarmManager, the latest dialog
 * and toast, and the started service. Almost every action is followed by idling the main looper,
 * because spinner selections, dialogs and menu results arrive as posted work. The helpers at the
 * end wrap these steps: page and press act and then idle, startWizard follows the intent the main
 * screen started, and cardMenu picks an item from a card's menu.
 */
package com.rallenex.medicinereminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedicinesTest {

    /**
     * The application context, used for preferences, string resources, the package manager and the
     * alarm service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixtures.morningClock();
        // commit writes synchronously, so both preferences are already stored when each test
        // builds its first activity.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("tutorial", true).putBoolean("warningDialog", true).commit();
    }

    @Test
    public void addsMedicineThroughTheWizard() throws Exception {
        // A person is stored first; on the last wizard page, position 1 of the link spinner is
        // then expected to store this person's id 1.
        Person patient = new Person();
        patient.setName("Ann");
        MedicineOpenHelper helper = Fixtures.db();
        helper.addPerson(patient);
        // The helper is closed before the activity opens, so the test holds no connection of its
        // own.
        helper.close();

        // Registers an activity that answers the battery-optimization settings action with the
        // default category, so that intent resolves in the shadow package manager; with it
        // resolvable, pressing add is expected to ask the battery_warning question first.
        ComponentName settings = new ComponentName(context, "BatterySettings");
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_add).performClick();
        AlertDialog askBattery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.battery_warning), shadowOf(askBattery).getMessage().toString());
        // The negative button declines the settings screen, after which the next started activity
        // must be the wizard.
        press(askBattery, DialogInterface.BUTTON_NEGATIVE);
        ReminderWizardActivity wizard = startWizard(main);
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.container);

        // The arrows are tapped to exercise them; page() then sets each page explicitly, so the
        // edits below don't depend on where the arrows left the pager.
        wizard.findViewById(R.id.ivArrowRight).performClick();
        wizard.findViewById(R.id.ivArrowRight).performClick();

        // Pages as this test uses them: 1 names the medicine, 2 sets the duration and day pattern,
        // 3 the dose times, and 4 the person link and confirm.
        page(pager, 1);
        type(wizard, R.id.etName, "Ibuprofen");
        type(wizard, R.id.etDescription, "for pain");
        type(wizard, R.id.etDosage, "400 mg");
        type(wizard, R.id.etStock, "20");

        page(pager, 2);
        // These steps lead to the stored values checked below: recurrency 1, 7 days, frequency 1,
        // every 3 days, and a start date of 2030-01-15, since DatePicker months start at 0 for
        // January.
        type(wizard, R.id.etDays, "7");
        wizard.findViewById(R.id.rdbSpecific).performClick();
        type(wizard, R.id.spIntervalDays, "3");
        ((DatePicker) wizard.findViewById(R.id.dpStartDate)).updateDate(2030, 0, 15);

        page(pager, 3);
        TimePicker start = (TimePicker) wizard.findViewById(R.id.dpStartTime);
        // Traced to the assertion: start 08:30 with spinner position 11 yields doses at 08:30 and
        // 20:30, and the long-pressed toggle takes 13:15 from its picker. The row therefore stores
        // "08:30,13:15,20:30" with indexes 8,13,20, each index equal to its time's hour.
        start.setHour(8);
        start.setMinute(30);
        ((Spinner) wizard.findViewById(R.id.spHours)).setSelection(11);
        // AdapterView reports selection changes through a posted message, so the looper is idled
        // before the next view is touched.
        ShadowLooper.idleMainLooper();
        wizard.findViewById(R.id.toggleButton14).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long press opens a TimePickerDialog; updateTime sets it without touching its
        // widgets, and the positive button hands 13:15 back to the toggle.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(13, 15);
        press(picker, DialogInterface.BUTTON_POSITIVE);

        page(pager, 4);
        ((Spinner) wizard.findViewById(R.id.spLink)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // Confirm asks about the battery saver first; only after its positive button is the row
        // written and the service started.
        wizard.findViewById(R.id.btnConfirm).performClick();
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.batterySaverWarning), shadowOf(battery).getMessage().toString());
        press(battery, DialogInterface.BUTTON_POSITIVE);

        List<Medicine> rows = Fixtures.db().getMedicineByName();
        assertEquals(1, rows.size());
        Medicine m = rows.get(0);
        assertEquals("Ibuprofen|for pain|400 mg|20|2", m.getName() + "|" + m.getDescription() + "|"
                + m.getDosage() + "|" + m.getStock() + "|" + m.getIcon());
        assertEquals("1|7|1|3|2030-01-15", m.getRecurrency() + "|" + m.getDays() + "|" + m.getFrequency()
                + "|" + m.getDaysInterval() + "|" + m.getStartDate());
        assertEquals("08:30,13:15,20:30|8,13,20", m.getInterval() + "|" + m.getIndexes());
        assertEquals(1, m.getPersonId());
        // Saving is expected to start MainService, show the alarmsreset toast and finish the
        // wizard.
        assertEquals(MainService.class.getName(),
                shadowOf(wizard).getNextStartedService().getComponent().getClassName());
        assertEquals(context.getString(R.string.alarmsreset), ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void editFromTheCardMenuUpdatesTheSameRow() throws Exception {
        // The row carries indexes next to its time, as rows saved by the wizard do in the first
        // test.
        Fixtures.add(dosed("Aspirin", "08:00", "8"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cardMenu(main, 0, 1);
        ReminderWizardActivity wizard = startWizard(main);
        // The wizard is opened with the row's id 1 as an extra, and the name field is expected to
        // be filled from that row.
        assertEquals(1, wizard.getIntent().getIntExtra("id", 0));
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.container);
        page(pager, 1);
        assertEquals("Aspirin", ((EditText) wizard.findViewById(R.id.etName)).getText().toString());
        type(wizard, R.id.etName, "Aspirin C");
        page(pager, 4);
        wizard.findViewById(R.id.btnConfirm).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        List<Medicine> rows = Fixtures.db().getMedicineByName();
        assertEquals(1, rows.size());
        // The same id 1 and the unchanged time show that the edit updated the existing row rather
        // than adding a new one.
        assertEquals("1|Aspirin C|08:00", rows.get(0).getId() + "|" + rows.get(0).getName() + "|" + rows.get(0).getInterval());
    }

    @Test
    public void pauseCancelsItsAlarmsAndResumeRestarts() throws Exception {
        Fixtures.add(Fixtures.medicine("Aspirin", "23:00"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Sets three dose alarms by hand under request codes 23, 46 and 47 with
        // FLAG_UPDATE_CURRENT; pausing medicine 1 is expected to cancel those under 23 and 46 and
        // leave 47 scheduled.
        for (int code : new int[]{23, 46, 47}) {
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(context,
                    code, new Intent(context, TakeMedicineReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cardMenu(main, 0, 0);
        List<Integer> codes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose saved intent targets TakeMedicineReceiver are counted.
            if (TakeMedicineReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                codes.add(shadowOf(alarm.operation).getRequestCode());
            }
        }
        assertEquals(Arrays.asList(47), codes);
        assertEquals(1, Fixtures.db().getMedicineById(1).getPaused());
        // A paused card shows the paused label after its name, and the service is started again.
        assertEquals("Aspirin (" + context.getString(R.string.paused) + ")", name(main, 0));
        assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Menu item 0 toggles, so the same choice now resumes the medicine and restores the plain
        // name.
        cardMenu(main, 0, 0);
        assertEquals(0, Fixtures.db().getMedicineById(1).getPaused());
        assertEquals("Aspirin", name(main, 0));
        assertEquals(context.getString(R.string.continued), ShadowToast.getTextOfLatestToast());
        assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deleteFromTheCardMenuAfterConfirmation() throws Exception {
        // Both medicines share 8:00; the card at row 1 is expected to be Zinc, since Aspirin is
        // the row left after the delete.
        Fixtures.add(Fixtures.medicine("Aspirin", "8:00"), Fixtures.medicine("Zinc", "8:00"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cardMenu(main, 1, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.deleteconfirmation), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        List<Medicine> rows = Fixtures.db().getMedicineByName();
        assertEquals(1, rows.size());
        assertEquals("Aspirin", rows.get(0).getName());
        // The list is expected to refresh at once, without reopening the screen.
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void searchFiltersByNameAndClearingListsAll() {
        Fixtures.add(Fixtures.medicine("Aspirin", "8:00"), Fixtures.medicine("Zinc", "8:00"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Typing alone filters, with no search button pressed; "zi" is expected to match "Zinc"
        // despite the letter case.
        type(main, R.id.etFind, "zi");
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Zinc", name(main, 0));
        type(main, R.id.etFind, "");
        assertEquals(2, list(main).getAdapter().getItemCount());
    }

    @Test
    public void confirmChecksNameThenTimesThenDays() throws Exception {
        // A fresh wizard with no extras, so the name is empty and the first confirm fails on it.
        ReminderWizardActivity wizard = Robolectric.buildActivity(ReminderWizardActivity.class).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.container);

        page(pager, 4);
        wizard.findViewById(R.id.btnConfirm).performClick();
        assertEquals(context.getString(R.string.nameMandatory), ShadowToast.getTextOfLatestToast());
        // Each failed check shows its toast and moves the pager to the page holding the field: 1
        // for the name, 3 for the times, 2 for the days.
        assertEquals(1, pager.getCurrentItem());
        type(wizard, R.id.etName, "Zinc");

        page(pager, 3);
        // Clearing every dose time makes the time check the next one to fail.
        wizard.findViewById(R.id.btnClear).performClick();
        page(pager, 4);
        wizard.findViewById(R.id.btnConfirm).performClick();
        assertEquals(context.getString(R.string.timeMandatory), ShadowToast.getTextOfLatestToast());
        assertEquals(3, pager.getCurrentItem());
        // Choosing one time lets the next confirm pass the time check and reach the days check.
        wizard.findViewById(R.id.toggleButton10).performClick();

        page(pager, 2);
        type(wizard, R.id.etDays, "0");
        page(pager, 4);
        wizard.findViewById(R.id.btnConfirm).performClick();
        assertEquals(context.getString(R.string.total_bigger_than_zero), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager.getCurrentItem());

        // None of the failed confirms may open the battery dialog or store a row.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(Fixtures.db().getMedicineByName().isEmpty());
    }

    // A dose time picker open on step 4 comes back after a rotation and still sets its toggle.
    @Test
    public void timePickerSurvivesARotation() throws Exception {
        // The controller is kept because recreate() must be called on it to rebuild the activity
        // from its saved state.
        ActivityController<ReminderWizardActivity> controller = Robolectric.buildActivity(ReminderWizardActivity.class).setup();
        page((ViewPager) controller.get().findViewById(R.id.container), 3);
        controller.get().findViewById(R.id.toggleButton14).performLongClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity; idling lets the restored picker dialog show
        // before it is read.
        ReminderWizardActivity wizard = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(13, 15);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The time chosen in the restored picker must reach the toggle of the new activity
        // instance.
        assertEquals("13:15", ((ToggleButton) wizard.findViewById(R.id.toggleButton14)).getText().toString());
    }

    @Test
    public void newMedicineAfterAnEditKeepsItsOwnDaysAndInterval() throws Exception {
        Medicine old = dosed("Aspirin", "08:00", "8");
        old.setRecurrency(1);
        old.setDays(30);
        old.setFrequency(1);
        old.setDaysInterval(4);
        Fixtures.add(old);
        // An edit wizard for the 30-day, every-4-days row is set up and left unconfirmed, and then
        // a fresh wizard saves a new medicine.
        Robolectric.buildActivity(ReminderWizardActivity.class, new Intent().putExtra("id", 1)).setup();

        ReminderWizardActivity wizard = Robolectric.buildActivity(ReminderWizardActivity.class).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.container);
        page(pager, 1);
        type(wizard, R.id.etName, "Zinc");
        page(pager, 2);
        wizard.findViewById(R.id.rdbSpecific).performClick();
        page(pager, 4);
        wizard.findViewById(R.id.btnConfirm).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        Medicine added = Fixtures.db().getByName("Zinc").get(0);
        // The new row is expected to hold 5 days and an interval of 2, not the 30 and 4 of the row
        // that was open just before.
        assertEquals("5|2", added.getDays() + "|" + added.getDaysInterval());
    }

    @Test
    public void listsDueMedicinesByNextTimeThenThoseDoneForToday() {
        // Under the clock that Fixtures.morningClock sets, Biotin's next time 11:30 comes before
        // Aspirin's 23:00. Calcium, whose only time 8:00 counts as done for today, is expected
        // last.
        Fixtures.add(Fixtures.medicine("Aspirin", "8:00,23:00"), Fixtures.medicine("Biotin", "11:30"),
                Fixtures.medicine("Calcium", "8:00"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Biotin|Aspirin|Calcium", name(main, 0) + "|" + name(main, 1) + "|" + name(main, 2));
    }

    private static Medicine dosed(String name, String times, String indexes) {
        Medicine m = Fixtures.medicine(name, times);
        m.setIndexes(indexes);
        return m;
    }

    private static RecyclerView list(MainActivity main) {
        // RecyclerView creates child views only during layout, so the list is laid out on each
        // call before rows are read by position.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        Fixtures.layout(list);
        return list;
    }

    private static String name(MainActivity main, int row) {
        // row is the position among the laid-out children, that is, the order shown on screen.
        return ((TextView) list(main).getChildAt(row).findViewById(R.id.tvMedicineName)).getText().toString();
    }

    /** Taps a card and chooses an item of its context menu (0 pause/resume, 1 edit, 2 delete). */
    private static void cardMenu(MainActivity main, int row, int item) {
        // Tapping a card opens an AlertDialog whose list holds the menu; each idle lets first the
        // dialog show and then the chosen action's posted work finish.
        list(main).getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
        ShadowLooper.idleMainLooper();
    }

    private static ReminderWizardActivity startWizard(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, and building the wizard
        // with it passes on its extras, such as the row id.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ReminderWizardActivity.class.getName(), intent.getComponent().getClassName());
        ReminderWizardActivity wizard = Robolectric.buildActivity(ReminderWizardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the real dialog button so the dialog's own listener runs, then idles for posted
        // work.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void page(ViewPager pager, int page) {
        // No smooth scroll, so the page changes immediately.
        pager.setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
    }

    /**
     * setText runs text watchers synchronously, so anything that reacts to typing has already run
     * when this returns.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}

/*
 * Robolectric tests that drive the reminder's screens the way a user would. Each test seeds the
 * database through MedicineOpenHelper, builds activities, clicks buttons, menus and dialogs, and
 * then checks both the rows on screen and what the database holds. The helper next() reads the
 * intent the previous screen started and builds that activity from it, so navigation steps must
 * run in the user's order. Lists that load on a worker thread are polled by await(), which idles
 * the main looper between checks. setUp runs before every test and sets the clock and two
 * preference flags.
 */
package com.rallenex.medicinereminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rallenex.medicinereminder.adapter.MedicineEventsAdapter;
import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Robolectric's application context, used for preferences, the alarm service, string resources
     * and building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixtures.morningClock();
        // commit() writes synchronously, so both flags are stored before any activity in the test
        // is built and reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("tutorial", true).putBoolean("warningDialog", true).commit();
    }

    @Test
    public void peopleAreListedWithTheirMedicinesAddedEditedSearchedAndDeleted() throws Exception {
        MedicineOpenHelper db = Fixtures.db();
        Person ann = new Person();
        ann.setName("Ann");
        db.addPerson(ann);
        Medicine zinc = Fixtures.medicine("Zinc", "8:00");
        // The person's id is read back from the database because it is needed to link Zinc to Ann.
        zinc.setPersonId(db.getPeopleByName().get(0).getId());
        db.addMedicine(zinc);
        // Closed before any screen opens, so the activities work on committed data.
        db.close();

        MainActivity main = main();
        main.findViewById(R.id.action_add_person).performClick();
        NewPersonActivity add = next(main, NewPersonActivity.class);
        ((EditText) add.findViewById(R.id.etName)).setText("Bob");
        add.findViewById(R.id.buttonNPOK).performClick();
        // A finishing add screen is how the test sees that the name was accepted and saved.
        assertTrue(add.isFinishing());

        // Drawer position 0 opens the people list; fromDrawer also checks that the started
        // activity is of that class.
        PeopleListActivity people = fromDrawer(main, 0, PeopleListActivity.class);
        RecyclerView list = (RecyclerView) people.findViewById(R.id.listMedicines);
        // The people adapter arrives asynchronously, so the test waits for it before reading rows.
        await(() -> list.getAdapter() != null);
        Fixtures.layout(list);
        assertEquals("Name: Ann", text(list.getChildAt(0), R.id.tvMedicineName));
        assertEquals("Medicines: 1", text(list.getChildAt(0), R.id.tvDescription));
        // Ann's row counts Zinc because of its person id; Bob, added above, has none.
        assertEquals("Medicines: 0", text(list.getChildAt(1), R.id.tvDescription));
        people.findViewById(R.id.action_add).performClick();
        // The add action only has to start NewPersonActivity; that screen is built and then left
        // unused.
        next(people, NewPersonActivity.class);

        // Menu item 0 on a person row opens the edit screen prefilled with that person.
        chooseFromMenu(list.getChildAt(0), 0);
        NewPersonActivity edit = next(people, NewPersonActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.etName);
        assertEquals("Ann", name.getText().toString());
        name.setText("Anne");
        edit.findViewById(R.id.buttonNPOK).performClick();

        ((EditText) people.findViewById(R.id.etFind)).setText("an");
        Fixtures.layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Name: Anne", text(list.getChildAt(0), R.id.tvMedicineName));

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 23 points at TakeMedicineReceiver a minute ahead, so the count taken next
        // includes at least one dose alarm.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(context,
                23, new Intent(context, TakeMedicineReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();
        // The adapter is kept so the wait below can tell when the list has been replaced after the
        // delete.
        RecyclerView.Adapter<?> found = list.getAdapter();
        // Menu item 1 asks for confirmation; clickYes presses its positive button.
        chooseFromMenu(list.getChildAt(0), 1);
        clickYes();
        await(() -> list.getAdapter() != found);
        Fixtures.layout(list);
        assertEquals("Name: Bob", text(list.getChildAt(0), R.id.tvMedicineName));
        // Person 1 goes; the dose alarm of medicine 1 stays.
        assertEquals(scheduled, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void appointmentsAreAddedListedSearchedEditedAndDeleted() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.action_add_event).performClick();
        NewEventActivity add = next(main, NewEventActivity.class);
        ((EditText) add.findViewById(R.id.etName)).setText("Dentist");
        // Fixtures.day returns a "YYYY-MM-DD" string, so the split gives year, month and day in
        // that order.
        String[] date = Fixtures.day(3).split("-");
        ((DatePicker) add.findViewById(R.id.dpDate)).updateDate(Integer.parseInt(date[0]),
                Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        TimePicker time = (TimePicker) add.findViewById(R.id.dpTime);
        time.setCurrentHour(9);
        time.setCurrentMinute(5);
        add.findViewById(R.id.btnConfirm).performClick();
        assertTrue(add.isFinishing());
        // Saving an appointment starts MainService; this reads the next started service of the add
        // screen.
        assertEquals(MainService.class.getName(), shadowOf(add).getNextStartedService().getComponent().getClassName());

        // Drawer position 1 opens the appointment list.
        EventListActivity events = fromDrawer(main, 1, EventListActivity.class);
        RecyclerView list = (RecyclerView) events.findViewById(R.id.recyclerView);
        Fixtures.layout(list);
        assertEquals("Dentist", text(list.getChildAt(0), R.id.tvName));
        // The minute 5 is shown padded, as "09:05".
        assertEquals("09:05", text(list.getChildAt(0), R.id.tvTime));
        // Only the end of the date text is checked, as month/day/year; something may come before
        // it.
        assertTrue(text(list.getChildAt(0), R.id.tvDate).endsWith(date[1] + "/" + date[2] + "/" + date[0]));

        chooseFromMenu(list.getChildAt(0), 0);
        NewEventActivity edit = next(events, NewEventActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.etName);
        assertEquals("Dentist", name.getText().toString());
        // The edit screen restores the saved hour as well as the name.
        assertEquals(9, (int) ((TimePicker) edit.findViewById(R.id.dpTime)).getCurrentHour());
        name.setText("Eye doctor");
        edit.findViewById(R.id.btnConfirm).performClick();
        assertEquals(MainService.class.getName(), shadowOf(edit).getNextStartedService().getComponent().getClassName());

        ((EditText) events.findViewById(R.id.etFind)).setText("dent");
        // After the rename, "dent" no longer matches. The count comes from the adapter, so no
        // layout is needed first.
        assertEquals(0, list.getAdapter().getItemCount());
        ((EditText) events.findViewById(R.id.etFind)).setText("doc");
        Fixtures.layout(list);
        assertEquals("Eye doctor", text(list.getChildAt(0), R.id.tvName));
        // Editing the name left the stored date untouched.
        assertEquals(Fixtures.day(3), Fixtures.db().getAppointmentByName().get(0).getDate());

        chooseFromMenu(list.getChildAt(0), 1);
        clickYes();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, Fixtures.db().getAppointmentByName().size());
    }

    @Test
    public void doseHistoryListsNewestFirstSearchesTogglesTakenAgainstStockAndDeletes() throws Exception {
        Fixtures.add(Fixtures.medicine("Zinc", "8:00"));
        MedicineOpenHelper db = Fixtures.db();
        int zinc = db.getMedicineByName().get(0).getId();
        // Named Aspirin but linked to Zinc's id, so name search and medicine stock are tested
        // apart.
        db.addEvent(dose("Aspirin", zinc, "2024-01-05 08:00:00"));
        db.addEvent(dose("Zinc", zinc, Fixtures.day(0) + " 08:00:00"));
        db.addEvent(dose("Zinc", zinc, "2024-01-04 20:00:00"));
        db.close();

        EventsActivity history = fromDrawer(main(), 3, EventsActivity.class);
        ListView list = (ListView) history.findViewById(R.id.listMedicines);
        await(() -> list.getAdapter() != null);
        Fixtures.layout(list);
        // Today's 08:00 dose is newest and comes first, then 2024-01-05, then 2024-01-04 20:00.
        assertEquals("Zinc", text(list.getChildAt(0), R.id.tvMedicineName));
        assertEquals("Aspirin", text(list.getChildAt(1), R.id.tvMedicineName));
        assertEquals(3, list.getCount());

        // Menu item 0 marks the top dose taken and lowers Zinc's stock by one, from 10 to 9.
        // Choosing it again below undoes both.
        chooseFromMenu(list.getChildAt(0), 0);
        assertEquals(9, Fixtures.db().getMedicineById(zinc).getStock());
        assertEquals(1, Fixtures.db().getEventsByDate().get(0).getTaken());
        // Each toggle reloads the list into a new adapter, and the next menu tap needs its rows
        // laid out.
        awaitNewAdapter(list);
        chooseFromMenu(list.getChildAt(0), 0);
        assertEquals(10, Fixtures.db().getMedicineById(zinc).getStock());
        assertEquals(0, Fixtures.db().getEventsByDate().get(0).getTaken());
        awaitNewAdapter(list);

        ((EditText) history.findViewById(R.id.etFind)).setText("Asp");
        // Typing alone doesn't filter this list; tapping the search icon applies the text.
        history.findViewById(R.id.ivFind2).performClick();
        assertEquals(1, list.getCount());

        Fixtures.layout(list);
        // Deleting the only match reloads the whole history, so two rows show again rather than a
        // filtered zero.
        chooseFromMenu(list.getChildAt(0), 1);
        awaitNewAdapter(list);
        assertEquals(2, list.getCount());
        assertEquals(2, Fixtures.db().getEventsByName("Zinc").size());
    }

    // Coming back to the people or dose history screen reloads it on a worker thread; the list on
    // screen keeps its rows until the new adapter replaces it.
    @Test
    public void reloadOnAWorkerThreadLeavesTheShownListWhole() throws Exception {
        MedicineOpenHelper db = Fixtures.db();
        Person ann = new Person();
        ann.setName("Ann");
        db.addPerson(ann);
        // Medicine id 1 has no medicine row; the history only needs one dose to show.
        db.addEvent(dose("Zinc", 1, Fixtures.day(0) + " 08:00:00"));
        db.close();
        ActivityController<PeopleListActivity> people = Robolectric.buildActivity(PeopleListActivity.class).setup();
        RecyclerView peopleList = (RecyclerView) people.get().findViewById(R.id.listMedicines);
        await(() -> peopleList.getAdapter() != null);
        ActivityController<EventsActivity> history = Robolectric.buildActivity(EventsActivity.class).setup();
        ListView historyList = (ListView) history.get().findViewById(R.id.listMedicines);
        await(() -> historyList.getAdapter() != null);
        RecyclerView.Adapter<?> shownPeople = peopleList.getAdapter();
        Object shownHistory = historyList.getAdapter();

        // The threads that already exist are noted so that only those started by the restarts are
        // joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Pause, stop and restart bring the screen back, which starts the reload.
        people.pause().stop().restart();
        history.pause().stop().restart();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread gets up to 10 seconds to finish, so the reload is complete
                // before the old adapters are checked.
                thread.join(10000);
            }
        }
        // The adapters captured before the reload still hold their single row each.
        assertEquals(1, shownPeople.getItemCount());
        assertEquals(1, ((MedicineEventsAdapter) shownHistory).getCount());
    }

    // Days left in the dose history are whole days, also across a daylight-saving change.
    @Test
    public void daysLeftCountWholeDaysAcrossADaylightSavingChange() {
        // The course runs 20 days from 2030-03-01, and the last dose was on 2030-03-05.
        MedicineEvent dose = dose("Zinc", 1, "2030-03-05 08:00:00");
        dose.setDescription("");
        dose.setDosage("");
        dose.setStartDate("2030-03-01");
        dose.setRecurrency(1);
        dose.setDays(20);
        TimeZone zone = TimeZone.getDefault();
        // New York moves its clocks forward on 2030-03-10, inside this span. The expected 15 days
        // is 03-05 to 03-20. A count made from elapsed milliseconds over the 23-hour day would
        // give 14.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            View row = new MedicineEventsAdapter(context, Arrays.asList(dose)).getView(0, null, null);
            assertEquals(context.getString(R.string.remainingdays) + " 15", text(row, R.id.tvRemainingdays));
        } finally {
            // The default zone is restored even when the assertion fails, so later tests keep
            // their own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void calendarMarksDoseAndAppointmentDaysAndListsThemWhenTapped() throws Exception {
        Medicine zinc = Fixtures.medicine("Zinc", "8:00,20:00");
        zinc.setRecurrency(1);
        // One day of doses from the medicine's default start marks only today, and the dentist
        // marks day 2.
        zinc.setDays(1);
        Fixtures.add(zinc);
        Event dentist = new Event();
        dentist.setName("Dentist");
        dentist.setDate(Fixtures.day(2));
        // Stored unpadded as "9:5"; the tapped list shows it as "09:05".
        dentist.setTime("9:5");
        MedicineOpenHelper db = Fixtures.db();
        db.addAppointment(dentist);
        db.close();

        AlarmsActivity calendar = fromDrawer(main(), 2, AlarmsActivity.class);
        CaldroidFragment month = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.cal);
        assertEquals(new HashSet<>(Arrays.asList(Fixtures.day(0), Fixtures.day(2))), marked(month));

        // Both of today's times are listed in the order they were entered, each line ending in a
        // newline.
        assertEquals("Zinc - 8:00\nZinc - 20:00\n", tap(month, 0));
        assertEquals("Dentist - 09:05\n", tap(month, 2));
        // Day 1 has nothing on it, so tapping it opens no dialog.
        assertEquals(null, tap(month, 1));
    }

    @Test
    public void calendarMatchesEachFrequencyWithinTheCourse() throws Exception {
        // The courses start on the 1st, so every day tapped is in the month the calendar shows.
        int first = 1 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Daily for 3 days covers offsets 0 to 2 from the 1st. For example, on the 17th, first is
        // -16, so those days are the 1st to the 3rd.
        Medicine daily = course("Daily", first, 3);
        Medicine third = course("Third", first, 7);
        third.setFrequency(1);
        // Frequency 1 goes with daysInterval, here every third day within 7 days: offsets 0, 3 and
        // 6.
        third.setDaysInterval(3);
        Medicine weekly = course("Weekly", first, 14);
        // Frequency 2 goes with the weekday flags, here within 14 days: offsets 0 and 7.
        weekly.setFrequency(2);
        String[] weekdays = "false,false,false,false,false,false,false".split(",");
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK starts at 1 for Sunday, so index 0 is Sunday, and only the weekday of the
        // 1st is set true.
        weekdays[start.get(Calendar.DAY_OF_WEEK) - 1] = "true";
        weekly.setWeekdays(String.join(",", weekdays));
        Fixtures.add(daily, third, weekly);

        CaldroidFragment month = (CaldroidFragment) Robolectric.buildActivity(AlarmsActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.cal);
        Set<String> days = new HashSet<>();
        // The expected marks are the union of the three courses: offsets 0, 1, 2, 3, 6 and 7.
        for (int plus : new int[]{0, 1, 2, 3, 6, 7}) {
            days.add(Fixtures.day(first + plus));
        }
        assertEquals(days, marked(month));
        // All three courses fall on the 1st. The lines are compared as a set because their order
        // isn't fixed.
        assertEquals(new HashSet<>(Arrays.asList("Daily - 8:00", "Third - 8:00", "Weekly - 8:00")),
                new HashSet<>(Arrays.asList(tap(month, first).split("\n"))));
        // Offset 2 is inside the daily course only; third skips it and weekly waits for day 7.
        assertEquals("Daily - 8:00\n", tap(month, first + 2));
        assertEquals("Third - 8:00\n", tap(month, first + 6));
        assertEquals("Weekly - 8:00\n", tap(month, first + 7));
    }

    @Test
    public void personAndAppointmentNeedAName() throws Exception {
        NewPersonActivity person = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
        person.findViewById(R.id.buttonNPOK).performClick();
        assertEquals("Enter the person's name.", ShadowToast.getTextOfLatestToast());
        assertFalse(person.isFinishing());

        NewEventActivity appointment = Robolectric.buildActivity(NewEventActivity.class).setup().get();
        appointment.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Enter a name.", ShadowToast.getTextOfLatestToast());
        assertFalse(appointment.isFinishing());
        // With no name, the screen neither finishes nor starts MainService.
        assertNull(shadowOf(appointment).getNextStartedService());
        MedicineOpenHelper db = Fixtures.db();
        // Neither screen saved a row.
        assertEquals(0, db.getPeopleByName().size() + db.getAppointmentByName().size());
    }

    @Test
    public void pickedPictureIsSavedKeptOnEditAndDroppedWhenRemoved() throws Exception {
        File png = File.createTempFile("face", ".png");
        png.deleteOnExit();
        // A real 200×200 PNG, so the picked file can be read as an image.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        // The read permission is granted up front, so picking goes ahead without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        NewPersonActivity add = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
        // Any query on the content resolver returns one row whose every column gives the PNG's
        // path, so the picked URI resolves to that file.
        shadowOf(add.getContentResolver()).setCursor(new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return png.getPath(); }
            public void close() { }
        });
        add.findViewById(R.id.ibPicture).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker result as if the user had chosen the PNG.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((EditText) add.findViewById(R.id.etName)).setText("Cat");
        add.findViewById(R.id.buttonNPOK).performClick();
        int id = Fixtures.db().getPeopleByName().get(0).getId();
        assertNotNull(Fixtures.db().getPersonById(id).getPicture());

        // The "id" extra opens the same screen in edit mode for the saved person.
        Intent open = new Intent(context, NewPersonActivity.class).putExtra("id", id);
        NewPersonActivity edit = Robolectric.buildActivity(NewPersonActivity.class, open).setup().get();
        // Saving without touching the picture keeps the stored picture.
        edit.findViewById(R.id.buttonNPOK).performClick();
        assertNotNull(Fixtures.db().getPersonById(id).getPicture());

        edit = Robolectric.buildActivity(NewPersonActivity.class, open).setup().get();
        edit.findViewById(R.id.btnClearPicture).performClick();
        edit.findViewById(R.id.buttonNPOK).performClick();
        // Clearing and then saving removes the picture but leaves the name as it was.
        assertNull(Fixtures.db().getPersonById(id).getPicture());
        assertEquals("Cat", Fixtures.db().getPersonById(id).getName());
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static <T extends Activity> T fromDrawer(MainActivity main, int position, Class<T> type) {
        ((ListView) main.findViewById(R.id.navList)).performItemClick(null, position, position);
        return next(main, type);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric takes the started intent off its queue, so each call reads the next screen
        // opened from that activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from that exact intent, so extras such as an edit id reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a row, which opens its context menu, and picks the menu item at the index. */
    private static void chooseFromMenu(View row, int index) {
        row.performClick();
        // The tap must open an AlertDialog; the item is picked on the latest dialog shown.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm button before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 tries 20 ms apart, about 5 seconds. Idling the main looper each time delivers
        // results posted from worker threads.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more, so a timeout fails the test here with an assertion.
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a list reloaded off the main thread to get its new adapter. */
    private static void awaitNewAdapter(ListView list) throws InterruptedException {
        Object old = list.getAdapter();
        // The comparison is by identity, because a reload installs a new adapter object.
        await(() -> list.getAdapter() != old);
        Fixtures.layout(list);
    }

    private static MedicineEvent dose(String name, int medicineId, String last) {
        MedicineEvent dose = new MedicineEvent();
        dose.setName(name);
        // Every dose starts today; the caller sets its last time and its medicine id.
        dose.setStartDate(Fixtures.day(0));
        dose.setLast(last);
        dose.setMedicineId(medicineId);
        return dose;
    }

    /** A medicine at 8:00 for the given number of days from today plus startDay. */
    private static Medicine course(String name, int startDay, int days) {
        Medicine medicine = Fixtures.medicine(name, "8:00");
        medicine.setStartDate(Fixtures.day(startDay));
        medicine.setRecurrency(1);
        medicine.setDays(days);
        return medicine;
    }

    private static Set<String> marked(CaldroidFragment month) {
        Set<String> days = new HashSet<>();
        for (DateTime day : month.getBackgroundForDateTimeMap().keySet()) {
            // The same "YYYY-MM-DD" form that Fixtures.day returns, so the sets can be compared
            // directly.
            days.add(day.format("YYYY-MM-DD"));
        }
        return days;
    }

    /** Taps the day in the shown month's grid; returns the message of the list it opens, or null. */
    private static String tap(CaldroidFragment month, int plusDays) {
        // The pager's current item modulo NUMBER_OF_PAGES picks the grid fragment of the month on
        // screen.
        DateGridFragment page = month.getFragments().get(month.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
        List<DateTime> days = page.getGridAdapter().getDatetimeList();
        // The latest dialog before the tap is kept, so an unchanged latest dialog means the tap
        // opened nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < days.size(); i++) {
            // The grid also holds days from the months next to it, so days are matched by their
            // full date.
            if (days.get(i).format("YYYY-MM-DD").equals(Fixtures.day(plusDays))) {
                page.getGridView().performItemClick(null, i, i);
            }
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown == before ? null : shadowOf((AlertDialog) shown).getMessage().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

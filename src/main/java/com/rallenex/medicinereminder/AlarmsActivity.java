/*
 * Shows a month calendar where each day with a medicine dose or an appointment gets a colored
 * background, and lists that day's reminders in a dialog when such a day is tapped. onCreate first
 * loads medicines and appointments, because setDates and openPopUp both iterate those lists. It
 * then builds the date-to-drawable map, hands it to a Caldroid fragment opened on the current
 * month and installs the tap listener. Medicine days follow a start date, duration and frequency
 * rule, while appointment days are their single date. Tapping rebuilds the list from the loaded
 * data, not from the colors.
 */
package com.rallenex.medicinereminder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmsActivity extends AppCompatActivity {

    private MedicineOpenHelper db;
    private List<Medicine> medicines;
    private List<Event> events;
    /**
     * Background drawable per marked date, filled once by setDates; the keys carry times of day as
     * well, so lookups by day go through isReminderToday.
     */
    private Map<Date, Drawable> dates;

    public AlarmsActivity(){
        dates = new HashMap<Date, Drawable>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No Drawer
        setContentView(R.layout.activity_alarms_no_drawer);

        // getSupportActionBar can return null; the resulting failure is only logged and the screen
        // still loads.
        try{
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }catch(Exception e){
            Log.e("phys timer", e.getMessage());
        }

        try {
            getReminders();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        setDates();
        CaldroidFragment caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar months count from 0 while the fragment takes 1 to 12, hence the plus one.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        caldroidFragment.setArguments(args);
        caldroidFragment.setBackgroundDrawableForDates(dates);

        caldroidFragment.refreshView();
        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.cal, caldroidFragment);
        t.commit();


        // Only days present in the color map open the dialog; taps on other days do nothing.
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                if (isReminderToday(date))
                    openPopUp(date);
            }

            @Override
            public void onChangeMonth(int month, int year) {
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
            }
        };
        caldroidFragment.setCaldroidListener(listener);
    }

    private void openPopUp(Date date) {
        String message = "";
        String aux = "";
        for (Medicine m : medicines) {
            aux = "";
            int recurrence = m.getRecurrency();
            int days = m.getDays();
            int frequency = m.getFrequency();
            int daysInterval = m.getDaysInterval();
            String intervalString = m.getInterval();
            String[] intervals = intervalString.split(",");
            Calendar currDate = Calendar.getInstance();
            currDate.setTime(date);
            // Time fields are cleared so later checks work on the day; HOUR is the 12-hour field,
            // so AM/PM stays as it was.
            currDate.set(Calendar.HOUR, 0);
            currDate.set(Calendar.MINUTE, 0);
            currDate.set(Calendar.SECOND, 0);
            currDate.set(Calendar.MILLISECOND, 0);
            String startDate = m.getStartDate();
            // Start dates are stored as year-month-day text and read here by position; Calendar
            // months are zero-based, hence month-1.
            String[] originDates = startDate.split("-");
            int day = Integer.parseInt(originDates[2]);
            int month = Integer.parseInt(originDates[1]);
            int year = Integer.parseInt(originDates[0]);
            Calendar originDate = Calendar.getInstance();
            originDate.set(year, month-1, day);
            originDate.set(Calendar.HOUR_OF_DAY, 0);
            originDate.set(Calendar.MINUTE, 0);
            originDate.set(Calendar.SECOND, 0);
            originDate.set(Calendar.MILLISECOND, 0);

            // checkTodayDate is true here, so a medicine starting after the tapped day is skipped;
            // each comma-separated interval then adds one name - hour:minute line with the time
            // parts as stored, unpadded.
            if (isReminderActive(originDate, days, currDate, recurrence, true) && isFrequencyMatch(frequency, currDate, daysInterval, m, originDate)) {
                for (int i = 0; i < intervals.length; i++) {
                    String[] hour = intervals[i].split(":");
                    int hours = Integer.parseInt(hour[0]);
                    int minuts = Integer.parseInt(hour[1]);
                    Calendar horaAlarm = Calendar.getInstance();
                    horaAlarm.set(Calendar.HOUR_OF_DAY, hours);
                    horaAlarm.set(Calendar.MINUTE, minuts);
                    horaAlarm.set(Calendar.SECOND, 0);

                    aux += m.getName() + " - " + hour[0] + ":" + hour[1] + "\n";
                }
                message += aux;
            }
        }

        for (Event e : events)
        {
            aux = "";
            String eventDate = e.getDate();
            String[] eventDay = eventDate.split("-");
            int day = Integer.parseInt(eventDay[2]);
            int month = Integer.parseInt(eventDay[1]);
            int year = Integer.parseInt(eventDay[0]);
            Calendar eventStartDate = Calendar.getInstance();
            eventStartDate.set(year, month - 1, day);
            eventStartDate.set(Calendar.HOUR, 0);
            eventStartDate.set(Calendar.MINUTE, 1);
            eventStartDate.set(Calendar.SECOND, 0);
            eventStartDate.set(Calendar.MILLISECOND, 0);
            Calendar currDate = Calendar.getInstance();
            currDate.setTime(date);
            currDate.set(Calendar.HOUR, 0);
            currDate.set(Calendar.MINUTE, 0);
            currDate.set(Calendar.SECOND, 0);
            currDate.set(Calendar.MILLISECOND, 0);

            // Appointments match on year, month and day only; their time is padded as on the alarm
            // screen, 9:5 becoming 09:05.
            if (eventStartDate.get(Calendar.YEAR) == currDate.get(Calendar.YEAR) && eventStartDate.get(Calendar.MONTH) == currDate.get(Calendar.MONTH) && eventStartDate.get(Calendar.DAY_OF_MONTH) == currDate.get(Calendar.DAY_OF_MONTH)) {

                String currTime = e.getTime();
                String[] currTimes = currTime.split(":");
                String hour = currTimes[0];
                if (hour.length() == 1)
                    hour = "0" + hour;
                String minute = currTimes[1];
                if (minute.length() == 1)
                    minute = "0" + minute;
                aux += e.getName() + " - " + hour + ":" + minute + "\n";
                message += aux;
            }
        }

        // The close button has no action of its own; an AlertDialog button dismisses the dialog
        // anyway.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reminders);
        builder.setMessage(message)
                .setPositiveButton(R.string.closeapp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.show();
    }

    /**
     * Frequency 0 with no day interval matches every day; frequency 2 uses the weekday flags;
     * frequency 1, or a positive daysInterval with any other frequency, steps from the start date.
     * Because the branches are else-if, a frequency 2 medicine never reaches the interval check,
     * and any other combination matches nothing.
     */
    private boolean isFrequencyMatch(int frequency, Calendar currDate, int daysInterval, Medicine m, Calendar originDate) {
        if(frequency==0 && daysInterval == 0)
            return true;
        else if (frequency == 2) {
            boolean checked = checkWeekDay(m, currDate);
            if (checked)
                return true;
        }
        else if (frequency==1 || daysInterval>0) {
            boolean checked = isIntervalValid(currDate, originDate, daysInterval);
            if (checked)
                return true;
        }
        return false;
    }

    /**
     * The start day always matches; otherwise startDate walks forward from the origin in
     * daysInterval steps while before currDate. With the start on day 1 and an interval of 3, day
     * 7 is reached via 1, 4, 7 and matches, while day 8 stops at 10 and fails.
     */
    private boolean isIntervalValid(Calendar currDateI, Calendar originDateI, int daysInterval) {
        if (isSameDay(currDateI, originDateI))
           return true;
        else {
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(originDateI.getTime());
            // currDate is the caller's Calendar, not a copy, so the 10:50:50 time stays on the
            // caller's object; that later time keeps a step landing on the same day at midnight
            // before it, so the loop still tests that day.
            Calendar currDate = currDateI;
            currDate.set(Calendar.HOUR_OF_DAY, 10);
            currDate.set(Calendar.MINUTE, 50);
            currDate.set(Calendar.SECOND, 50);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            while (startDate.before(currDate)) {
                if (isSameDay(currDate, startDate))
                    return true;
                startDate.add(Calendar.DATE, daysInterval);
            }

            return false;
        }
    }

    private boolean isReminderActive(Calendar startDate, int numberOfDays, Calendar currDate, int recurency, boolean checkTodayDate) {
        // With checkTodayDate false the start-date test is skipped, which setDates uses as it
        // walks forward from the start itself.
        if (!checkTodayDate || !startDate.after(currDate)) {
            // Recurrency 0 means no end, so any day from the start on is active.
            if (recurency == 0)
                return true;
            else {
                // The last active day is the start plus numberOfDays-1: a five-day course from day
                // 1 ends on day 5, which still counts through the same-day test even after its
                // midnight limit; 0 or 1 days leaves only the start day.
                Calendar limitDate = Calendar.getInstance();
                limitDate.setTime(startDate.getTime());
                if (numberOfDays > 1)
                    limitDate.add(Calendar.DATE, numberOfDays-1);

                if (currDate.before(limitDate))
                    return true;
                else if (isSameDay(limitDate, currDate))
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares calendar fields only, so the time of day is ignored.
     */
    private boolean isSameDay(Calendar limitDate, Calendar currDate) {
        return limitDate.get(Calendar.YEAR) == currDate.get(Calendar.YEAR) &&
                limitDate.get(Calendar.MONTH) == currDate.get(Calendar.MONTH) &&
                limitDate.get(Calendar.DAY_OF_MONTH) == currDate.get(Calendar.DAY_OF_MONTH);
    }

    private boolean checkWeekDay(Medicine m, Calendar cal) {
        String weekdaysString = m.getWeekdays();
        String[] weekdays = weekdaysString.split(",");
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Weekday flags are a comma-separated list indexed by DAY_OF_WEEK-1, and Calendar counts
        // Sunday as 1, so the first flag is Sunday; only text equal to true, ignoring case, counts
        // as set.
        boolean isDay = Boolean.parseBoolean(weekdays[day - 1]);
        if (isDay)
            return true;
        else {
            return false;
        }
    }

    private boolean isReminderToday(Date date) {
        // Linear scan because the map keys carry times of day, so a direct lookup by the tapped
        // Date would miss.
        for (Map.Entry<Date,Drawable> e : dates.entrySet()) {
            Date d = e.getKey();
            Calendar dCal = Calendar.getInstance();
            dCal.setTime(d);
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            if (dCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) && dCal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) && dCal.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH))
                return true;
        }
        return false;
    }

    private void getReminders() throws ParseException {

        // A separate helper is opened and closed around each query; both lists are kept for
        // setDates and openPopUp.
        db = new MedicineOpenHelper(getApplicationContext(), null,null, Util.getDatabaseVersion());
        db.getWritableDatabase();
        medicines = db.getMedicineByStartDate();
        db.close();

        db = new MedicineOpenHelper(getApplicationContext(), null,null, Util.getDatabaseVersion());
        db.getWritableDatabase();
        events = db.getAppointmentByStartDate();
        db.close();
    }

    private void setDates() {
        // Eight colors handed out in turn; selectColor runs on across medicines and then
        // appointments, wrapping to 0 after index 7, so the tenth item overall reuses the second
        // color.
        int[] rgb = new int[8];
        rgb[0] = Color.parseColor("#DC2348");
        rgb[1] = Color.parseColor("#F7FC3F");
        rgb[2] = Color.parseColor("#8AEF42");
        rgb[3] = Color.parseColor("#42EFE1");
        rgb[4] = Color.parseColor("#428DEF");
        rgb[5] = Color.parseColor("#AE42EF");
        rgb[6] = Color.parseColor("#EF42C2");
        rgb[7] = Color.parseColor("#CC4100");

        int selectColor = -1;
        GradientDrawable shape;

        for (Medicine m : medicines) {
            selectColor++;
            if (selectColor == 8)
                selectColor = 0;
            shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(rgb[selectColor]);
            int recurrence = m.getRecurrency();
            int numberOfDays;
            // Medicines with no end are marked only for their first 500 days from the start date.
            if (recurrence == 0)
                numberOfDays = 500;
            else
                numberOfDays = m.getDays();
            int frequency = m.getFrequency();
            int daysInterval = m.getDaysInterval();
            String startDate = m.getStartDate();
            String[] originDates = startDate.split("-");
            int day = Integer.parseInt(originDates[2]);
            int month = Integer.parseInt(originDates[1]);
            int year = Integer.parseInt(originDates[0]);
            Calendar originDate = Calendar.getInstance();
            originDate.set(year, month - 1, day);
            originDate.set(Calendar.HOUR_OF_DAY, 0);
            originDate.set(Calendar.MINUTE, 0);
            originDate.set(Calendar.SECOND, 0);
            originDate.set(Calendar.MILLISECOND, 0);
            Calendar currDate = Calendar.getInstance();
            currDate.setTime(originDate.getTime());

            // Walks each day of the course from the start; a later medicine producing an equal
            // Date key replaces the earlier color.
            for (int i = 0; i < numberOfDays; i++) {
                if (isReminderActive(originDate, numberOfDays, currDate, recurrence, false))
                {
                    if (isFrequencyMatch(frequency, currDate, daysInterval, m, originDate))
                        dates.put(currDate.getTime(), shape);
                }
                currDate.add(Calendar.DATE, 1);
            }
        }

        for (Event e : events)
        {
            selectColor++;
            if (selectColor == 8)
                selectColor = 0;
            shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(rgb[selectColor]);

            String eventDate = e.getDate();
            String[] eventDay = eventDate.split("-");
            int day = Integer.parseInt(eventDay[2]);
            int month = Integer.parseInt(eventDay[1]);
            int year = Integer.parseInt(eventDay[0]);
            Calendar eventStartDate = Calendar.getInstance();
            eventStartDate.set(year, month - 1, day);
            // Appointment keys sit at minute 1 while medicine keys sit at minute 0 or 50, so
            // medicine days never block the put below; an earlier appointment on the same day
            // built the same way keeps its color.
            eventStartDate.set(Calendar.HOUR, 0);
            eventStartDate.set(Calendar.MINUTE, 1);
            eventStartDate.set(Calendar.SECOND, 0);
            eventStartDate.set(Calendar.MILLISECOND, 0);

            if (dates.get(eventStartDate.getTime()) == null)
                dates.put(eventStartDate.getTime(), shape);
        }
    }
}

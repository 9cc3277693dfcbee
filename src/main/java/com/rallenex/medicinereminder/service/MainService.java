/*
 * Rebuilds the AlarmManager alarms for medicine doses and appointments from the database on each
 * intent it handles. onCreate puts the service in the foreground on Android O and later.
 * onHandleIntent then cancels each medicine's block of 24 request codes, and uses isForTomorrow,
 * isReminderActive, isFrequencyMatch and isLastDay to pick which dose times of today or tomorrow
 * to arm through programAlarm. programAlarm spreads same-second doses apart using scheduledAlarms,
 * which lasts for one pass. Appointments are then cancelled, re-armed if still ahead, and the
 * wakeful intent is completed.
 */
package com.rallenex.medicinereminder.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.receiver.AlarmReceiver;
import com.rallenex.medicinereminder.receiver.AppointmentReceiver;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, which is
 * the only thread that touches scheduledAlarms.
 */
public class MainService extends IntentService {
    /**
     * Appointment request codes are derived from it so they sit well above the medicine codes,
     * which run from id*24-1 upward.
     */
    private static final int REQUEST_ID_MULTIPLE = 400000;
    /**
     * Must match the channel StartAlarmService creates before it starts this service on Android O
     * and later, because the foreground notification is posted to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "medicineTimeService";
    /**
     * Dose notifications use the medicine id and appointment ones the alarm's code, a multiple of
     * 400000; neither reaches this id.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = Integer.MAX_VALUE;

    List<Medicine> medicines = null;

    /**
     * Holds the unshifted times scheduled so far in this pass, for getConflicts. Each pass starts
     * it empty, so an earlier pass's times are not counted again.
     */
    List<Calendar> scheduledAlarms = new ArrayList<Calendar>();

    public MainService(){
        super("MainService is up!");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // build your persistent notification
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service launched with startForegroundService must call startForeground soon after
            // or the system stops it. StartAlarmService launches it that way on these versions, so
            // this happens at creation, before any intent is handled.
            startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID_SERVICE)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_pill)
                    .setContentTitle("App is running in background")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        }
    }


    @Override
    public void onHandleIntent(final Intent intent){

        // The work runs on the service's worker thread before onHandleIntent returns, so passes for
        // intents delivered one after another never overlap. The wake lock is released once the
        // work is done.
        new Runnable() {
            @Override
            public void run() {
                scheduledAlarms.clear();
                MedicineOpenHelper db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                db.getWritableDatabase();
                try {

                    List<Medicine> medicines = db.getMedicineByName();
                    // The list is already in memory, so the helper is closed before the alarm work
                    // instead of staying open through it.
                    db.close();

                    for(Medicine m : medicines) {

                        // Each medicine owns 24 request codes starting at id*24-1. Id 1 gets 23 to
                        // 46 and id 2 gets 47 to 70, so the blocks touch but do not overlap. All
                        // 24 are cancelled first, so dose times removed since the last pass stop
                        // firing.
                        int index = (m.getId() * 24) - 1;

                        for(int j=0;j<24;j++){
                            destroyAlarm(index);
                            index++;
                        }

                        int days = m.getDays();
                        int recurrency = m.getRecurrency();
                        int frequency = m.getFrequency();
                        int daysInterval = m.getDaysInterval();
                        String weekdays = m.getWeekdays();
                        String intervalS = m.getInterval();
                        // Dose times are comma-separated hour:minute pairs; "08:00,20:30" gives
                        // two doses, and each armed one takes the next code of the block.
                        String[] timesArray = intervalS.split(",");


                        //Getting today date
                        Calendar today = Calendar.getInstance();

                        String start = m.getStartDate();
                        // The start date splits as year, month, day; the month in the string
                        // counts from 1, hence the -1 when it is set.
                        String[] startArrays = start.split("-");
                        int startDay = Integer.parseInt(startArrays[2]);
                        int startMonth = Integer.parseInt(startArrays[1]);
                        int startYear = Integer.parseInt(startArrays[0]);

                        Calendar startCal = Calendar.getInstance();
                        startCal.set(startYear, startMonth-1, startDay);
                        // Zeroing the time puts the start at midnight, so comparisons against the
                        // current moment treat the whole start day as begun.
                        startCal.set(Calendar.HOUR_OF_DAY, 0);
                        startCal.set(Calendar.MINUTE, 0);
                        startCal.set(Calendar.SECOND, 0);
                        startCal.set(Calendar.MILLISECOND, 0);

                        // A paused medicine already had its alarms cancelled above, so skipping it
                        // here leaves it silent.
                        if(m.getPaused() == 0) {

                            // While the start is tomorrow, isReminderActive still sees it as in
                            // the future and arms nothing today. Tomorrow's doses are armed here
                            // instead, so only one of the two branches arms on a pass and both can
                            // reuse the same code block.
                            if(isForTomorrow(startCal, today)) {
                                setTomorrowAlarm(m, startCal);
                            }

                            if(isReminderActive(startCal, days, today, recurrency)) {
                                // The cancel loop advanced index by 24, so it goes back to the
                                // start of the block.
                                index = (m.getId() * 24) - 1;
                                if (isFrequencyMatch(frequency, today, daysInterval, m, startCal)) {

                                    for (int j = 0; j < timesArray.length; j++) {

                                        String timeArray[] = timesArray[j].split(":");

                                        int hours = Integer.parseInt(timeArray[0]);
                                        int minutes = Integer.parseInt(timeArray[1]);

                                        Calendar myAlarm = Calendar.getInstance();
                                        myAlarm.set(Calendar.HOUR_OF_DAY, hours);
                                        myAlarm.set(Calendar.MINUTE, minutes);
                                        myAlarm.set(Calendar.SECOND, 0);
                                        // On the course's last day a passed dose is not moved to
                                        // tomorrow. Seconds are 59 only for the comparison, so a
                                        // dose in the current minute still counts. At 08:00:30 a
                                        // dose of 08:00 becomes 08:00:59, which is after now, so
                                        // it is armed at 08:00:00, a past time that AlarmManager
                                        // fires at once.
                                        if (isLastDay(recurrency, startCal, today, days)) {
                                            myAlarm.set(Calendar.SECOND, 59);
                                            if (myAlarm.after(today)) {
                                                myAlarm.set(Calendar.SECOND, 0);
                                                programAlarm(myAlarm, index++, timesArray[j], m);
                                            }
                                        } else if (!myAlarm.before(today)) {
                                            programAlarm(myAlarm, index++, timesArray[j], m);
                                        } else {
                                            // Tomorrow starts from today's instant, so the
                                            // frequency check below looks at the next calendar
                                            // day.
                                            Calendar tomorrow = Calendar.getInstance();
                                            tomorrow.setTime(today.getTime());
                                            tomorrow.add(Calendar.DATE, 1);

                                            // A passed time moves to tomorrow only when
                                            // tomorrow is one of the schedule's days.
                                            if (isFrequencyMatch(frequency, tomorrow, daysInterval, m, startCal)){
                                                Calendar tomorrowAlarm = Calendar.getInstance();
                                                tomorrowAlarm.setTime(myAlarm.getTime());
                                                tomorrowAlarm.add(Calendar.DATE, 1);
                                                programAlarm(tomorrowAlarm, index++, timesArray[j], m);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    AlarmReceiver.completeWakefulIntent(intent);
                }

                //Appointment alarms

                db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                db.getWritableDatabase();

                try {
                    List<Event> events = db.getAppointmentByName();
                    db.close();

                    for (Event e : events) {

                        // Appointment dates are year-month-day and times are hour:minute.
                        String[] datesArray = e.getDate().split("-");
                        String[] timesArray = e.getTime().split(":");
                        // The cancel code is the scheduled one: the event id times 400000.
                        int index = e.getId() * REQUEST_ID_MULTIPLE;
                        // The old alarm is cancelled before the date check, so an appointment
                        // already past stays disarmed.
                        destroyAlarmAppointment(index);

                        int day = Integer.parseInt(datesArray[2]);
                        int month = Integer.parseInt(datesArray[1]);
                        int year = Integer.parseInt(datesArray[0]);

                        int hour = Integer.parseInt(timesArray[0]);
                        int minute = Integer.parseInt(timesArray[1]);

                        //Getting today date
                        Calendar today = Calendar.getInstance();

                        Calendar myAlarm = Calendar.getInstance();
                        myAlarm.set(year, month - 1, day);
                        myAlarm.set(Calendar.HOUR_OF_DAY, hour);
                        myAlarm.set(Calendar.MINUTE, minute);
                        myAlarm.set(Calendar.SECOND, 0);

                        if(today.before(myAlarm))
                            programAlarmAppointment(myAlarm, e);
                    }
                    // If the intent came from startWakefulService, this releases the wake lock
                    // held for it. An intent started as a foreground service carries no wake lock,
                    // so the call has no effect.
                    AlarmReceiver.completeWakefulIntent(intent);

                } catch (ParseException e) {
                    e.printStackTrace();
                    AlarmReceiver.completeWakefulIntent(intent);

                }
            }
        }.run();
    }

    /**
     * Arms every dose time on tomorrow's date when tomorrow fits the frequency, with codes from
     * the start of the medicine's block. It needs no passed-time check, since all of tomorrow is
     * ahead.
     */
    private void setTomorrowAlarm(Medicine m, Calendar startCal){
        int frequency = m.getFrequency();
        int daysInterval = m.getDaysInterval();
        String intervalS = m.getInterval();
        String[] timesArray = intervalS.split(",");
        Calendar tomorrowDate = Calendar.getInstance();
        tomorrowDate.add(Calendar.DATE, 1);

        int index = (m.getId() * 24) - 1;

        if (isFrequencyMatch(frequency, tomorrowDate, daysInterval, m, startCal)) {

            for (int j = 0; j < timesArray.length; j++) {

                String timeArray[] = timesArray[j].split(":");

                int hours = Integer.parseInt(timeArray[0]);
                int minutes = Integer.parseInt(timeArray[1]);

                Calendar myAlarm = Calendar.getInstance();
                myAlarm.setTime(tomorrowDate.getTime());

                myAlarm.set(Calendar.HOUR_OF_DAY, hours);
                myAlarm.set(Calendar.MINUTE, minutes);
                myAlarm.set(Calendar.SECOND, 0);
                programAlarm(myAlarm, index++, timesArray[j], m);


            }
        }
    }

    /**
     * Compares only year, month and day, so the time of day is ignored. On a year's last day
     * tomorrow falls in the next year, which the year field catches.
     */
    private boolean isForTomorrow(Calendar startCal, Calendar today){
        Calendar tomorrowDate = Calendar.getInstance();
        tomorrowDate.setTime(today.getTime());
        tomorrowDate.add(Calendar.DATE, 1);

        if (tomorrowDate.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) && tomorrowDate.get(Calendar.MONTH) == startCal.get(Calendar.MONTH) &&
                tomorrowDate.get(Calendar.DAY_OF_MONTH)  == startCal.get(Calendar.DAY_OF_MONTH)){
            return true;
        }
        return false;
    }

    /**
     * Recurrency 0 means the course has no end, so no day is the last. Otherwise the last day is
     * start plus days-1: with days 7 it is start+6, and days of 1 or less leave it on the start
     * day.
     */
    private boolean isLastDay(int recurrency, Calendar startCal, Calendar today, int days){

        if(recurrency == 0)
            return false;

        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(startCal.getTime());

        if(days > 1)
            lastDay.add(Calendar.DATE, days - 1);

        if(isSameDay(lastDay, today))
            return true;

        return false;
    }

    /**
     * Frequency 0 with no interval means every day, and 2 reads the weekday flags. Frequency 1, or
     * any positive interval, uses the day-interval rule. A frequency-2 day with its flag off
     * yields false, as does any other frequency with interval 0.
     */
    private boolean isFrequencyMatch(int frequency, Calendar today, int daysInterval, Medicine m, Calendar startCal){
        if(frequency == 0 && daysInterval == 0)//every day selected
            return true;

        if(frequency == 2)//week days
        {
            if(checkWeekDay(m, today))
                return true;
        }
        else if(frequency == 1 || daysInterval > 0){//every X days

            return isIntervalValid(today, startCal, daysInterval);
        }

        return false;
    }

    /**
     * Steps forward from the start day by daysInterval days until it reaches today; with interval
     * 3 it matches start, start+3, start+6. The loop sits at midnight while todayNoTime keeps the
     * current time, so today itself is still visited. A start after today returns false.
     */
    private boolean isIntervalValid(Calendar today, Calendar startCal, int daysInterval){

        Calendar todayNoTime = Calendar.getInstance();
        todayNoTime.setTime(today.getTime());

        if(isSameDay(todayNoTime, startCal)) {
            return true;
        }
        else {
            Calendar loop = Calendar.getInstance();
            loop.setTime(startCal.getTime());
            loop.set(Calendar.HOUR_OF_DAY, 0);
            loop.set(Calendar.MINUTE , 0);
            loop.set(Calendar.SECOND, 0);

            // An interval of 0 becomes 1, since adding 0 days would never advance the loop.
            daysInterval = daysInterval == 0 ? 1 : daysInterval;

            while(loop.before(todayNoTime)) {
                if (isSameDay(todayNoTime, loop))
                    return true;
                loop.add(Calendar.DATE, daysInterval);
            }
        }

        return false;
    }

    /**
     * The start is at midnight, so it is after now only on a later day. Recurrency 0 means no end
     * date. Otherwise the reminder runs through start+days-1 inclusive; with days 5 that is
     * start+4, and on that day the same-day check keeps it active after midnight.
     */
    private boolean isReminderActive(Calendar startCal, int days, Calendar todayDate, int recurrency){

        if(startCal.after(todayDate))
            return false;

        if(recurrency == 0)
            return true;

        Calendar newDate = Calendar.getInstance();
        newDate.setTime(startCal.getTime());
        if(days > 1)
            newDate.add(Calendar.DATE, days - 1);
        else
            newDate.add(Calendar.DATE, days - 1);

        if(todayDate.before(newDate)){
            return true;
        }
        else if(isSameDay(newDate, todayDate)){
            return true;
        }
        return false;
    }

    /**
     * Compares the date fields in each calendar's own time zone, ignoring hours and smaller
     * fields.
     */
    private boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * The weekday string holds seven comma-separated booleans indexed from Sunday, since
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Only "true", in any letter case,
     * enables a day.
     */
    private boolean checkWeekDay(Medicine m ,Calendar date){
        int dayOfTheWeek = date.get(Calendar.DAY_OF_WEEK);
        String weekdayS = m.getWeekdays();
        String[] weekDays = weekdayS.split(",");

        if(Boolean.parseBoolean(weekDays[dayOfTheWeek-1]))
            return true;

        return false;
    }

    /**
     * With the ShowAlertDialog preference on, as it is by default, a dose on the same second as k
     * doses already armed this pass moves k minutes and 10 seconds later. Three doses at 08:00:00
     * fire at 08:00:00, 08:01:10 and 08:02:10.
     */
    private void programAlarm(Calendar calendar, int index, String time, Medicine medicine){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if(prefs.getBoolean("ShowAlertDialog", true)) {

            if (scheduledAlarms.size() == 0) {
                Calendar newCal = Calendar.getInstance();
                newCal.setTime(calendar.getTime());
                scheduledAlarms.add(newCal);
            } else {
                int conflicts = getConflicts(calendar);
                Calendar newCal = Calendar.getInstance();
                newCal.setTime(calendar.getTime());
                scheduledAlarms.add(newCal);

                if (conflicts > 0) {
                    calendar.add(Calendar.MINUTE, conflicts);
                    calendar.add(Calendar.SECOND, 10);
                }
            }
        }

        Intent myIntent = new Intent(getApplicationContext(), TakeMedicineReceiver.class);
        // The time extra keeps the dose time as written even when the alarm was shifted, and code
        // repeats the request code.
        myIntent.putExtra("id", medicine.getId());
        myIntent.putExtra("time", time);
        myIntent.putExtra("code", index);

        // Intent matching ignores extras, so the request code alone keeps each dose's
        // PendingIntent separate. FLAG_UPDATE_CURRENT lets a later pass reuse a code and replace
        // the stored extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), index, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        // From API 19 plain set may be batched, and from API 23 Doze defers alarms, so the exact
        // and allow-while-idle variants are used where the Util checks permit.
        if (Util.isMarshmallowOrSuperior())
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else if (Util.isKitKatOrSuperior())
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Counts recorded times that equal this one down to the second; milliseconds are not compared.
     */
    private int getConflicts(Calendar calendar){
        int conflicts = 0;
        for (int i=0;i<scheduledAlarms.size(); i++){

            if(calendar.get(Calendar.YEAR) == scheduledAlarms.get(i).get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == scheduledAlarms.get(i).get(Calendar.MONTH) &&
                    calendar.get(Calendar.DAY_OF_MONTH)  == scheduledAlarms.get(i).get(Calendar.DAY_OF_MONTH)){

                if(calendar.get(Calendar.HOUR_OF_DAY) == scheduledAlarms.get(i).get(Calendar.HOUR_OF_DAY) &&
                        calendar.get(Calendar.MINUTE)  == scheduledAlarms.get(i).get(Calendar.MINUTE) &&
                        calendar.get(Calendar.SECOND)  == scheduledAlarms.get(i).get(Calendar.SECOND)){
                    conflicts++;
                }
            }
        }
        return conflicts;
    }


    /* Appointments */
    private void programAlarmAppointment(Calendar calendar, Event event){

        // The request code and code extra are the event id times 400000, the same value the cancel
        // in onHandleIntent uses; event 2 gets 800000. Ids above 5368 exceed the int range and
        // wrap.
        Intent myIntent = new Intent(getApplicationContext(), AppointmentReceiver.class);
        myIntent.putExtra("id", event.getId());
        myIntent.putExtra("code", event.getId() * REQUEST_ID_MULTIPLE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), event.getId() * REQUEST_ID_MULTIPLE, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        if (Util.isMarshmallowOrSuperior())
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else if (Util.isKitKatOrSuperior())
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Builds a PendingIntent that matches the dose alarm by receiver class and request code,
     * ignoring extras, and cancels that alarm.
     */
    private void destroyAlarm(int index){

        Intent myIntent = new Intent(getApplicationContext(), TakeMedicineReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), index, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    private void destroyAlarmAppointment(int index){

        Intent myIntent = new Intent(getApplicationContext(), AppointmentReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), index, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }
}

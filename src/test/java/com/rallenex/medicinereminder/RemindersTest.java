/*
 * Tests how reminders are scheduled and delivered. This covers the boot broadcast, MainService
 * setting dose and appointment alarms, and the receivers that turn an alarm into a notification
 * or, with the "ShowAlertDialog" preference, a ringing screen, along with the actions on those.
 * Alarms are read from the shadow AlarmManager and compared as maps from request code to trigger
 * time in whole seconds, built with times and at. A started service is run by runStartedService,
 * which builds it, idles every looper and joins the threads it started. setUp makes the default
 * ringtone playable for 30 s and records every MediaPlayer created, so tests can check that a
 * sound plays or that no player was made.
 */
package com.rallenex.medicinereminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.receiver.AlarmReceiver;
import com.rallenex.medicinereminder.receiver.AppointmentReceiver;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.service.StartAlarmService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in setUp; a test reads players.get(0) as the first player
     * any screen made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Fixtures.morningClock();
        // Registers the default ringtone as media 30000 ms long with no preparation delay, so a
        // player given that URI can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // Boot reaches StartAlarmService through the manifest, which arms the hourly check and
    // starts MainService; MainService schedules today's and tomorrow's doses and coming appointments.
    @Test
    public void bootArmsHourlyCheckAndSchedulesDosesAndAppointments() throws Exception {
        // Zinc is stored first as id 1 and the paused Aspirin as id 2; only Zinc's doses and the
        // coming appointment are expected to get alarms, not the paused medicine or yesterday's
        // appointment.
        Medicine paused = Fixtures.medicine("Aspirin", "22:00");
        paused.setPaused(1);
        Fixtures.add(Fixtures.medicine("Zinc", "8:00,23:00"), paused);
        appointment("Dentist", Fixtures.day(1), "9:30");
        appointment("Past", Fixtures.day(-1), "9:30");

        List<String> bootReceivers = new ArrayList<>();
        // Checks that the manifest registers StartAlarmService for BOOT_COMPLETED before sending
        // it, so the broadcast is shown to arrive through that registration.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0)) {
            bootReceivers.add(info.activityInfo.name);
        }
        assertTrue(bootReceivers.contains(StartAlarmService.class.getName()));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        List<ScheduledAlarm> hourly = alarms(AlarmReceiver.class);
        // Exactly one repeating check is expected: the interval of 3600000 ms is one hour, and its
        // first trigger at(1, 0, 0, 0) is the coming midnight.
        assertEquals(1, hourly.size());
        assertEquals(3600000L, hourly.get(0).getIntervalMs());
        assertEquals(at(1, 0, 0, 0), hourly.get(0).getTriggerAtMs() / 1000);
        runStartedService();

        // Expected for Zinc: code 23 at tomorrow's 8:00 and code 24 at today's 23:00; the
        // appointment tomorrow at 9:30 gets code 400000.
        assertEquals(times(23, at(1, 8, 0, 0), 24, at(0, 23, 0, 0)), codes(TakeMedicineReceiver.class));
        List<String> extras = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms(TakeMedicineReceiver.class)) {
            Intent dose = shadowOf(alarm.operation).getSavedIntent();
            extras.add(dose.getIntExtra("id", -1) + " " + dose.getStringExtra("time") + " " + dose.getIntExtra("code", -1));
        }
        // Sorted as strings, so "1 23:00 24" comes before "1 8:00 23" because '2' precedes '8'.
        Collections.sort(extras);
        assertEquals(Arrays.asList("1 23:00 24", "1 8:00 23"), extras);
        assertEquals(times(400000, at(1, 9, 30, 0)), codes(AppointmentReceiver.class));

        // Firing the hourly alarm's PendingIntent must start MainService again.
        hourly.get(0).operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(MainService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    // A dose alarm stores an untaken event and posts a notification whose tap opens the
    // dose screen with its details and buttons.
    @Test
    public void doseAlarmStoresEventAndPostsNotificationThatOpensDoseScreen() throws Exception {
        Fixtures.add(Fixtures.medicine("Zinc", "23:00"));
        // The alarm intent is sent straight to the receiver with id 1, time 23:00 and code 23,
        // matching the values of a dose alarm; it must store event 1 as not taken.
        context.sendBroadcast(doseAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(0, db().getEventById(1).getTaken());

        runMainService();
        Notification notification = notification(1);
        // The action order is taken, snooze, close, which the next test relies on by index.
        assertEquals(Arrays.asList(context.getString(R.string.taken), context.getString(R.string.notification_snooze),
                context.getString(R.string.closeapp)), titles(notification));
        notification.contentIntent.send();
        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), screen.getComponent().getClassName());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, screen).setup().get();
        assertEquals("Zinc", text(activity.findViewById(R.id.tvNotMedName)));
        assertEquals("23:00", text(activity.findViewById(R.id.tvNotMedTime)));
        // The stock shown ends with 10, and taking the dose lowers it to 9, marks event 1 taken
        // and removes notification 1.
        assertTrue(text(activity.findViewById(R.id.tvStock)).endsWith(": 10"));

        activity.findViewById(R.id.btnTaken).performClick();
        assertEquals(1, db().getEventById(1).getTaken());
        assertEquals(9, db().getMedicineById(1).getStock());
        assertNull(notification(1));
        assertTrue(activity.isFinishing());
    }

    // The notification's snooze, taken and close actions, through NotificationService.
    @Test
    public void notificationActionsSnoozeMarkTakenAndMarkNotTaken() throws Exception {
        Fixtures.add(Fixtures.medicine("Zinc", "23:00"));
        context.sendBroadcast(doseAlarm());
        ShadowLooper.idleMainLooper();
        Notification.Action[] actions = notification(1).actions;

        // now is read before the snooze, so the 600 s delay is measured from a time no later than
        // when the service ran; 5 s of slack covers the gap.
        long now = System.currentTimeMillis();
        runService(actions[1].actionIntent);
        assertNull(notification(1));
        List<ScheduledAlarm> snooze = alarms(TakeMedicineReceiver.class);
        assertEquals(1, snooze.size());
        assertEquals(600.0, (snooze.get(0).getTriggerAtMs() - now) / 1000.0, 5);
        // The snooze alarm keeps the dose's request code 23 and medicine id 1.
        assertEquals(23, shadowOf(snooze.get(0).operation).getRequestCode());
        assertEquals(1, shadowOf(snooze.get(0).operation).getSavedIntent().getIntExtra("id", -1));
        assertEquals(context.getString(R.string.remind10Toast), ShadowToast.getTextOfLatestToast());

        runService(actions[0].actionIntent);
        assertEquals(1, db().getEventById(1).getTaken());
        assertEquals(9, db().getMedicineById(1).getStock());

        // Close marks the event not taken but leaves the stock at 9; the earlier decrement is not
        // undone.
        runService(actions[2].actionIntent);
        assertEquals(0, db().getEventById(1).getTaken());
        assertEquals(9, db().getMedicineById(1).getStock());
    }

    // In alarm mode the alarm screen opens instead of a notification, rings and vibrates.
    @Test
    public void alarmModeOpensAlarmScreenWithSoundAndVibration() throws Exception {
        // With ShowAlertDialog set, the dose alarm is expected to start AlarmActivity and post no
        // notification.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ShowAlertDialog", true).commit();
        Fixtures.add(Fixtures.medicine("Zinc", "23:00"));
        context.sendBroadcast(doseAlarm());
        ShadowLooper.idleMainLooper();
        assertNull(notification(1));

        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        assertEquals("Zinc", text(activity.findViewById(R.id.tvNotMedName)));
        assertEquals("23:00", text(activity.findViewById(R.id.tvNotMedTime)));
        // While the screen is open, the first player created is expected to be playing and the
        // vibrator to be running.
        assertTrue(players.get(0).isPlaying());
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        activity.findViewById(R.id.btnTaken).performClick();
        assertEquals(1, db().getEventById(1).getTaken());
        assertEquals(9, db().getMedicineById(1).getStock());
        assertTrue(activity.isFinishing());
    }

    // Closing a dose screen opened without an event closes it and leaves the history alone.
    @Test
    public void closingADoseScreenWithoutAnEventCloses() throws Exception {
        Fixtures.add(Fixtures.medicine("Zinc", "23:00"));
        // Built with an id and a time but no code extra, and no event was stored beforehand;
        // closing must finish the screen and still leave no events.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(context, NotificationActivity.class).putExtra("id", 1).putExtra("time", "23:00")).setup().get();
        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(db().getEventsByDate().isEmpty());
    }

    // The alarm screens of a medicine and an appointment deleted since their alarms were set close
    // without sound, vibration or a new reminder.
    @Test
    public void alarmScreensOfDeletedRowsCloseSilently() throws Exception {
        // Nothing is stored, so id 1 matches no medicine and no appointment.
        AlarmActivity dose = Robolectric.buildActivity(AlarmActivity.class, new Intent(context, AlarmActivity.class)
                .putExtra("id", 1).putExtra("code", 23).putExtra("time", "23:00")).setup().get();
        AlarmAppointmentActivity appointment = Robolectric.buildActivity(AlarmAppointmentActivity.class,
                new Intent(context, AlarmAppointmentActivity.class).putExtra("id", 1).putExtra("code", 400000)).setup().get();
        assertTrue(dose.isFinishing() && appointment.isFinishing());
        assertTrue(players.isEmpty());
        assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Idling past 61 s covers the 60 s ringing window, showing that neither screen schedules a
        // repeat.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(alarms(TakeMedicineReceiver.class).isEmpty() && alarms(AppointmentReceiver.class).isEmpty());
    }

    // A chosen sound that can't be loaded leaves both alarm screens vibrating, and each reminds
    // again after its 60 s of ringing.
    @Test
    public void alarmScreensWithAMissingSoundStillVibrateAndRemindAgain() throws Exception {
        Uri missing = Uri.parse("content://media/external/audio/media/404");
        // setDataSource on this URI throws the given IOException, and the URI is stored as the
        // chosen sound under "NotSound".
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, missing), new IOException("missing"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("NotSound", missing.toString()).commit();
        Fixtures.add(Fixtures.medicine("Zinc", "23:00"));
        appointment("Dentist", Fixtures.day(1), "9:30");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        Robolectric.buildActivity(AlarmActivity.class, new Intent(context, AlarmActivity.class)
                .putExtra("id", 1).putExtra("code", 23).putExtra("time", "23:00")).setup();
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibrator is stopped between the screens, so the second check shows that the
        // appointment screen started vibration on its own.
        vibrator.cancel();
        Robolectric.buildActivity(AlarmAppointmentActivity.class, new Intent(context, AlarmAppointmentActivity.class)
                .putExtra("id", 1).putExtra("code", 400000)).setup();
        assertTrue(shadowOf(vibrator).isVibrating());
        // After 61 s, each screen is expected to leave one new alarm: code 23 for the dose and
        // 400000 for the appointment.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(Collections.singleton(23L), codes(TakeMedicineReceiver.class).keySet());
        assertEquals(Collections.singleton(400000L), codes(AppointmentReceiver.class).keySet());
    }

    // An appointment alarm: by default a notification (close action, tap opens the details); in
    // alarm mode the ringing appointment screen.
    @Test
    public void appointmentAlarmPostsNotificationOrOpensAlarmScreen() throws Exception {
        // The time "9:5" is expected to show as "09:05". A dose notification is posted too, to
        // check that closing the appointment's notification leaves notification 1 in place.
        appointment("Dentist", Fixtures.day(1), "9:5");
        Fixtures.add(Fixtures.medicine("Zinc", "23:00"));
        context.sendBroadcast(doseAlarm());
        Intent alarm = new Intent(context, AppointmentReceiver.class).putExtra("id", 1).putExtra("code", 400000);
        context.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();

        Notification notification = notification(400000);
        // The appointment notification is posted under its code 400000 and offers only the close
        // action.
        assertEquals(Arrays.asList(context.getString(R.string.closeapp)), titles(notification));
        assertEquals("Zinc", notification(1).extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(NotificationAppointmentActivity.class.getName(), screen.getComponent().getClassName());
        NotificationAppointmentActivity details = Robolectric.buildActivity(NotificationAppointmentActivity.class, screen).setup().get();
        assertEquals("Dentist", text(details.findViewById(R.id.tvName)));
        assertEquals("09:05", text(details.findViewById(R.id.tvTime)));
        runService(notification.actions[0].actionIntent);
        assertNull(notification(400000));
        assertEquals("Zinc", notification(1).extras.getString(Notification.EXTRA_TITLE));

        // The same broadcast is sent again after turning on alarm mode: no notification this time,
        // but the ringing appointment screen instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ShowAlertDialog", true).commit();
        context.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertNull(notification(400000));
        screen = shadowOf(context).getNextStartedActivity();
        assertEquals(AlarmAppointmentActivity.class.getName(), screen.getComponent().getClassName());
        AlarmAppointmentActivity ringing = Robolectric.buildActivity(AlarmAppointmentActivity.class, screen).setup().get();
        assertEquals("Dentist", text(ringing.findViewById(R.id.tvName)));
        assertTrue(players.get(0).isPlaying());
        ringing.findViewById(R.id.buttonClose1).performClick();
        assertTrue(ringing.isFinishing());
    }

    // The mended join: deleting an appointment, or moving it into the past, cancels the alarm that
    // MainService set for it.
    @Test
    public void deletingOrMovingAnAppointmentCancelsItsAlarm() throws Exception {
        appointment("Dentist", Fixtures.day(1), "9:30");
        appointment("Optician", Fixtures.day(1), "11:00");
        runMainService();
        // MainService sets codes 400000 and 800000 for the two appointments.
        assertEquals(new HashSet<>(Arrays.asList(400000L, 800000L)), codes(AppointmentReceiver.class).keySet());

        EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        Fixtures.layout(rows);
        rows.getChildAt(0).performClick();
        // The row is tapped, then menu item id 1 is handed to onContextItemSelected directly and
        // its confirmation accepted; the deleted appointment's alarm under 400000 is expected to
        // go, leaving 800000.
        list.onContextItemSelected(new RoboMenuItem(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new HashSet<>(Arrays.asList(800000L)), codes(AppointmentReceiver.class).keySet());

        // After the delete only Optician remains, so it is the first row by name; dating it
        // yesterday and rerunning MainService is expected to leave no appointment alarm.
        Event moved = db().getAppointmentByName().get(0);
        moved.setDate(Fixtures.day(-1));
        db().updateAppointment(moved);
        runMainService();
        assertTrue(codes(AppointmentReceiver.class).isEmpty());
    }

    // A course is active from its start day through start + days - 1; on its last day passed times
    // are not moved to tomorrow; a course starting tomorrow gets tomorrow's doses; later ones none.
    @Test
    public void courseActiveDaysAndLastDay() throws Exception {
        // These are stored as ids 1 to 4. A start of -2 with 3 days is active on days -2, -1 and
        // 0, so today is its last day and only today's 23:00 is set (code 23). A start of -2 with
        // 2 days ended yesterday. Starting tomorrow gives codes 71 and 72 for tomorrow's 8:00 and
        // 23:00, and starting in two days gives none.
        Fixtures.add(course("Last day today", -2, 3), course("Ended yesterday", -2, 2),
                course("Starts tomorrow", 1, 3), course("Starts later", 2, 3));
        runMainService();
        assertEquals(times(23, at(0, 23, 0, 0), 71, at(1, 8, 0, 0), 72, at(1, 23, 0, 0)),
                codes(TakeMedicineReceiver.class));
    }

    // Every N days counts from the start day and weekdays match today's flag, Sunday first; a
    // passed time is not moved to a day off.
    @Test
    public void everyNDaysAndWeekdayMatching() throws Exception {
        Medicine dueToday = Fixtures.medicine("Every 2 days, due today", "8:00,23:00");
        Medicine dueTomorrow = Fixtures.medicine("Every 2 days, due tomorrow", "20:00");
        for (Medicine m : Arrays.asList(dueToday, dueTomorrow)) {
            m.setFrequency(1);
            m.setDaysInterval(2);
        }
        // Every 2 days from day -2 is due on days -2, 0 and 2, so it gets today's 23:00 as code
        // 23; counted from day -1 it is off today, and no alarm is expected for it.
        dueToday.setStartDate(Fixtures.day(-2));
        dueTomorrow.setStartDate(Fixtures.day(-1));
        Medicine today = weekdays("Today's weekday", "8:00,22:00", true);
        Medicine otherDays = weekdays("Other weekdays", "21:00", false);
        Fixtures.add(dueToday, dueTomorrow, today, otherDays);
        runMainService();
        // The today's-weekday medicine gets today's 22:00 as code 71; its 8:00 and the
        // other-weekdays medicine get nothing.
        assertEquals(times(23, at(0, 23, 0, 0), 71, at(0, 22, 0, 0)), codes(TakeMedicineReceiver.class));
    }

    // In alarm mode, doses set for the same minute are spread out (1 min 10 s, then 2 min 10 s);
    // in notification mode they keep their time.
    @Test
    public void dosesForTheSameMinuteAreStaggeredInAlarmMode() throws Exception {
        Fixtures.add(Fixtures.medicine("A", "23:00"), Fixtures.medicine("B", "23:00"), Fixtures.medicine("C", "23:00"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ShowAlertDialog", true).commit();
        runMainService();
        // A, B and C are ids 1 to 3; in alarm mode the second is moved to 23:01:10 and the third
        // to 23:02:10.
        assertEquals(times(23, at(0, 23, 0, 0), 47, at(0, 23, 1, 10), 71, at(0, 23, 2, 10)),
                codes(TakeMedicineReceiver.class));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ShowAlertDialog", false).commit();
        // The rerun's alarms carry the same request codes, and the map keeps one entry per code,
        // so it shows the second run's times, all at 23:00:00.
        runMainService();
        assertEquals(times(23, at(0, 23, 0, 0), 47, at(0, 23, 0, 0), 71, at(0, 23, 0, 0)),
                codes(TakeMedicineReceiver.class));
    }

    private Medicine course(String name, int startDay, int days) {
        Medicine m = Fixtures.medicine(name, "8:00,23:00");
        m.setStartDate(Fixtures.day(startDay));
        m.setRecurrency(1);
        m.setDays(days);
        return m;
    }

    private Medicine weekdays(String name, String time, boolean today) {
        Medicine m = Fixtures.medicine(name, time);
        m.setFrequency(2);
        String[] flags = new String[7];
        for (int i = 0; i < 7; i++) {
            // Index i stands for DAY_OF_WEEK i + 1, with Sunday at 0. The flag is true only at
            // today's index when today is true, and at every other index otherwise. On a
            // Wednesday, DAY_OF_WEEK is 4, so index 3 is today's.
            flags[i] = String.valueOf(today == (i == Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        }
        m.setWeekdays(String.join(",", flags));
        return m;
    }

    private void appointment(String name, String date, String time) {
        Event e = new Event();
        e.setName(name);
        e.setDescription(name + " description");
        e.setDate(date);
        e.setTime(time);
        MedicineOpenHelper db = db();
        db.addAppointment(e);
        db.close();
    }

    private Intent doseAlarm() {
        return new Intent(context, TakeMedicineReceiver.class).putExtra("id", 1).putExtra("time", "23:00").putExtra("code", 23);
    }

    private static MedicineOpenHelper db() {
        return Fixtures.db();
    }

    /** Local time, plus the given days, in whole seconds. */
    private static long at(int plusDays, int hour, int minute, int second) {
        // Milliseconds are left as the clock had them; dividing by 1000 drops them, which is why
        // all times are compared in whole seconds.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plusDays);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        return c.getTimeInMillis() / 1000;
    }

    private static TreeMap<Long, Long> times(long... codesAndTimes) {
        // Arguments come in code, time pairs; an odd count reads past the end and throws. Map
        // equality in assertEquals ignores the order of insertion.
        TreeMap<Long, Long> map = new TreeMap<>();
        for (int i = 0; i < codesAndTimes.length; i += 2) {
            map.put(codesAndTimes[i], codesAndTimes[i + 1]);
        }
        return map;
    }

    private List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matches on the class named by the saved intent's component.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Request code to trigger time in whole seconds, for the alarms on the given receiver. */
    private TreeMap<Long, Long> codes(Class<?> receiver) {
        TreeMap<Long, Long> map = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms(receiver)) {
            // If two alarms share one request code, only the last one seen is kept.
            map.put((long) shadowOf(alarm.operation).getRequestCode(), alarm.getTriggerAtMs() / 1000);
        }
        return map;
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is posted, which the tests assert after
        // cancelling.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static List<String> titles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private void runMainService() throws Exception {
        context.startService(new Intent(context, MainService.class));
        runStartedService();
    }

    private void runService(PendingIntent action) throws Exception {
        // Sending the action records a service start, which runStartedService then runs.
        action.send();
        runStartedService();
    }

    /**
     * Runs the service the app last started, lets its worker loopers finish, and waits for the
     * threads it started (MainService does its work on its own thread).
     */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        Intent intent = shadowOf(context).getNextStartedService();
        // Snapshot of the threads alive before the service starts, so only the threads it adds are
        // joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // HandlerThreads loop until they are quit, so joining one would only wait out the full
            // 10 s; their loopers were already drained above. Each other new thread gets up to 10
            // s.
            if (!before.contains(thread) && !(thread instanceof HandlerThread)) {
                thread.join(10000);
            }
        }
        // Work that those threads posted back to the main looper runs last.
        ShadowLooper.idleMainLooper();
    }
}

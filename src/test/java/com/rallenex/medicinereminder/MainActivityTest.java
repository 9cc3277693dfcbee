package com.rallenex.medicinereminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.rallenex.medicinereminder.entity.Medicine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixtures.morningClock();
    }

    @Test
    public void firstStartListsMedicinesOpensTutorialAndSetsUpReminders() {
        Medicine paused = Fixtures.medicine("Aspirin", "11:30");
        paused.setPaused(1);
        Fixtures.add(paused, Fixtures.medicine("Zinc", "8:00,23:00"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        Fixtures.layout(list);
        assertTrue(name(list, 0).startsWith("Zinc"));
        assertTrue(name(list, 1).startsWith("Aspirin"));

        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("medicineTime"));
        assertNotNull(notifications.getNotificationChannel("medicineTimeService"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(3600000L, alarms.getNextScheduledAlarm().getIntervalMs());

        boolean warning = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            warning |= dialog.isShowing() && shadowOf(dialog).getTitle().toString()
                    .equals(context.getString(R.string.warning));
        }
        assertTrue(warning);
    }

    @Test
    public void closedTutorialIsNotShownAgain() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.btnClose).performClick();
        assertTrue(tutorial.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upArrowReturnsToTheMedicineList() {
        for (Class<? extends Activity> screen : Arrays.asList(EventListActivity.class, AlarmsActivity.class, RewardActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(screen.getSimpleName(), shadowOf(activity).clickMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), activity.getParentActivityIntent().getComponent().getClassName());
        }
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvMedicineName)).getText().toString();
    }
}

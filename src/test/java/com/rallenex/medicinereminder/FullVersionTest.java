package com.rallenex.medicinereminder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.rallenex.medicinereminder.google.util.IabResult;
import com.rallenex.medicinereminder.google.util.PaidInventory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullVersionTest {

    private static final String SKU_PREMIUM = "medicine_time_ads_removal";

    private final Context context = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        Fixtures.morningClock();
        prefs.edit().putBoolean("tutorial", true).commit();
    }

    @Test
    public void watchedVideoIsCounted() {
        RewardActivity reward = openReward(start(), 6);
        TextView left = (TextView) reward.findViewById(R.id.tvVideosWatched);
        assertTrue(left.getText().toString().endsWith(": 30"));

        watch(reward);

        assertEquals(1, prefs.getInt("watchedVideos", 0));
        assertEquals(Fixtures.day(0), prefs.getString("lastWatched", ""));
        assertTrue(left.getText().toString().endsWith(": 29"));
        assertFalse(prefs.getBoolean("isPremium", false));
    }

    @Test
    public void atMostThreeVideosADay() {
        RewardActivity reward = openReward(start(), 6);
        for (int i = 0; i < 4; i++) {
            watch(reward);
        }
        assertEquals(3, prefs.getInt("watchedVideos", 0));
        assertEquals(context.getString(R.string.video_ads_activity5), ShadowToast.getTextOfLatestToast());

        // The next day the count of the day starts again.
        prefs.edit().putString("lastWatched", Fixtures.day(-1)).commit();
        watch(reward);
        assertEquals(4, prefs.getInt("watchedVideos", 0));
        assertEquals(1, prefs.getInt("watchedToday", 0));
    }

    @Test
    public void thirtiethVideoMakesPremium() {
        prefs.edit().putInt("watchedVideos", 29).commit();
        MainActivity main = start();
        RewardActivity reward = openReward(main, 6);

        watch(reward);

        assertTrue(prefs.getBoolean("isPremium", false));
        String congratz = context.getString(R.string.video_ads_congratz);
        assertEquals(congratz, ((TextView) reward.findViewById(R.id.tvVideosWatched)).getText().toString());
        assertEquals(congratz, ShadowToast.getTextOfLatestToast());

        // Opening the screen again keeps the premium the videos earned, though the store answers unpaid.
        openReward(main, 6);
        assertTrue(prefs.getBoolean("isPremium", false));
        assertNull(start().findViewById(R.id.adView));
    }

    @Test
    public void unpaidPurchaseFailsAndMakesNoPremium() {
        RewardActivity reward = openReward(start(), 6);
        ShadowLog.clear();

        reward.findViewById(R.id.ivPay).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(logged("Error purchasing"));
        assertFalse(prefs.getBoolean("isPremium", true));
    }

    @Test
    public void premiumUserGetsLayoutsWithoutAdsAndNoBillingQuery() {
        prefs.edit().putBoolean("isPremium", true).commit();
        MainActivity main = start();

        assertNull(main.findViewById(R.id.adView));
        assertNull(warning());
        // A billing query would answer unpaid and store isPremium = false.
        assertTrue(prefs.getBoolean("isPremium", false));

        clickDrawer(main, 6);
        assertEquals(context.getString(R.string.you_are_premium), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        clickDrawer(main, 0);
        Intent people = shadowOf(main).getNextStartedActivity();
        assertNull(Robolectric.buildActivity(PeopleListActivity.class, people).setup().get().findViewById(R.id.adView));
    }

    @Test
    public void nonPremiumStartIsAnsweredUnpaidAndShowsAds() {
        MainActivity main = start();
        assertNotNull(main.findViewById(R.id.adView));
        assertTrue(prefs.contains("isPremium"));
        assertFalse(prefs.getBoolean("isPremium", true));

        clickDrawer(main, 0);
        Intent people = shadowOf(main).getNextStartedActivity();
        assertNotNull(Robolectric.buildActivity(PeopleListActivity.class, people).setup().get().findViewById(R.id.adView));
    }

    @Test
    public void warningDontShowIsStoredAndNotShownAgain() {
        start();
        AlertDialog warning = warning();
        assertNotNull(warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("warningDialog", false));

        ShadowDialog.reset();
        start();
        assertNull(warning());
    }

    @Test
    public void warningOkOpensRewardAndTheWarningReturns() {
        MainActivity main = start();
        warning().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(prefs.getBoolean("warningDialog", false));

        ShadowDialog.reset();
        start();
        assertNotNull(warning());
    }

    @Test
    public void paidInventoryStoresPremiumForTheNextStart() {
        MainActivity main = start();
        main.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "paid"), PaidInventory.of(SKU_PREMIUM));
        assertTrue(prefs.getBoolean("isPremium", false));
        assertNotNull(main.findViewById(R.id.adView));

        assertNull(start().findViewById(R.id.adView));
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity main = start();
        clickDrawer(main, 5);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.rallenex.medicinereminder",
                intent.getDataString());
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void clickDrawer(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.navList);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /** Taps the drawer item that opens RewardActivity and runs the started intent. */
    private static RewardActivity openReward(MainActivity main, int position) {
        clickDrawer(main, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RewardActivity.class.getName(), intent.getComponent().getClassName());
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return reward;
    }

    private static void watch(RewardActivity reward) {
        reward.findViewById(R.id.ivWatch).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The ad warning among the dialogs shown, if it is still showing. */
    private AlertDialog warning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && context.getString(R.string.video_ads_description)
                    .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Phys timer")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Lets the user earn premium status by watching 30 rewarded video ads, at most 3 per calendar day,
 * or by buying a one-time in-app product. Progress is kept in the default SharedPreferences under
 * watchedVideos, watchedToday, lastWatched and isPremium. onCreate reads the counts, wires both
 * buttons, starts loading an ad and starts billing setup. handleWatchClick checks the total and
 * the daily limit before showing an ad, and onRewarded increments and writes back the counters.
 * Successful billing setup queries inventory, whose listener recomputes premium status, while the
 * purchase listener sets it after a successful buy; each billing callback stops once onDestroy has
 * nulled mHelper.
 */
package com.rallenex.medicinereminder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.rallenex.medicinereminder.google.util.IabHelper;
import com.rallenex.medicinereminder.google.util.IabResult;
import com.rallenex.medicinereminder.google.util.Inventory;
import com.rallenex.medicinereminder.google.util.Purchase;
import com.rallenex.medicinereminder.util.KeyBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RewardActivity extends AppCompatActivity implements
        RewardedVideoAdListener {

    private ImageView ivWatch;
    private ImageView ivPay;

    private TextView tvVideosWatched;

    /**
     * Lifetime count of rewarded videos, mirrored from the "watchedVideos" preference; reaching 30
     * grants premium.
     */
    private int watchedVideos = 0;

    /**
     * Date of the last rewarded video as a yyyy-MM-dd string, or "" if none has been stored.
     */
    private String lastWatched;

    private SharedPreferences prefs;

    /**
     * Videos rewarded on the day held in lastWatched; it is treated as 0 once the current date
     * differs.
     */
    private int watchedToday = 0;

    private RewardedVideoAd mRewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward);

        ivWatch = (ImageView) findViewById(R.id.ivWatch);
        ivPay = (ImageView) findViewById(R.id.ivPay);

        tvVideosWatched = (TextView) findViewById(R.id.tvVideosWatched);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        watchedVideos = prefs.getInt("watchedVideos", 0);

        // Shows how many videos are left, e.g. 12 watched gives 30 - 12 = 18.
        int remaining = 30 - watchedVideos;
        tvVideosWatched.setText(getResources().getString(R.string.video_ads_activity4) + ": " + remaining);

        // If there is no action bar, the call on null throws and is caught here, so the screen
        // still opens.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e("phys timer", e.getMessage());
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The listener is registered before the first load so that load and reward callbacks reach
        // this activity.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        ivWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleWatchClick();
            }
        });

        ivPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // A fixed string is sent as the developer payload with every purchase.
                    String payPayload = "medicinetime";

                    Log.e("Random gen Payload", ">>>" + payPayload);

                    // The outcome arrives in mPurchaseFinishedListener; RC_REQUEST identifies this
                    // flow.
                    mHelper.launchPurchaseFlow(RewardActivity.this, SKU_PREMIUM, RC_REQUEST,
                            mPurchaseFinishedListener, payPayload);

                }catch(Exception e){
                    Log.e("app", e.getMessage());
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Users who already reached 30 get the congratulation text and the isPremium flag on
        // opening the screen.
        if(watchedVideos >= 30){
            tvVideosWatched.setText(getResources().getString(R.string.video_ads_congratz));
            boolean setAsPremium = true;
            prefs.edit().putBoolean("isPremium", setAsPremium).commit();
        }

        // Setup runs asynchronously and reports back to the listener below; mHelper is assigned
        // before any button can be tapped.
        String mSKU = KeyBuilder.buildBase64Key();
        mHelper = new IabHelper(RewardActivity.this, mSKU);

        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("Phys Timer", "Problem setting up In-app Billing: " + result);

                        // The warning dialog appears only for the pt_BR locale; other locales only
                        // log the failure.
                        if (isPTBR()){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    RewardActivity.this);

                            alertDialogBuilder
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.accountMessage)
                                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {

                                        }
                                    });

                            alertDialogBuilder.show();
                        }
                    }
                    // If the activity was destroyed before setup finished, mHelper is null and
                    // nothing more is done.
                    if (mHelper == null) return;

                    if (result.isSuccess()) {
                        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d("Phys timer", "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Rereads all three counters from preferences before deciding, so the fields match what
     * onRewarded stored. If lastWatched holds an earlier day than today, watchedToday is reset to
     * 0 even if it was 3, and a video may be shown.
     */
    private void handleWatchClick() {
        Date c = new Date();
        // The date string is compared by plain equality with lastWatched, so both must use this
        // same format.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currDate = df.format(c);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        watchedToday = prefs.getInt("watchedToday", 0);
        lastWatched = prefs.getString("lastWatched", "");
        watchedVideos = prefs.getInt("watchedVideos", 0);

        if (watchedVideos >= 30) {
            Toast.makeText(RewardActivity.this, getResources().getString(R.string.video_ads_congratz), Toast.LENGTH_LONG).show();

        } else {

            if (lastWatched.equals("") || !lastWatched.equals(currDate)) {
                prefs.edit().putInt("watchedToday", 0).commit();
                watchedToday = 0;
            }

            // Counts 0, 1 and 2 allow a video; at 3 the daily-limit message is shown instead.
            if (watchedToday < 3) {
                showRewardedVideo();
            } else {
                Toast.makeText(RewardActivity.this, getResources().getString(R.string.video_ads_activity5), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * If no ad has loaded yet, the tap has no visible effect.
     */
    private void showRewardedVideo() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }
    /**
     * Requests an ad, checks isLoaded right after the request and, if it reports false, sends the
     * same request again.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
        if (!mRewardedVideoAd.isLoaded()){
            mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build());
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Loads the next ad after one closes so a later tap has something to show.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    /**
     * Increments from the fields that handleWatchClick refreshed before the video was shown. For
     * example, 29 watched becomes 30 and takes the premium branch, which does not update
     * lastWatched.
     */
    @Override
    public void onRewarded(RewardItem item) {
        watchedVideos = watchedVideos + 1;
        watchedToday = watchedToday + 1;
        prefs.edit().putInt("watchedVideos", watchedVideos).commit();
        prefs.edit().putInt("watchedToday", watchedToday).commit();
        if(watchedVideos >= 30){
            boolean setAsPremium = true;
            prefs.edit().putBoolean("isPremium", setAsPremium).commit();
            tvVideosWatched.setText(getResources().getString(R.string.video_ads_congratz));
            Toast.makeText(RewardActivity.this, getResources().getString(R.string.video_ads_congratz), Toast.LENGTH_LONG).show();

        } else {
            Date c = new Date();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String currDate = df.format(c);

            // Storing today's date keeps watchedToday from being reset on the next tap the same
            // day.
            prefs.edit().putString("lastWatched", currDate).commit();
            int remaining = 30 - watchedVideos;
            tvVideosWatched.setText(getResources().getString(R.string.video_ads_activity4) + ": " + remaining);
            loadRewardedVideoAd();
        }

    }

    /**
     * Starts loading a new ad when the user leaves the app through an ad.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Each failed load triggers another load request.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Starts the next load as soon as a video finishes playing.
        loadRewardedVideoAd();
    }

    /**
     * Disposes the billing helper, logging any exception, then nulls it so pending billing
     * callbacks return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            if (mHelper != null) mHelper.dispose();
        }catch (Exception e){
            Log.e("phys timer", "No Google Play installed");
        }
        mHelper = null;
    }

    private void canWatchToday(){

    }

    /**
     * Product id checked by both the inventory and the purchase listeners.
     */
    private static final String SKU_PREMIUM = "medicine_time_ads_removal";

    /**
     * Premium status computed by the billing listeners and persisted through
     * savePremiumPreference.
     */
    boolean mIsPremium = false;

    /**
     * Request code passed when launching the purchase flow.
     */
    private static final int RC_REQUEST = 1001;

    private IabHelper mHelper;

    /**
     * Runs after successful setup and derives premium status from owned purchases plus the video
     * count.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d("Phys timer", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("Phys timer", "Failed to query inventory: " + result);
                return;
            }

            Log.d("Phys timer", "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);

            // Premium if the product is owned or 30 videos were watched; the result is written
            // even when false, so it replaces any stored flag.
            mIsPremium = (premiumPurchase != null) || watchedVideos >= 30;
            savePremiumPreference();
            Log.d("Phys timer", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            Log.d("Phys timer", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Sets premium only when a successful purchase carries SKU_PREMIUM, then shows the close_app
     * message.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("Phys timer", "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e("Phys timer", "Error purchasing: " + result);
                return;
            }
            Log.d("Phys timer", "Purchase successful.");
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                Log.d("Phys timer", "Purchase is premium upgrade. Congratulating user.");
                final String TAG = "Phys timer";
                Log.i(TAG, "Thank you for upgrading to premium!");
                mIsPremium = true;
                savePremiumPreference();
                Toast.makeText(RewardActivity.this, getResources().getString(R.string.close_app), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Writes mIsPremium to "isPremium" in the same default preferences the rest of the screen
     * uses; commit writes synchronously.
     */
    private void savePremiumPreference(){
        Context context = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("isPremium", mIsPremium).commit();
    }

    /**
     * Compares the full Locale string with "pt_BR", so a plain "pt" or any other region returns
     * false.
     */
    public static boolean isPTBR() {

        String langLoc = Locale.getDefault().toString();

        if (langLoc.equals("pt_BR")) {
            return true;
        }

        return false;

    }

}

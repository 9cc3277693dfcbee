/*
 * Main screen of a medicine reminder. It loads medicines through MedicineOpenHelper and reorders
 * them so that those with a dose still due later today come first. It shows them in a
 * RecyclerView, and a search box re-queries by name on each change. At start it reads a stored
 * premium flag, which picks a layout with or without ads; for non-premium users it also sets up
 * in-app billing, whose listeners write that flag back to the default shared preferences.
 * Context-menu actions pause, edit or delete a medicine, cancel a block of 24 alarm request codes
 * derived from its id, and start MainService. Each create also schedules an hourly repeating
 * broadcast to AlarmReceiver.
 */
package com.rallenex.medicinereminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.medicinereminder.adapter.MedicineAdapter;
import com.rallenex.medicinereminder.adapter.MenuListAdapter;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.google.util.IabHelper;
import com.rallenex.medicinereminder.google.util.IabResult;
import com.rallenex.medicinereminder.google.util.Inventory;
import com.rallenex.medicinereminder.google.util.Purchase;
import com.rallenex.medicinereminder.receiver.AlarmReceiver;
import com.rallenex.medicinereminder.receiver.TakeMedicineReceiver;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.KeyBuilder;
import com.rallenex.medicinereminder.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ArrayAdapter<String> mAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private MedicineOpenHelper db;
    private ProgressDialog dialog;
    /**
     * Backing list for the adapter, replaced by each fillValues call and reordered by sort;
     * onContextItemSelected indexes it with the adapter's position, so it must hold exactly the
     * order the adapter displays.
     */
    private List<Medicine> medicines;
    private EditText find;
    /**
     * Default shared preferences, assigned at the top of onCreate before any read of the
     * warningDialog, tutorial or NotSound keys.
     */
    private SharedPreferences prefs;
    /**
     * Request code for the wizard, new-person and new-event screens; onActivityResult does nothing
     * for it, and the list is reloaded through onRestart instead.
     */
    private static final int REQUEST_SETTINGS = 198;

    // Código de requisição da compra
    private static final int RC_REQUEST = 1001;

    // Controle para saber quando PREMIUM usuário está ou não
    boolean mIsPremium = false;

    // Helper do In-app Billing
    private IabHelper mHelper;

    // SKU do produto de remoção de anúncios
    private static final String SKU_PREMIUM = "medicine_time_ads_removal";

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, the repeat interval resetAlarm gives the AlarmReceiver
     * broadcast.
     */
    private static final int MILLISECONDS_HOUR = 3600000;

    /**
     * ID of the high-importance reminder channel built in createNotificationChannel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "medicineTime";

    /**
     * ID of the low-importance channel with lights and vibration off, built next to the reminder
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "medicineTimeService";

    /**
     * Looked up again on every fillValues call, which also gives it a fresh layout manager.
     */
    private RecyclerView recList;

    /**
     * Rebuilt by each fillValues call; onContextItemSelected reads the long-pressed row's index
     * from it.
     */
    private MedicineAdapter medicineAdapter;

    /**
     * Only assigned for non-premium users, because only the ad layout is expected to contain the
     * ad view.
     */
    private AdView adView;

    // Listener chamado quando a consulta ao inventário termina
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Sets mIsPremium only from whether the inventory holds a purchase for SKU_PREMIUM and
        // saves it, so a stored true flag without that purchase is written back as false. The
        // layout picked in onCreate stays as it is until the next launch.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("Phys timer", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("Phys timer", "Failed to query inventory: " + result);
                return;
            }

            Log.d("Phys timer", "Query inventory was successful.");

            // Check for premium purchase payment success
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // A null purchase means the SKU isn't owned, giving false.
            mIsPremium = (premiumPurchase != null);
            savePremiumPreference();
            Log.d("Phys timer", "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            Log.d("Phys timer", "Initial inventory query finished; enabling main UI.");
        }
    };

    // Listener da atividade no Google Play
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Only a successful purchase of SKU_PREMIUM raises and saves the flag; failures and other
        // SKUs are just logged. The helper check makes callbacks arriving after onDestroy do
        // nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("Phys timer", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e("Phys timer", "Error purchasing: " + result);
                return;
            }

            Log.d("Phys timer", "Purchase successful.");

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
                Log.d("Phys timer", "Purchase is premium upgrade. Congratulating user.");
                Log.i("Phys timer", "Thank you for upgrading to premium!");
                mIsPremium = true;
                savePremiumPreference();
            }
        }
    };

    /**
     * Startup order matters: the premium flag must be read before setContentView picks the layout,
     * and the drawer views must be found before the drawer helpers use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obter preferência para saber se premium ou não
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the flag saved by an earlier billing query; a change made by this launch's query
        // only shows on the next start, apart from drawer position 6.
        checkPremium();
        if (mIsPremium) {
            setContentView(R.layout.activity_main_no_ad);
        } else {
            setContentView(R.layout.activity_main);
        }

        // addDrawerItems and setupDrawer both use these two views, and onPostCreate later needs
        // the toggle that setupDrawer creates.
        mDrawerList = (ListView) findViewById(R.id.navList);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        addDrawerItems();
        setupDrawer();
        // Wrapped so that a missing support action bar only logs instead of stopping the rest of
        // onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e("phys timer", e.getMessage());
        }

        // Premium users never create mHelper, so onDestroy's null check and the listeners' early
        // returns cover them.
        if (!mIsPremium) {
            String base64EncodedPublicKey = KeyBuilder.buildBase64Key();

            mHelper = new IabHelper(this, base64EncodedPublicKey);
            try {
                // Iniciar a configuração do billing
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    // On failure it only logs, plus a dialog for pt_BR users; on success it starts
                    // the asynchronous inventory query, whose result reaches
                    // mGotInventoryListener.
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.d("Phys Timer", "Problem setting up In-app Billing: " + result);
                            // The account warning dialog is limited to the pt_BR locale; other
                            // locales just get the log line.
                            if (isPTBR()) {
                                AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                                ab.setTitle(R.string.warning);
                                ab.setMessage(R.string.accountMessage).setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                ab.show();
                            }
                        }
                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        if (result.isSuccess()) {
                            Log.d("Phys timer", "Setup successful. Querying inventory.");
                            // The query finishes asynchronously, so mIsPremium may still hold the
                            // stored value while the rest of onCreate runs.
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shown on every launch until the user taps dontShowAnymore, which commits
            // warningDialog = true; OK instead opens RewardActivity with request code 0 and leaves
            // the flag unset.
            if (!prefs.getBoolean("warningDialog", false)) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(R.string.warning);
                ab.setMessage(R.string.video_ads_description).setPositiveButton(R.string.dontShowAnymore,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                prefs.edit().putBoolean("warningDialog", true).commit();
                            }
                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(getApplicationContext(), RewardActivity.class), 0);
                    }
                });
                ab.show();
            }
        }

        // Three floating buttons: add goes through checkBatteryMode to the reminder wizard, while
        // person and event open their own screens with REQUEST_SETTINGS.
        final FloatingActionButton actionAdd = (FloatingActionButton) findViewById(R.id.action_add);
        final FloatingActionButton actionAddPerson = (FloatingActionButton) findViewById(R.id.action_add_person);
        final FloatingActionButton actionAddEvent = (FloatingActionButton) findViewById(R.id.action_add_event);

        actionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBatteryMode();
            }
        });

        actionAddPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), NewPersonActivity.class), REQUEST_SETTINGS);
            }
        });

        actionAddEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), NewEventActivity.class), REQUEST_SETTINGS);
            }
        });


        // Keeps the search field from raising the keyboard when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        find = (EditText) findViewById(R.id.etFind);

        find.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including each keystroke, reloads the list; empty text passes null
                // so fillValues loads every medicine.
                if (s.toString().equals("")) {
                    fillValues(null);
                } else {
                    fillValues(find.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Runs on its own thread and does not block the list load that follows.
        setupCache();

        // First load, done after the search listener is attached and the layout is in place.
        fillValues(null);

        // The search icon repeats the same query as typing, which lets the user refresh the
        // current filter.
        ImageView findPeople = (ImageView) findViewById(R.id.ivFind2);
        findPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (find.getText().toString().equals("")) {
                    fillValues(null);
                } else {
                    fillValues(find.getText().toString());
                }
            }
        });

        // Wrapped so that a missing view or an ad failure only prints a stack trace.
        if (!mIsPremium) {
            // Habilitar anúncios do AdMob
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Opens the tutorial while the tutorial flag is false; this class never sets that flag
        // itself.
        if (!prefs.getBoolean("tutorial", false)) {
            startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
        }

        // The stored NotSound value is passed as the custom sound URI; an empty value leaves the
        // channel's default sound.
        createNotificationChannel(prefs.getString("NotSound", ""));

        // Rescheduled on every create; the same PendingIntent identity means the alarm is replaced
        // rather than added again.
        resetAlarm();
    }

    /**
     * On Android M and later, if the app isn't exempt from battery optimizations and the settings
     * screen resolves, it asks first: yes opens that settings screen without the wizard, no opens
     * the wizard. Every other path, including any exception, goes straight to
     * ReminderWizardActivity with REQUEST_SETTINGS.
     */
    private void checkBatteryMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    // A null ActivityInfo means no activity on the device handles that settings
                    // action, so the dialog would lead nowhere and is skipped.
                    boolean hasSetting = intent.resolveActivityInfo(this.getPackageManager(), 0) != null;
                    if (hasSetting) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                        ab.setTitle(R.string.warning);
                        ab.setMessage(R.string.battery_warning);
                        ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(intent);
                            }
                        });
                        ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(getApplicationContext(), ReminderWizardActivity.class), REQUEST_SETTINGS);
                            }
                        });
                        ab.create().show();
                    } else {
                        startActivityForResult(new Intent(getApplicationContext(), ReminderWizardActivity.class), REQUEST_SETTINGS);
                    }
                } else {
                    startActivityForResult(new Intent(getApplicationContext(), ReminderWizardActivity.class), REQUEST_SETTINGS);
                }
            } else {
                startActivityForResult(new Intent(getApplicationContext(), ReminderWizardActivity.class), REQUEST_SETTINGS);
            }
        } catch (Exception e) {
            startActivityForResult(new Intent(getApplicationContext(), ReminderWizardActivity.class), REQUEST_SETTINGS);
        }
    }

    /**
     * Builds midnight of today, moves it to the next midnight and sets an hourly RTC_WAKEUP
     * broadcast from there. At 14:30, for example, later is 00:00 of the same day, which is before
     * now, so one day is added and the first broadcast comes at the coming midnight, then every
     * 3,600,000 ms.
     */
    private void resetAlarm() {
        Calendar now = Calendar.getInstance();

        Calendar later = Calendar.getInstance();

        later.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));

        later.set(Calendar.HOUR_OF_DAY, 0);
        later.set(Calendar.MINUTE, 0);
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);

        later.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        later.set(Calendar.MONTH, now.get(Calendar.MONTH));

        Intent myIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
        // AlarmManager cancels the previous repeating alarm before setting this one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Only false when now is exactly midnight to the millisecond; otherwise the start moves to
        // tomorrow.
        if (now.after(later)) {
            later.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, later.getTimeInMillis(), MILLISECONDS_HOUR, pendingIntent);
    }

    /**
     * Channels exist only from Android O. Once a channel with a given ID exists, the system keeps
     * its sound, lights and vibration, so a later NotSound value only applies to a channel created
     * fresh.
     */
    private void createNotificationChannel(String sound) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "My Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );

            notificationChannel.setDescription(getResources().getString(R.string.notification_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // Tests the stored preference but applies the sound argument; onCreate passes that
            // same preference, so the two agree there.
            if (!prefs.getString("NotSound", "").equals("")) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                notificationChannel.setSound(Uri.parse(sound),audioAttributes);
            }
            notificationManager.createNotificationChannel(notificationChannel);

            // Second channel with low importance and no lights or vibration, which keeps its
            // notifications quiet.
            NotificationChannel notificationChannelService = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID_SERVICE,
                    "Service Notifications",
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannelService.setDescription(getResources().getString(R.string.notification_channel_description));
            notificationChannelService.enableLights(false);
            notificationChannelService.setLightColor(Color.BLUE);
            notificationChannelService.enableVibration(false);
            notificationChannelService.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannelService.setImportance(NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notificationChannelService);
        }
    }

    /**
     * Installs a 10 × 1024 × 1024 = 10,485,760 byte HttpResponseCache in the cache directory's
     * http folder, off the UI thread because install touches disk. A failure is only printed.
     */
    private void setupCache() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File httpCacheDir = new File(getApplicationContext().getCacheDir(), "http");
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                try {
                    HttpResponseCache.install(httpCacheDir, httpCacheSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * The long-pressed row's index selects the medicine. Item 0 toggles pause, item 1 opens the
     * wizard in edit mode and item 2 asks before deleting. If the adapter can't give a position,
     * it falls back to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int posicao = 0;
        try {
            posicao = medicineAdapter.getPosition();
        } catch (Exception e) {
            Log.e("phys timer", e.getLocalizedMessage(), e);
            return super.onContextItemSelected(item);
        }

        final Medicine med = medicines.get(posicao);

        switch (item.getItemId()) {
            case 0:
                db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                db.getWritableDatabase();
                if (med.getPaused() == 0) {
                    int idMedicamento = med.getId();
                    // Codes run from id × 24 − 1 up to id × 24 + 22: for id 3 that is 71 through
                    // 94, 24 codes in all.
                    int timeCodeStart = (idMedicamento * 24) - 1;
                    int timeCodeEnd = timeCodeStart + 24;
                    int i = timeCodeStart;
                    for (i = timeCodeStart; i < timeCodeEnd; i++) {
                        destroyAlarm(i);
                    }
                    // Pausing cancels the codes above, then starts MainService; resuming cancels
                    // nothing and only starts the service.
                    med.setPaused(1);
                    callUpdater(MainActivity.this);
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.paused), Toast.LENGTH_LONG)
                            .show();
                } else {
                    med.setPaused(0);
                    callUpdater(MainActivity.this);
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.continued), Toast.LENGTH_LONG)
                            .show();
                }
                // The new paused value is saved, then the list reloads so that sort can move the
                // item into or out of the paused group at the bottom.
                db.updateMedicine(med);
                db.close();
                fillValues(null);
                break;
            case 1:
                Intent intent = new Intent(this, ReminderWizardActivity.class);
                intent.putExtra("id", med.getId());
                // Request code 1 has no handler in onActivityResult; changes show up through
                // onRestart's reload.
                startActivityForResult(intent, 1);
                break;
            case 2:
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(R.string.confirmation);
                ab.setMessage(R.string.deleteconfirmation);
                // Work happens only on yes: cancel the same 24 codes, remove the row, reload the
                // list and start MainService. No leaves everything as it is.
                ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                        db.getWritableDatabase();
                        int idMedicamento = med.getId();
                        int timeCodeStart = (idMedicamento * 24) - 1;
                        int timeCodeEnd = timeCodeStart + 24;
                        int i = timeCodeStart;
                        for (i = timeCodeStart; i < timeCodeEnd; i++) {
                            destroyAlarm(i);
                        }
                        db.removeMedicine(String.valueOf(med.getId()));
                        db.close();
                        fillValues(null);
                        callUpdater(MainActivity.this);
                    }
                });

                ab.setNegativeButton(R.string.no, null);
                ab.create().show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    // Método estático para atualizar os dados do AlarmManager das notificações dos remédios
    private static void callUpdater(Activity act) {
        // The toast goes through runOnUiThread, which runs it at once when the caller is already
        // on the UI thread, as the callers here are.
        act.startService(new Intent(act, MainService.class));
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(act, act.getResources().getString(R.string.alarmsreset), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs when returning from any screen this one opened, so edits, additions and deletions made
     * elsewhere appear; the search filter is not reapplied.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        this.setTitle(getApplicationContext().getResources().getString(R.string.medicines));
        fillValues(null);
    }

    /**
     * Shows a progress dialog, loads either the name matches or every medicine, reorders them with
     * sort, then attaches a new vertical layout manager and adapter and dismisses the dialog.
     * Callers here are on the UI thread, so each runOnUiThread block runs in place and in order,
     * and the dialog exists before either dismiss call.
     */
    private void fillValues(final String name) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.loading),
                        getResources().getString(R.string.loading1), true);
            }
        });

        if (medicines != null) {
            medicines.clear();
        } else {
            medicines = new ArrayList<Medicine>();
        }

        db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
        db.getWritableDatabase();
        try {
            // Null or empty names both load the full list through getMedicineByName.
            if (name != null && !name.isEmpty()) {
                medicines = db.getByName(name);
            } else {
                medicines = db.getMedicineByName();
            }
            db.close();

            // sort reads the medicines field just filled and returns the reordered list that the
            // adapter will receive.
            medicines = sort();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recList = (RecyclerView) findViewById(R.id.recyclerView);
                    recList.setHasFixedSize(true);

                    LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recList.setLayoutManager(llm);

                    medicineAdapter = new MedicineAdapter(medicines);
                    recList.setAdapter(medicineAdapter);
                    // A ParseException from the query skips the adapter and only dismisses the
                    // dialog, leaving the previous adapter on screen.
                    dialog.dismiss();
                }
            });

        } catch (ParseException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Splits medicines into paused ones, those with a time still ahead today (marked with
     * setTodayNext(true)) and the rest. The result lists the due-today group ordered by next time,
     * then the rest, then the paused, with the query order kept inside the last two groups.
     */
    private List<Medicine> sort() {
        List<Medicine> theForgots = new ArrayList<Medicine>();
        List<Medicine> theOthers = new ArrayList<Medicine>();
        List<Medicine> theWaits = new ArrayList<Medicine>();
        List<Medicine> thePauseds = new ArrayList<Medicine>();

        for (Medicine medicine : medicines) {
            int days = medicine.getDays();
            int recurrency = medicine.getRecurrency();
            int frequency = medicine.getFrequency();
            int timeInterval = medicine.getDaysInterval();
            // getInterval holds comma-separated hour:minute pairs; getStartDate holds
            // year-month-day parts with a one-based month, hence month - 1 below.
            String[] timeIntervals = medicine.getInterval().split(",");
            Calendar now = Calendar.getInstance();
            String[] dateParts = medicine.getStartDate().split("-");
            int day = Integer.parseInt(dateParts[2]);
            int month = Integer.parseInt(dateParts[1]);
            int year = Integer.parseInt(dateParts[0]);
            Calendar startData = Calendar.getInstance();
            startData.set(year, month - 1, day);
            // Zeroing the time puts the start at midnight, so on the start day it is never after
            // now.
            startData.set(Calendar.HOUR_OF_DAY, 0);
            startData.set(Calendar.MINUTE, 0);
            startData.set(Calendar.SECOND, 0);
            startData.set(Calendar.MILLISECOND, 0);

            if (medicine.getPaused() == 1) {
                // Medicamentos pausados
                thePauseds.add(medicine);
            } else {
                // Three checks in turn: the course still runs, today matches the frequency rule,
                // and a time remains today. Failing any one puts the medicine among the others.
                if (isReminderActive(startData, days, now, recurrency)) {
                    // Analisar se no dia de hoje deverá ser lembrado do medicamento
                    if (isFrequencyMatch(frequency, now, timeInterval, medicine, startData)) {
                        // Verificar se ainda há algum horário hoje
                        boolean liga = false;
                        for (int i = 0; i < timeIntervals.length; i++) {
                            String[] horas = timeIntervals[i].split(":");
                            int hora = Integer.parseInt(horas[0]);
                            int minuto = Integer.parseInt(horas[1]);
                            Calendar time = Calendar.getInstance();
                            time.set(Calendar.HOUR_OF_DAY, hora);
                            time.set(Calendar.MINUTE, minuto);
                            time.set(Calendar.SECOND, 0);
                            // The first time after now marks it due today. With 08:00,20:00 at
                            // 14:00, 08:00 has passed and 20:00 qualifies.
                            if (time.after(now)) {
                                theForgots.add(medicine);
                                medicine.setTodayNext(true);
                                liga = true;
                                break;
                            }
                        }
                        if (!liga) {
                            theOthers.add(medicine);
                        }
                    } else {
                        theOthers.add(medicine);
                    }
                } else {
                    theOthers.add(medicine);
                }
            }
        }

        // From here medicines is the same list as theForgots, so the appends below extend it.
        medicines = theForgots;

        // Orders each pair by its next time after now. A medicine with no remaining time keeps a
        // Calendar taken at that moment, and equal times return 1. With next times 20:00 and
        // 16:00, the 16:00 one sorts first.
        Collections.sort(theForgots, new Comparator<Medicine>() {
            @Override
            public int compare(Medicine o1, Medicine o2) {
                Calendar now = Calendar.getInstance();

                String[] intervals1 = o1.getInterval().split(",");
                String[] intervals2 = o2.getInterval().split(",");
                Calendar calendarO1 = Calendar.getInstance();
                Calendar calendarO2 = Calendar.getInstance();

                for (int i = 0; i < intervals1.length; i++) {
                    String[] hours = intervals1[i].split(":");
                    int hour = Integer.parseInt(hours[0]);
                    int minute = Integer.parseInt(hours[1]);
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hour);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    if (time.after(now)) {
                        calendarO1 = time;
                        break;
                    }
                }

                for (int i = 0; i < intervals2.length; i++) {
                    String[] hours = intervals2[i].split(":");
                    int hour = Integer.parseInt(hours[0]);
                    int minute = Integer.parseInt(hours[1]);
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hour);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    if (time.after(now)) {
                        calendarO2 = time;
                        break;
                    }
                }

                if (calendarO1.before(calendarO2)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        for (Medicine medicine : theOthers) {
            medicines.add(medicine);
        }

        for (Medicine medicine : theWaits) {
            medicines.add(medicine);
        }

        for (Medicine medicine : thePauseds) {
            medicines.add(medicine);
        }

        return medicines;
    }

    /**
     * Recurrency 0 means no end date. Otherwise the reminder runs from the start day through start
     * + days − 1, inclusive by date. Starting on day D with 5 days, D+4 still counts through
     * isSameDay, and D+5 does not.
     */
    private boolean isReminderActive(Calendar startData, int days, Calendar now, int recurrency) {
        if (recurrency == 0) {
            return true;
        } else {
            if (startData.after(now)) {
                return false;
            } else {
                Calendar lastReminderDay = Calendar.getInstance();
                lastReminderDay.setTime(startData.getTime());
                // Both branches add days - 1, so a one-day course ends on its start day.
                if (days > 1) {
                    lastReminderDay.add(Calendar.DAY_OF_MONTH, days - 1);
                } else {
                    lastReminderDay.add(Calendar.DAY_OF_MONTH, days - 1);
                }
                if (now.before(lastReminderDay)) {
                    return true;
                } else {
                    if (isSameDay(lastReminderDay, now)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so the weekdays string needs seven
     * comma-separated booleans in that order; index 0 is Sunday.
     */
    private boolean checkWeekDay(Medicine me, Calendar now) {
        int day = now.get(Calendar.DAY_OF_WEEK);

        String[] weekDays = me.getWeekdays().split(",");
        boolean isDay = Boolean.parseBoolean(weekDays[day - 1]);
        if (isDay) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Frequency 0 with no interval means every day, 2 means chosen weekdays, and 1 or any positive
     * interval means every N days; anything else never matches. Frequency 0 with an interval above
     * 0 is treated as every N days.
     */
    private boolean isFrequencyMatch(int frequency, Calendar now, int timeInterval, Medicine me, Calendar startData) {
        if (frequency == 0 && timeInterval == 0) {
            // Para todos os dias
            return true;
        } else {
            if (frequency == 2) {
                // Para dias selecionados da semana
                // Verificar se é no dia da semana que o usuário deseja que vá ser lembrado
                return checkWeekDay(me, now);
            } else {
                if (frequency == 1 || timeInterval > 0) {
                    // A cada XXX dias
                    return isIntervalValid(now, startData, timeInterval);
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Steps from the start day by the interval until it reaches now. With interval 3, a start on D
     * and today D+6, it tests D, then D+3, then D+6 and matches. On D+7 it passes D+6 and stops at
     * D+9, giving false. An interval of 0 is treated as 1.
     */
    private boolean isIntervalValid(Calendar now, Calendar startData, int timeInterval) {
        Calendar nowClone = Calendar.getInstance();
        nowClone.setTime(now.getTime());
        if (isSameDay(nowClone, startData)) {
            return true;
        } else {
            Calendar today = Calendar.getInstance();
            today.setTime(startData.getTime());
            // Midnight keeps each step before now on the matching day, so the loop reaches that
            // day and isSameDay can match it.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            if (timeInterval == 0) {
                timeInterval = 1;
            }
            // A start date in the future never enters the loop, so such a medicine is false unless
            // it starts today.
            while (today.before(nowClone)) {
                if (isSameDay(nowClone, today)) {
                    return true;
                }
                today.add(Calendar.DAY_OF_MONTH, timeInterval);
            }
        }
        return false;
    }

    /**
     * Compares only year, month and day of month, ignoring the time of day.
     */
    private boolean isSameDay(Calendar day, Calendar now) {
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && day.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
    }

    // Método que destrói um alarme dado um código de Alarm Manager
    private void destroyAlarm(int code) {
        // AlarmManager cancels by PendingIntent equality: the same component and request code
        // match, and extras are not compared. So only code and receiver have to line up with the
        // scheduled alarm.
        Intent myintent = new Intent(this, TakeMedicineReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, code, myintent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    // Método para obter os dados do nosso menu na barra lateral
    private void addDrawerItems() {
        // Titles and icons are parallel arrays of equal length, and list positions map straight to
        // the switch cases below.
        MenuListAdapter adapter = new MenuListAdapter(MainActivity.this, getTitles(), getIcons());

        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions must follow the order of getTitles and getIcons. Position 6 opens
                // RewardActivity only for non-premium users. Position 7, only in pt_BR, opens
                // OffersActivity.
                switch (position) {
                    case 0:
                        // Each drawer screen opens with request code 0, which onActivityResult
                        // does not handle.
                        startActivityForResult(new Intent(getApplicationContext(), PeopleListActivity.class), 0);
                        break;
                    case 1:
                        startActivityForResult(new Intent(getApplicationContext(), EventListActivity.class), 0);
                        break;
                    case 2:
                        startActivityForResult(new Intent(getApplicationContext(), AlarmsActivity.class), 0);
                        break;
                    case 3:
                        startActivityForResult(new Intent(getApplicationContext(), EventsActivity.class), 0);
                        break;
                    case 4:
                        startActivityForResult(new Intent(getApplicationContext(), SettingsFragmentActivity.class), 0);
                        break;
                    case 5:
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Opens the app's store page in whatever handles the view intent; without
                        // such an app, startActivityForResult throws.
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.rallenex.medicinereminder"));
                        startActivityForResult(i, 0);
                        break;
                    case 6:
                        if (mIsPremium) {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.you_are_premium), Toast.LENGTH_LONG).show();
                        } else {
                            startActivityForResult(new Intent(getApplicationContext(), RewardActivity.class), 0);
                        }
                        break;
                    case 7:
                        startActivityForResult(new Intent(getApplicationContext(), OffersActivity.class), 0);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The toggle redraws the options menu whenever the drawer opens or closes, and it is
     * registered as the drawer's listener.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the indicator with the drawer state after any state restore in onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passed on so the drawer indicator adjusts to the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toggle handles presses on the home button, which opens or closes the drawer; other
        // items go to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Método de resposta ao pagamento
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_REQUEST is handled: on RESULT_OK it reads productId from the purchase JSON and
        // logs it. Other request codes fall through, and invalid JSON is only logged.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_REQUEST) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");


            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.i("Phys Timer", "You have bought the " + sku);
                } catch (JSONException e) {
                    Log.i("Phys Timer", "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposal is wrapped because it can throw when billing isn't available on the device.
        try {
            if (mHelper != null)
                mHelper.dispose();
        } catch (Exception e) {
            Log.e("phys timer", "No Google Play installed");
        }
        // Cleared so that billing callbacks still pending see null and return early.
        mHelper = null;
    }

    /**
     * Stores mIsPremium under isPremium, the key checkPremium reads; commit writes synchronously.
     */
    private void savePremiumPreference() {
        SharedPreferences keller = PreferenceManager.getDefaultSharedPreferences(this);
        keller.edit().putBoolean("isPremium", mIsPremium).commit();
    }

    /**
     * Missing key defaults to false, so a first launch starts with the ad layout.
     */
    private void checkPremium() {
        SharedPreferences keller = PreferenceManager.getDefaultSharedPreferences(this);
        mIsPremium = keller.getBoolean("isPremium", false);
        Log.d("Phys Timer", "User is premium?: " + mIsPremium);
    }

    // Método que retorna os Ícones do menu lateral, dependendo do idioma do app
    public int[] getIcons() {
        // The pt_BR list adds an eighth icon, matching the eighth title in getTitles.
        if (isPTBR()) {
            return new int[]{R.drawable.ic_pacients, R.drawable.ic_schedule, R.drawable.ic_calendar,
                    R.drawable.ic_events, R.drawable.ic_settings, R.drawable.ic_ratings, R.drawable.ic_cash,
                    R.drawable.ic_offers};
        } else {
            return new int[]{R.drawable.ic_pacients, R.drawable.ic_schedule, R.drawable.ic_calendar,
                    R.drawable.ic_events, R.drawable.ic_settings, R.drawable.ic_ratings, R.drawable.ic_cash};
        }
    }

    // Método que retorna os Textos do menu lateral, dependendo do idioma do app
    public String[] getTitles() {
        // Same order as getIcons; the extra pt_BR entry is drawer position 7.
        if (MainActivity.isPTBR()) {
            return new String[]{
                    getResources().getString(R.string.people),
                    getResources().getString(R.string.appointments),
                    getResources().getString(R.string.calendar),
                    getResources().getString(R.string.events),
                    getResources().getString(R.string.settings2),
                    getResources().getString(R.string.ratethisapp),
                    getResources().getString(R.string.full_version),
                    getResources().getString(R.string.offers)
            };
        } else {
            return new String[]{
                    getResources().getString(R.string.people),
                    getResources().getString(R.string.appointments),
                    getResources().getString(R.string.calendar),
                    getResources().getString(R.string.events),
                    getResources().getString(R.string.settings2),
                    getResources().getString(R.string.ratethisapp),
                    getResources().getString(R.string.full_version)
            };
        }
    }

    // Método para saber o idioma
    public static boolean isPTBR() {
        // Exact match on the default locale's string, so pt, pt_PT or a pt_BR locale carrying a
        // script or variant all give false.
        if (Locale.getDefault().toString().equals("pt_BR")) {
            return true;
        }
        return false;
    }

    public static boolean isPTBRorEN() {
        String lang = Locale.getDefault().toString();
        // True only for the exact pt_BR or en_US locale strings; other English or Portuguese
        // locales give false.
        if (lang.equals("pt_BR") || lang.equals("en_US")){
            return true;
        }
        return false;
    }
}

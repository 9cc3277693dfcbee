/*
 * Runs a five-page wizard that creates a new medicine reminder or edits an existing one, then
 * saves it to the database. onCreate loads the medicine by the "id" extra, or builds a default
 * one, and keeps it in a static field together with the list of people. Each page fragment edits
 * that one shared object in place as the user types, taps or picks. Step1 handles the icon or
 * picture, Step2 the name, description, dosage and stock, Step3 the start date, recurrence and
 * weekdays, Step4 the dose times on 24 hourly toggles, and Step5 the patient link. Step5's confirm
 * button validates the fields, writes the record, starts MainService, and then finishes the
 * activity either at once or through an interstitial ad for non-premium users. Because the pages
 * read static fields, onCreate must fill the medicine and the people list before any page builds
 * its view, and Step5 reads the toggles that Step4's view creates.
 */
package com.rallenex.medicinereminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.badoualy.stepperindicator.StepperIndicator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.service.MainService;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

/**
 * Most fields are static so that the static nested fragment classes can read and change the
 * wizard's shared state without a reference to the activity instance.
 */
public class ReminderWizardActivity extends AppCompatActivity {

    /**
     * Kept static so that Step5's validation and the stepper can move the user to a given page,
     * with positions 0 to 4 matching Step1 to Step5.
     */
    private static ViewPager mViewPager;

    /**
     * A single helper shared with Step5's confirm handler. Each use opens it with
     * getWritableDatabase and closes it afterwards.
     */
    private static MedicineOpenHelper db;

    /**
     * Taken from the "id" extra. The value -1 starts a new medicine, and any other value loads
     * that record.
     */
    private int id;

    /**
     * The draft being edited. Every page writes into it directly, and it reaches the database only
     * when Step5's confirm dialog is accepted.
     */
    private static Medicine medicine;

    private static Context context;

    /**
     * Read from the "isPremium" preference. When it is true, no interstitial is created and every
     * exit path finishes the activity directly.
     */
    private static boolean mIsPremium;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private static final String ARG_SECTION_NUMBER = "section_number";

    private StepperIndicator stepper_indicator;

    private final static int NUM_PAGES = 3;

    /**
     * One toggle per hour of the day, so index i is the slot for hour i and its text holds an
     * "HH:mm" time. The array is created in Step4.onCreateView, and both clearToggles and Step5's
     * confirm depend on that having run.
     */
    private static ToggleButton[] toggles;

    private static LinearLayout linearDays;

    /**
     * Raw text of the days field. It is parsed only when the user confirms, and the default
     * applies until onCreate or the field's watcher replaces it.
     */
    private static String form_days = "5";

    /**
     * Raw text of the interval-days field. At confirm time, empty text or any all-zero value of up
     * to three digits is treated as 1.
     */
    private static String form_daysInterval = "2";

    /**
     * Raw text of the stock field. Step2's watcher updates it, and it is parsed at confirm time,
     * with empty text treated as 0.
     */
    private static String form_stock = "10";

    private static RadioButton rdbEveryday;

    private static RadioButton rdbSpecific;

    private static RadioButton rdbWeekdays;

    private static LinearLayout linearWeekdays;

    private static LinearLayout linearFrequency;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private static SharedPreferences prefs;

    private static InterstitialAd interstitial;

    /**
     * Set by the ad listener. It decides whether leaving the wizard shows the interstitial or
     * finishes at once.
     */
    private static boolean isAdLoaded = false;

    private static Button btnClearPicture;

    /**
     * The tag on this view is "changed" while a user-picked photo is shown and "default"
     * otherwise. The clear button and the page setup both branch on that tag.
     */
    private static ImageView ibPicture;

    /**
     * Request code for the gallery pick. Step1.onActivityResult only acts on results that carry
     * this code.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    static ImageView imageViewBottle;

    static ImageView imageViewArrowLeft;

    static ImageView imageViewArrowRight;

    /**
     * Index of the chosen built-in icon. The range is 0 to 20, matching the cases in setIcon and
     * getIcon.
     */
    private static int icon;

    private static LinearLayout iconContainer;

    private static TextView tvInfo;

    /**
     * When true, changing the start time in Step4 rebuilds all the toggles from the new time. It
     * is set for new medicines and whenever Step4 loads a stored start hour.
     */
    private static boolean isFirstRun2 = false;

    /**
     * People sorted by name from the database. names holds a placeholder at index 0 and then these
     * names, so person i appears at names[i + 1], and selectedPerson indexes into names.
     */
    private static List<Person> people;

    private static String[] names;

    private static int selectedPerson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_wizard);

        //check premium
        checkPremium();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.context = this;

        //init ad
        if(!mIsPremium){
            try {
                // Only this screen's own ad counts as loaded.
                isAdLoaded = false;
                // The request is built once so that the failure handler can resend the very same
                // request.
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                final AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
                // onAdClosed finishes the activity. That is how the save and cancel paths end
                // after showInterstitial has shown the ad. A failed load triggers another load
                // with the same request.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        isAdLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        isAdLoaded = false;
                        interstitial.loadAd(adRequest);
                    }

                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The adapter supplies the five step fragments. The stepper indicator follows the pager,
        // and tapping a step jumps to that page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        stepper_indicator = (StepperIndicator) findViewById(R.id.stepper_indicator);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        stepper_indicator.setViewPager(mViewPager,false);

        stepper_indicator.addOnStepClickListener(new StepperIndicator.OnStepClickListener() {
            @Override
            public void onStepClicked(int step) {
            mViewPager.setCurrentItem(step,true);
            }
        });
        mViewPager.setPageTransformer(true, new DepthPageTransformer());

        // Keeps the soft keyboard hidden when the wizard opens, even though later pages contain
        // text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // getSupportActionBar may be missing for some themes. The resulting exception is only
        // logged, so the wizard still opens, just without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }catch (Exception e){
            Log.e("medicine time", e.getMessage());
        }

        //initialize db
        db = new MedicineOpenHelper(this, null, null, Util.getDatabaseVersion());

        // Extras mean an open from a list with a given id. No extras means a new medicine filled
        // with defaults in the else branch below.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            id = extras.getInt("id");
            db.getWritableDatabase();
            try {
                if (id != -1) {
                    medicine = db.getMedicineById(id);
                    if (medicine != null){
                        // Normalises older records. A null weekday list, or frequency 0 combined
                        // with a positive interval, is turned into all seven days. A positive
                        // interval also switches the frequency to 1, so a record with frequency 0
                        // and interval 3 opens in "specific interval" mode with all days set.
                        if (medicine.getWeekdays()== null || (medicine.getFrequency() == 0 && medicine.getDaysInterval() > 0)){
                            medicine.setWeekdays("true,true,true,true,true,true,true");
                            if (medicine.getDaysInterval() > 0) {
                                medicine.setFrequency(1);
                            }
                        }
                        // Copies the loaded numbers into the form strings, so that confirm parses
                        // the stored values when the user leaves those fields untouched.
                        form_stock = String.valueOf(medicine.getStock());
                        form_daysInterval = String.valueOf(medicine.getDaysInterval());
                        form_days    = String.valueOf(medicine.getDays());
                    }
                } else {
                    // A new medicine created on this path only gets all weekdays set. Its other
                    // fields keep whatever defaults Medicine provides.
                    medicine = new Medicine();
                    medicine.setWeekdays("true,true,true,true,true,true,true");
                    isFirstRun2 = true;
                }
                // Builds the patient names and finds the medicine's patient, matching by person id
                // when one is set and otherwise by stored name. For example, with people [Ann (id
                // 4), Bob (id 9)] and personId 9, selectedPerson becomes 2.
                people = db.getPeopleByName();
                names = new String[people.size() + 1];
                names[0] = getResources().getString(R.string.choose_patient);
                for(int i = 0; i < people.size(); i ++){
                    names[i+1] = people.get(i).getName();
                    int personId = people.get(i).getId();
                    if (medicine.getPersonId() > 0) {
                        if (medicine.getPersonId() == personId) {
                            selectedPerson = i + 1;
                        }
                    } else if (medicine.getPerson() != null && medicine.getPerson().equals(people.get(i).getName())) {
                        selectedPerson = i + 1;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            db.close();
        } else {
            // Without extras, only the names list is built here. Step5 works out the selection
            // again when its view is created.
            db.getWritableDatabase();
            try {
                people = db.getPeopleByName();
                names = new String[people.size() + 1];
                names[0] = getResources().getString(R.string.choose_patient);
                for(int i = 0; i < people.size(); i ++){
                    names[i+1] = people.get(i).getName();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            db.close();
            isFirstRun2 = true;
            medicine = new Medicine();
            // Defaults for a new reminder: repeat for a count of days, start today, spinner
            // position 7 (every 8 hours in Step4), stock 10, 5 days, every day, and an interval of
            // 2.
            medicine.setRecurrency(1);
            Calendar c = Calendar.getInstance();
            String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            String month = String.valueOf(c.get(Calendar.MONTH) + 1);
            if(month.length() == 1) month = "0" + month;
            if(day.length() == 1) day = "0" + day;
            // Builds a zero-padded "year-MM-dd" string. Calendar months start at 0, so month index
            // 2 and day 7 give "...-03-07".
            String today = String.valueOf(c.get(Calendar.YEAR)) + "-" + month + "-" + day;
            medicine.setStartDate(today);
            medicine.setLastDate(today);
            medicine.setStartHourPosition(7);
            medicine.setStock(10);
            medicine.setWeekdays("true,true,true,true,true,true,true");
            medicine.setDays(5);
            medicine.setRecurrency(1);
            medicine.setFrequency(0);
            medicine.setDaysInterval(2);
            // form_stock is not set here. It is filled when Step2 puts the stock into its field,
            // which fires the stock watcher.
            form_days = String.valueOf(medicine.getDays());
            form_daysInterval = String.valueOf(medicine.getDaysInterval());
        }
    }

    /**
     * Every menu item, including the home arrow enabled in onCreate, asks the user to confirm
     * leaving. Yes finishes without saving, and No just closes the dialog. The method returns true
     * for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.confirm);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.confirm_quit);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Showing Alert Message
        alertDialog.show();

        return true;
    }

    /**
     * On the first page, back asks for confirmation before leaving. On any later page it only
     * moves back one page, so a user on page 4 needs four presses to reach the prompt.
     */
    @Override
    public void onBackPressed() {
        if(mViewPager.getCurrentItem() == 0 ){

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle(R.string.confirm);

            // Setting Dialog Message
            alertDialog.setMessage(R.string.confirm_quit);

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

            // Setting Negative "NO" Button
            alertDialog.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            // Showing Alert Message
            alertDialog.show();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
        }
    }

    /**
     * Dialog for setting the exact time of one hourly toggle. Step4's long-press handler passes
     * the toggle in through setButton before calling show.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        private ToggleButton button;

        public ToggleButton getButton() {
            return button;
        }

        public void setButton(ToggleButton button) {
            this.button = button;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A picker recreated after a rotation finds its toggle again by the saved id.
            if (button == null)
                button = (ToggleButton) getActivity().findViewById(savedInstanceState.getInt("button"));
            // The toggle text must look like "HH:mm". Splitting "09:30" on the colon gives hour 9
            // and minute 30 as the picker's starting values, and the last constructor argument
            // selects 24-hour mode.
            String [] time = button.getText().toString().split(":");
            // Use the button's time as the default values for the picker
            final int hour = Integer.parseInt(time[0]);
            final int minute = Integer.parseInt(time[1]);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("button", button.getId());
        }

        /**
         * Formats the picked time with two digits per field, so 7 and 5 become "07:05". Text,
         * textOn and textOff all get the time because a ToggleButton replaces its text with textOn
         * or textOff whenever its checked state changes. The toggle is then checked so that this
         * time is included in the schedule.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String time = "";
            if(hourOfDay < 10){
                time += "0" + hourOfDay + ":";
            } else {
                time += String.valueOf(hourOfDay) + ":";
            }
            if(minute < 10){
                time += "0" + minute;
            } else {
                time += String.valueOf(minute);
            }
            button.setText(time);
            button.setTextOff(time);
            button.setTextOn(time);
            button.setChecked(true);
        }
    }

    /**
     * Shows an informational message in a dialog whose single button only closes it.
     */
    private static void openPopUp(String message, Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.reminders);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting Positive Button
        alertDialog.setPositiveButton(R.string.closeapp,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Loads the medicine's stored icon index into the static icon field and shows the matching
     * drawable. Indices 0 to 6 are bottles, 7 to 13 are drugs, and 14 to 20 are injections. Any
     * other value leaves the image unchanged.
     */
    private static void setIcon(ImageView imageViewBottle) {
        icon = medicine.getIcon();
        switch(icon){
        case 0:{
            imageViewBottle.setImageResource(R.drawable.bottle1);
            break;
        }
        case 1:{
            imageViewBottle.setImageResource(R.drawable.bottle2);
            break;
        }
        case 2:{
            imageViewBottle.setImageResource(R.drawable.bottle3);
            break;
        }
        case 3:{
            imageViewBottle.setImageResource(R.drawable.bottle4);
            break;
        }
        case 4:{
            imageViewBottle.setImageResource(R.drawable.bottle5);
            break;
        }
        case 5:{
            imageViewBottle.setImageResource(R.drawable.bottle6);
            break;
        }
        case 6:{
            imageViewBottle.setImageResource(R.drawable.bottle7);
            break;
        }
        case 7:{
            imageViewBottle.setImageResource(R.drawable.drug1);
            break;
        }
        case 8:{
            imageViewBottle.setImageResource(R.drawable.drug2);
            break;
        }
        case 9:{
            imageViewBottle.setImageResource(R.drawable.drug3);
            break;
        }
        case 10:{
            imageViewBottle.setImageResource(R.drawable.drug4);
            break;
        }
        case 11:{
            imageViewBottle.setImageResource(R.drawable.drug5);
            break;
        }
        case 12:{
            imageViewBottle.setImageResource(R.drawable.drug6);
            break;
        }
        case 13:{
            imageViewBottle.setImageResource(R.drawable.drug7);
            break;
        }
        case 14:{
            imageViewBottle.setImageResource(R.drawable.injection1);
            break;
        }
        case 15:{
            imageViewBottle.setImageResource(R.drawable.injection2);
            break;
        }
        case 16:{
            imageViewBottle.setImageResource(R.drawable.injection3);
            break;
        }
        case 17:{
            imageViewBottle.setImageResource(R.drawable.injection4);
            break;
        }
        case 18:{
            imageViewBottle.setImageResource(R.drawable.injection5);
            break;
        }
        case 19:{
            imageViewBottle.setImageResource(R.drawable.injection6);
            break;
        }
        case 20:{
            imageViewBottle.setImageResource(R.drawable.injection7);
            break;
        }
        }
    }

    /**
     * Works in the opposite direction to setIcon: it writes the static icon index into the
     * medicine and then shows the same drawable. The arrow handlers call it, so each arrow tap is
     * saved into the draft immediately.
     */
    private static void getIcon(ImageView imageViewBottle) {
        medicine.setIcon(icon);
        switch(icon){
            case 0:{
                imageViewBottle.setImageResource(R.drawable.bottle1);
                break;
            }
            case 1:{
                imageViewBottle.setImageResource(R.drawable.bottle2);
                break;
            }
            case 2:{
                imageViewBottle.setImageResource(R.drawable.bottle3);
                break;
            }
            case 3:{
                imageViewBottle.setImageResource(R.drawable.bottle4);
                break;
            }
            case 4:{
                imageViewBottle.setImageResource(R.drawable.bottle5);
                break;
            }
            case 5:{
                imageViewBottle.setImageResource(R.drawable.bottle6);
                break;
            }
            case 6:{
                imageViewBottle.setImageResource(R.drawable.bottle7);
                break;
            }
            case 7:{
                imageViewBottle.setImageResource(R.drawable.drug1);
                break;
            }
            case 8:{
                imageViewBottle.setImageResource(R.drawable.drug2);
                break;
            }
            case 9:{
                imageViewBottle.setImageResource(R.drawable.drug3);
                break;
            }
            case 10:{
                imageViewBottle.setImageResource(R.drawable.drug4);
                break;
            }
            case 11:{
                imageViewBottle.setImageResource(R.drawable.drug5);
                break;
            }
            case 12:{
                imageViewBottle.setImageResource(R.drawable.drug6);
                break;
            }
            case 13:{
                imageViewBottle.setImageResource(R.drawable.drug7);
                break;
            }
            case 14:{
                imageViewBottle.setImageResource(R.drawable.injection1);
                break;
            }
            case 15:{
                imageViewBottle.setImageResource(R.drawable.injection2);
                break;
            }
            case 16:{
                imageViewBottle.setImageResource(R.drawable.injection3);
                break;
            }
            case 17:{
                imageViewBottle.setImageResource(R.drawable.injection4);
                break;
            }
            case 18:{
                imageViewBottle.setImageResource(R.drawable.injection5);
                break;
            }
            case 19:{
                imageViewBottle.setImageResource(R.drawable.injection6);
                break;
            }
            case 20:{
                imageViewBottle.setImageResource(R.drawable.injection7);
                break;
            }
        }
    }

    /**
     * First page, where the user either picks a gallery photo for the medicine or browses the 21
     * built-in icons when no photo is set.
     */
    public static class Step1 extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.wizard_step1, container, false);

            // These views are held in static fields so that the clear button and onActivityResult
            // can update them after the gallery returns.
            ibPicture = (ImageView) rootView.findViewById(R.id.ibMedicinePicture);
            iconContainer = (LinearLayout) rootView.findViewById(R.id.icon_container);
            tvInfo = (TextView) rootView.findViewById(R.id.icon_next_step);


            ibPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The gallery opens only when read access to storage is already granted.
                    // Otherwise permission is requested, and this handler does not open the
                    // gallery by itself after that, so the user has to tap again.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent i = new Intent(
                                Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                        startActivityForResult(i, RESULT_LOAD_IMAGE);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                    }
                }
            });

            btnClearPicture = (Button)rootView.findViewById(R.id.btnClearPicture);

            // The clear button has two roles depending on the tag. With a photo shown, it restores
            // the default avatar, removes the picture from the medicine and shows the icon chooser
            // again. Otherwise it opens the gallery, just like tapping the image.
            btnClearPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ibPicture.getTag() == "changed"){
                        ibPicture.setImageResource(R.drawable.ic_avatar_picture);
                        ibPicture.setTag("default");
                        medicine.setPicture(null);
                        iconContainer.setVisibility(LinearLayout.VISIBLE);
                        tvInfo.setText(R.string.icon_next_step);
                        btnClearPicture.setText(getActivity().getApplicationContext().getResources().getText(R.string.change));

                    } else {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            ibPicture.setTag("default");
                            Intent i = new Intent(
                                    Intent.ACTION_PICK,
                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            startActivityForResult(i, RESULT_LOAD_IMAGE);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                        }
                    }
                }
            });

            imageViewBottle = (ImageView) rootView.findViewById(R.id.ivBottle);

            imageViewArrowLeft = (ImageView)rootView.findViewById(R.id.ivArrowLeft);

            imageViewArrowRight = (ImageView)rootView.findViewById(R.id.ivArrowRight);

            imageViewArrowLeft.setVisibility(View.INVISIBLE);

            // The left arrow steps the icon down and stops at 0, hiding itself there. For example,
            // at icon 1 a tap shows icon 0 and hides the left arrow. The right arrow is shown
            // again because a higher icon is now available.
            imageViewArrowLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(icon > 0){
                        icon -= 1;
                        getIcon(imageViewBottle);
                        imageViewArrowRight.setVisibility(View.VISIBLE);
                        if (icon == 0){
                            imageViewArrowLeft.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            // The right arrow is the mirror of the left one. It stops at 20, hiding itself there,
            // and shows the left arrow again.
            imageViewArrowRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(icon < 20){
                        icon += 1;
                        getIcon(imageViewBottle);
                        imageViewArrowLeft.setVisibility(View.VISIBLE);
                        if (icon == 20){
                            imageViewArrowRight.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            // A stored picture takes priority: it is decoded from the saved bytes and the icon
            // chooser is hidden. Without a picture, the stored icon is shown and the button offers
            // to change the image.
            if (medicine.getPicture() != null) {
                byte[] bitmapdata = medicine.getPicture();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                ibPicture.setImageBitmap(bitmap);
                btnClearPicture.setText(getActivity().getApplicationContext().getResources().getText(R.string.remove));
                ibPicture.setTag("changed");
                iconContainer.setVisibility(LinearLayout.GONE);
            }else{
                setIcon(imageViewBottle);
                iconContainer.setVisibility(LinearLayout.VISIBLE);
                btnClearPicture.setText(getActivity().getApplicationContext().getResources().getText(R.string.change));
                ibPicture.setTag("default");
            }


            return rootView;
        }

        /**
         * Only acts on the gallery request code with RESULT_OK and non-null data. The picked
         * content URI is resolved to a file path through the media DATA column, and a null cursor
         * or a bitmap that fails to load leaves the page unchanged.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap bmpImage = Util.BitmapLoader.loadBitmap(picturePath, 128, 128);
                    if (bmpImage != null) {
                        try {
                            ExifInterface ei = new ExifInterface(picturePath);
                            // Rotates the bitmap according to its EXIF orientation so that photos
                            // taken sideways display upright. Orientations other than 90, 180 or
                            // 270 leave the matrix unrotated.
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);
                            Matrix matrix = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                            }
                            bmpImage = Bitmap.createBitmap(bmpImage, 0, 0, bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);

                            ibPicture.setImageBitmap(bmpImage);
                            ibPicture.setTag("changed");

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The picture is stored as PNG bytes. PNG is lossless, so the quality
                            // argument has no effect. An exception anywhere in this block skips
                            // the remaining updates and shows an error.
                            bmpImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            medicine.setPicture(byteArray);
                            iconContainer.setVisibility(LinearLayout.GONE);
                            tvInfo.setText(R.string.icon_next_step_2);
                            btnClearPicture.setText(getActivity().getApplicationContext().getResources().getText(R.string.remove));

                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Second page with the name, description, dosage and stock fields. The first three are written
     * into the medicine on every keystroke, while stock stays as text in form_stock until confirm.
     */
    public static class Step2 extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.wizard_step2, container, false);

            ImageView btnInfoStock = (ImageView) rootView.findViewById(R.id.btnInfoStock);

            EditText etName = (EditText) rootView.findViewById(R.id.etName);

            EditText etDescription = (EditText) rootView.findViewById(R.id.etDescription);

            EditText etDosage = (EditText) rootView.findViewById(R.id.etDosage);

            final EditText etStock = (EditText) rootView.findViewById(R.id.etStock);

            // Every edit copies the whole current text into the medicine's name, which Step5
            // requires to be non-empty.
            etName.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        medicine.setName(charSequence.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }
            );

            etDescription.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        medicine.setDescription(charSequence.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }
            );

            etDosage.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        medicine.setDosage(charSequence.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }
            );

            // Accepts up to six characters. A seventh character puts the last accepted value back
            // into the field: typing "1234567" after "123456" restores "123456". Because setText
            // fires this watcher again, form_stock receives the accepted text once more.
            etStock.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                        if(s.length() < 7) {
                            form_stock = s.toString();
                        }else {
                            etStock.setText(form_stock);
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
            );

            // Explains the stock field in a popup dialog.
            btnInfoStock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPopUp(getResources().getString(R.string.stock_info), getActivity());
                }
            });

            // Runs after the watchers are attached, so filling the fields also feeds them. In
            // particular, form_stock takes the medicine's current stock here.
            etName.setText(medicine.getName());
            etDescription.setText(medicine.getDescription());
            etDosage.setText(medicine.getDosage());
            etStock.setText(String.valueOf(medicine.getStock()));

            return rootView;
        }
    }

    /**
     * Third page, covering the start date, whether the reminder runs for a count of days, and how
     * days repeat: every day, every N days, or chosen weekdays.
     */
    public static class Step3 extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * One flag per weekday, with Sunday at index 0 and Saturday at index 6, mirroring the
         * medicine's weekday string.
         */
        private boolean[] weekDays = new boolean[7];

        public Step3() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.wizard_step3, container, false);

            ImageView btnDays = (ImageView) rootView.findViewById(R.id.btnDays);

            ImageView btnInterval = (ImageView) rootView.findViewById(R.id.btnInterval);

            DatePicker datePicker = (DatePicker) rootView.findViewById(R.id.dpStartDate);

            linearDays = (LinearLayout) rootView.findViewById(R.id.linearDays);

            linearFrequency = (LinearLayout) rootView.findViewById(R.id.linearFrequency);

            Spinner spRecurrency = (Spinner) rootView.findViewById(R.id.spRecurrency);

            rdbEveryday = (RadioButton) rootView.findViewById(R.id.rdbEveryday);

            rdbWeekdays = (RadioButton) rootView.findViewById(R.id.rdbWeekdays);

            rdbSpecific = (RadioButton) rootView.findViewById(R.id.rdbSpecific);

            linearWeekdays = (LinearLayout) rootView.findViewById(R.id.linearWeekdays);

            final EditText etDays = (EditText) rootView.findViewById(R.id.etDays);

            final EditText etIntervalDays = (EditText) rootView.findViewById(R.id.spIntervalDays);

            CheckBox cbxMonday = (CheckBox) rootView.findViewById(R.id.cbxMonday);

            CheckBox cbxTuesday = (CheckBox) rootView.findViewById(R.id.cbxTuesday);

            CheckBox cbxWednesday = (CheckBox) rootView.findViewById(R.id.cbxWednesday);

            CheckBox cbxThursday = (CheckBox) rootView.findViewById(R.id.cbxThursday);

            CheckBox cbxFriday = (CheckBox) rootView.findViewById(R.id.cbxFriday);

            CheckBox cbxSaturday = (CheckBox) rootView.findViewById(R.id.cbxSaturday);

            CheckBox cbxSunday = (CheckBox) rootView.findViewById(R.id.cbxSunday);

            // The spinner position equals the recurrence value. Position 0 means no day count, so
            // the days field is hidden, while 1 shows it.
            spRecurrency.setSelection(medicine.getRecurrency());

            if (medicine.getRecurrency() == 0){
                linearDays.setVisibility(LinearLayout.GONE);
            } else {
                linearDays.setVisibility(LinearLayout.VISIBLE);
            }

            // Maps the frequency to a radio button and its panel: 0 means every day, with both
            // panels hidden; 1 means every N days, with the interval panel shown; any other value
            // means selected weekdays, with the weekday checkboxes shown.
            if (medicine.getFrequency() == 0) {
                linearFrequency.setVisibility(LinearLayout.GONE);
                linearWeekdays.setVisibility(LinearLayout.GONE);
                rdbEveryday.setChecked(true);
            } else if (medicine.getFrequency() == 1) {
                linearFrequency.setVisibility(LinearLayout.VISIBLE);
                linearWeekdays.setVisibility(LinearLayout.GONE);
                rdbSpecific.setChecked(true);
            } else {
                linearFrequency.setVisibility(LinearLayout.GONE);
                linearWeekdays.setVisibility(LinearLayout.VISIBLE);
                rdbWeekdays.setChecked(true);
            }

            etIntervalDays.setText(String.valueOf(medicine.getDaysInterval()));

            // The weekday string must have seven comma-separated entries, because all seven are
            // read. onCreate guarantees the string is not null before this page is built.
            String [] weekDaysArray = medicine.getWeekdays().split(",");

            for(int i = 0; i < weekDays.length; i ++){
                weekDays[i] = Boolean.parseBoolean(weekDaysArray[i]);
            }

            cbxSunday.setChecked(weekDays[0]);

            cbxMonday.setChecked(weekDays[1]);

            cbxTuesday.setChecked(weekDays[2]);

            cbxWednesday.setChecked(weekDays[3]);

            cbxThursday.setChecked(weekDays[4]);

            cbxFriday.setChecked(weekDays[5]);

            cbxSaturday.setChecked(weekDays[6]);

            etDays.setText(String.valueOf(medicine.getDays()));

            // Accepts up to three digits, so the interval is at most 999. Longer input puts the
            // last accepted text back, just like the stock field.
            etIntervalDays.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                            if(s.length() < 4) {
                                form_daysInterval = s.toString();
                            }else {
                                etIntervalDays.setText(form_daysInterval);
                            }

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    }
            );

            btnDays.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPopUp(getResources().getString(R.string.recurrency3_info), getActivity());
                }
            });

            btnInterval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPopUp(getResources().getString(R.string.recurrency4_info), getActivity());
                }
            });

            // Any position other than 0 is stored as recurrence 1, so the days field is then
            // required to be above 0 when the user confirms.
            spRecurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        linearDays.setVisibility(LinearLayout.GONE);
                        medicine.setRecurrency(0);
                    } else {
                        linearDays.setVisibility(LinearLayout.VISIBLE);
                        medicine.setRecurrency(1);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Each radio button acts only when it becomes checked. It then stores its frequency
            // value and shows the matching panel, so unchecking the previous button changes
            // nothing.
            rdbEveryday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        linearFrequency.setVisibility(LinearLayout.GONE);
                        linearWeekdays.setVisibility(LinearLayout.GONE);
                        medicine.setFrequency(0);
                    }
                }
            });

            rdbSpecific.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        linearFrequency.setVisibility(LinearLayout.VISIBLE);
                        linearWeekdays.setVisibility(LinearLayout.GONE);
                        medicine.setFrequency(1);
                    }
                }
            });

            rdbWeekdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        linearFrequency.setVisibility(LinearLayout.GONE);
                        linearWeekdays.setVisibility(LinearLayout.VISIBLE);
                        medicine.setFrequency(2);
                    }
                }
            });

            // The start date is stored as "year-MM-dd". DatePicker months start at 0, so "…-03-07"
            // opens the picker at month index 2, day 7.
            String [] date = medicine.getStartDate().split("-");

            datePicker.init(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Rebuilds the zero-padded date string. A saved record (id other than 0) keeps
                    // its last date, while a new one gets the new start date as its last date.
                    String day = String.valueOf(dayOfMonth);
                    String month = String.valueOf(monthOfYear + 1);
                    if(month.length() == 1) month = "0" + month;
                    if(day.length() == 1) day = "0" + day;
                    String date = String.valueOf(year) + "-" + month + "-" + day;
                    medicine.setStartDate(date);

                    if(medicine.getId() != 0){
                        medicine.setLastDate(medicine.getLastDate());
                    }else {
                        medicine.setLastDate(date);
                    }

                }
            });

            // Same three-character limit and revert rule as the interval field. An empty value
            // becomes 0 at confirm time and is rejected there when recurrence is 1.
            etDays.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int i, int i2, int i3) {
                            if(s.length() < 4) {
                                form_days = s.toString();
                            }else {
                                etDays.setText(form_days);
                            }

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    }
            );

            // Each checkbox passes its weekday index, from 0 for Sunday to 6 for Saturday, into
            // setMedicineWeekDays.
            cbxSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(0,isChecked);
                }
            });

            cbxMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(1,isChecked);
                }
            });

            cbxTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(2,isChecked);
                }
            });

            cbxWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(3,isChecked);
                }
            });

            cbxThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(4,isChecked);
                }
            });

            cbxFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(5,isChecked);
                }
            });

            cbxSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setMedicineWeekDays(6,isChecked);
                }
            });

            return rootView;
        }

        /**
         * Changes one flag and then rebuilds the full seven-entry string from all the flags, so
         * days the user did not touch keep the values loaded in onCreateView. For example,
         * unchecking Monday (index 1) from all days gives "true,false,true,true,true,true,true".
         */
        private void setMedicineWeekDays(int day, boolean isChecked){
            weekDays[day] = isChecked;
            String medWeekDays = "";
            for(int i = 0; i < weekDays.length; i ++){
                if(i == weekDays.length - 1) {
                    medWeekDays += String.valueOf(weekDays[i]);
                } else {
                    medWeekDays += String.valueOf(weekDays[i]) + ",";
                }
            }
            medicine.setWeekdays(medWeekDays);
        }
    }

    /**
     * Fourth page, setting dose times on 24 hourly toggles, either generated from a start time and
     * a spacing or edited one by one with a long press.
     */
    public static class Step4 extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

       /**
        * Lets the page skip the spinner's first selection callback, which follows setSelection
        * during setup, so that restored times are not overwritten by regenerated ones.
        */
       private boolean isFirstRun = false;

        public Step4() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.wizard_step4, container, false);


            // Slot i is the toggle for hour i. The layout ids count from 1, so toggleButton1 is
            // hour 0 and toggleButton24 is hour 23.
            toggles = new ToggleButton[24];

            toggles[0] = (ToggleButton) rootView.findViewById(R.id.toggleButton1);
            toggles[1] = (ToggleButton) rootView.findViewById(R.id.toggleButton2);
            toggles[2] = (ToggleButton) rootView.findViewById(R.id.toggleButton3);
            toggles[3] = (ToggleButton) rootView.findViewById(R.id.toggleButton4);
            toggles[4] = (ToggleButton) rootView.findViewById(R.id.ToggleButton5);
            toggles[5] = (ToggleButton) rootView.findViewById(R.id.ToggleButton6);
            toggles[6] = (ToggleButton) rootView.findViewById(R.id.ToggleButton7);
            toggles[7] = (ToggleButton) rootView.findViewById(R.id.ToggleButton8);
            toggles[8] = (ToggleButton) rootView.findViewById(R.id.ToggleButton9);
            toggles[9] = (ToggleButton) rootView.findViewById(R.id.toggleButton10);
            toggles[10] = (ToggleButton) rootView.findViewById(R.id.toggleButton11);
            toggles[11] = (ToggleButton) rootView.findViewById(R.id.toggleButton12);
            toggles[12] = (ToggleButton) rootView.findViewById(R.id.toggleButton13);
            toggles[13] = (ToggleButton) rootView.findViewById(R.id.toggleButton14);
            toggles[14] = (ToggleButton) rootView.findViewById(R.id.toggleButton15);
            toggles[15] = (ToggleButton) rootView.findViewById(R.id.toggleButton16);
            toggles[16] = (ToggleButton) rootView.findViewById(R.id.toggleButton17);
            toggles[17] = (ToggleButton) rootView.findViewById(R.id.toggleButton18);
            toggles[18] = (ToggleButton) rootView.findViewById(R.id.toggleButton19);
            toggles[19] = (ToggleButton) rootView.findViewById(R.id.toggleButton20);
            toggles[20] = (ToggleButton) rootView.findViewById(R.id.toggleButton21);
            toggles[21] = (ToggleButton) rootView.findViewById(R.id.toggleButton22);
            toggles[22] = (ToggleButton) rootView.findViewById(R.id.toggleButton23);
            toggles[23] = (ToggleButton) rootView.findViewById(R.id.toggleButton24);

            // A long press opens the time picker for that single toggle, so one slot can hold a
            // time such as "08:45" while its index still marks hour 8.
            for(int i = 0; i < toggles.length; i++){
                toggles[i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        TimePickerFragment newFragment = new TimePickerFragment();
                        newFragment.setButton((ToggleButton) v);
                        newFragment.show(getFragmentManager(), "timePicker" + v.getTag());
                        return true;
                    }
                });
            }

            final TimePicker dpStartTime = (TimePicker) rootView.findViewById(R.id.dpStartTime);

            // The picker uses 24-hour view unless the locale's language is English.
            if (!getResources().getConfiguration().locale.getLanguage().equals("en")) {
                dpStartTime.setIs24HourView(true);
            }

            // A stored start hour such as "8:5" sets the picker and turns on regeneration when the
            // time changes. Without one, the picker's current time is stored unpadded, for example
            // "14:7".
            if (medicine != null && medicine.getStartHour() != null) {
                String[] time = medicine.getStartHour().split(":");
                int hour = Integer.parseInt(time[0]);
                int minute = Integer.parseInt(time[1]);
                dpStartTime.setCurrentHour(hour);
                dpStartTime.setCurrentMinute(minute);
                isFirstRun2 = true;
            } else {
                //else put default value
                int hour = dpStartTime.getCurrentHour();
                int minute = dpStartTime.getCurrentMinute();
                medicine.setStartHour(hour + ":" + minute);
            }

            // Restores saved slots from two parallel lists: indexes "1,9,17" with interval
            // "01:30,09:30,17:30" check toggles 1, 9 and 17 with those texts. Without saved slots,
            // the toggles are generated with spinner position 7, which means every 8 hours.
            if (medicine.getInterval() != null && medicine.getIndexes() != null) {
                String[] intervals = medicine.getInterval().split(",");
                String[] indexes = medicine.getIndexes().split(",");
                for (int i = 0; i < indexes.length; i++) {
                    toggles[Integer.parseInt(indexes[i])].setText(intervals[i]);
                    toggles[Integer.parseInt(indexes[i])].setTextOn(intervals[i]);
                    toggles[Integer.parseInt(indexes[i])].setTextOff(intervals[i]);
                    toggles[Integer.parseInt(indexes[i])].setChecked(true);
                }
            }else{
                setToggles(dpStartTime, 7);
            }

            final Spinner spHours = (Spinner) rootView.findViewById(R.id.spHours);

            // The spinner position is the spacing minus one, so position 0 means every hour and
            // position 7 means every 8 hours.
            spHours.setSelection(medicine.getStartHourPosition());

            spHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Skipped on the first callback only. After that, every selection regenerates
                    // the toggles from the picker's time with the new spacing.
                    if(isFirstRun){
                        setToggles(dpStartTime,position);
                    }
                    isFirstRun=true;
                    medicine.setStartHourPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            dpStartTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    // Regeneration discards any individually edited times, because setToggles
                    // clears every slot first. The start hour is saved unpadded either way.
                    if(isFirstRun2) {
                        setToggles(dpStartTime, spHours.getSelectedItemPosition());
                    }
                    medicine.setStartHour(hourOfDay + ":" + minute);
                }
            });

            // Unchecks every slot and resets the texts, so the user can pick hours by hand.
            ImageView btnClear = (ImageView) rootView.findViewById(R.id.btnClear);

            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearToggles();
                }
            });

            return rootView;
        }

        /**
         * Checks the start hour and every slot a fixed spacing away, wrapping past midnight, all
         * with the start minute. For example, with the start at 9:30 and position 7 (spacing 8),
         * the first loop sets 9 and 17 and stops at i = 25. The second loop starts at 1 and sets 1
         * and then 9 again, so the slots become 01:30, 09:30 and 17:30.
         */
        private void setToggles(TimePicker dpStartTime, int hours) {
            int hour = dpStartTime.getCurrentHour();
            int minute = dpStartTime.getCurrentMinute();
            int gap = hours + 1;
            String hourString = String.valueOf(hour);

            if (hourString.length() == 1) {
                hourString = "0" + hourString;
            }

            String minuteString = String.valueOf(minute);

            if (minuteString.length() == 1) {
                minuteString = "0" + minuteString;
            }

            // Clears all slots first, so that hours from the previous spacing do not stay checked.
            clearToggles();

            // The start time's hour, from 0 to 23, is used directly as the index into the 24
            // slots.
            toggles[hour].setChecked(true);
            toggles[hour].setText(hourString + ":" + minuteString);

            int i;
            for (i = hour + gap; i <= 23; i = i + gap) {
                toggles[i].setChecked(true);
                String hourString2 = String.valueOf(i);

                if (hourString2.length() == 1) {
                    hourString2 = "0" + hourString2;
                }

                toggles[i].setText(hourString2 + ":" + minuteString);
            }

            // wrap around past midnight, continuing from where the first loop stopped
            for (i = i - 24; i <= hour; i = i + gap) {
                toggles[i].setChecked(true);
                String hourString2 = String.valueOf(i);

                if (hourString2.length() == 1) {
                    hourString2 = "0" + hourString2;
                }

                toggles[i].setText(hourString2 + ":" + minuteString);
            }
        }
    }

    /**
     * Resets every slot to the whole-hour label "HH:00" and unchecks it. Both setToggles and
     * Step4's clear button call this, and it depends on Step4 having created the toggles.
     */
    public static void clearToggles(){
        toggles[0].setText("00:00");
        toggles[1].setText("01:00");
        toggles[2].setText("02:00");
        toggles[3].setText("03:00");
        toggles[4].setText("04:00");
        toggles[5].setText("05:00");
        toggles[6].setText("06:00");
        toggles[7].setText("07:00");
        toggles[8].setText("08:00");
        toggles[9].setText("09:00");
        toggles[10].setText("10:00");
        toggles[11].setText("11:00");
        toggles[12].setText("12:00");
        toggles[13].setText("13:00");
        toggles[14].setText("14:00");
        toggles[15].setText("15:00");
        toggles[16].setText("16:00");
        toggles[17].setText("17:00");
        toggles[18].setText("18:00");
        toggles[19].setText("19:00");
        toggles[20].setText("20:00");
        toggles[21].setText("21:00");
        toggles[22].setText("22:00");
        toggles[23].setText("23:00");
        toggles[0].setChecked(false);
        toggles[1].setChecked(false);
        toggles[2].setChecked(false);
        toggles[3].setChecked(false);
        toggles[4].setChecked(false);
        toggles[5].setChecked(false);
        toggles[6].setChecked(false);
        toggles[7].setChecked(false);
        toggles[8].setChecked(false);
        toggles[9].setChecked(false);
        toggles[10].setChecked(false);
        toggles[11].setChecked(false);
        toggles[12].setChecked(false);
        toggles[13].setChecked(false);
        toggles[14].setChecked(false);
        toggles[15].setChecked(false);
        toggles[16].setChecked(false);
        toggles[17].setChecked(false);
        toggles[18].setChecked(false);
        toggles[19].setChecked(false);
        toggles[20].setChecked(false);
        toggles[21].setChecked(false);
        toggles[22].setChecked(false);
        toggles[23].setChecked(false);
    }

    /**
     * Last page, which links the medicine to a patient and offers the confirm and cancel buttons
     * that end the wizard.
     */
    public static class Step5 extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.wizard_step5, container, false);

            LinearLayout linearPatient = (LinearLayout) rootView.findViewById(R.id.linearPatient);

            TextView tvInfo = (TextView) rootView.findViewById(R.id.step5_label);

            TextView tvLink = (TextView) rootView.findViewById(R.id.step5_info);

            Spinner spLink = (Spinner) rootView.findViewById(R.id.spLink);

            ImageView btnConfirm = (ImageView) rootView.findViewById(R.id.btnConfirm);

            ImageView btnCancel = (ImageView) rootView.findViewById(R.id.btnCancel);

            linearPatient.setVisibility(LinearLayout.GONE);

            // The selection is worked out again each time the view is created, first by person id
            // and then by stored name. It stays 0, the placeholder, when nothing matches.
            selectedPerson = 0;

            names = new String[people.size() + 1];
            names[0] = getActivity().getResources().getString(R.string.choose_patient);
            for(int i = 0; i < people.size(); i ++){
                names[i+1] = people.get(i).getName();
                int personId = people.get(i).getId();
                if (medicine.getPersonId() > 0) {
                    if (medicine.getPersonId() == personId) {
                        selectedPerson = i + 1;
                    }
                } else if (medicine.getPerson() != null && medicine.getPerson().equals(people.get(i).getName())) {
                    selectedPerson = i + 1;
                }
            }

            // The patient spinner is shown only when at least one person exists. Otherwise the
            // page shows only an explanatory label.
            if (people.size() > 0){
                linearPatient.setVisibility(LinearLayout.VISIBLE);
                tvInfo.setText(R.string.check_step5_info);
                tvLink.setText(R.string.check_step5_add_patient);

                // The placeholder in slot 0 is drawn in gray in the dropdown, and real names are
                // drawn in black.
                ArrayAdapter<String> adapter = new ArrayAdapter <String>(getActivity(), R.layout.spinner_items, names) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) view;
                        if (position == 0) {
                            tv.setTextColor(Color.GRAY);
                        } else {
                            tv.setTextColor(Color.BLACK);
                        }
                        return view;
                    }
                };
                spLink.setAdapter(adapter);
                spLink.setSelection(selectedPerson);
            } else {
                tvInfo.setText(R.string.check_step5);
            }

            spLink.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 unlinks the medicine by clearing both the name and the id, and
                    // grays out the shown text. Any other position p links person p - 1 by id and
                    // clears the stored name, so the link is kept by id only.
                    if(position == 0){
                        medicine.setPerson("");
                        medicine.setPersonId(0);
                        if(parent.getChildAt(0) != null) {
                            ((TextView) parent.getChildAt(0)).setTextColor(Color.GRAY);
                        }
                    }else {
                        medicine.setPerson("");
                        medicine.setPersonId(people.get(position - 1).getId());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Asks for confirmation before leaving without saving. The exit then follows the same
            // premium and ad rule as a save.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    // Setting Dialog Title
                    alertDialog.setTitle(R.string.confirm);

                    // Setting Dialog Message
                    alertDialog.setMessage(R.string.confirm_quit);

                    // Setting Positive "Yes" Button
                    alertDialog.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Premium users, and others while no interstitial has
                                    // loaded, close at once. Others go through the interstitial.
                                    if (mIsPremium || !isAdLoaded) {
                                        getActivity().finish();
                                    } else {
                                        showInterstitial();
                                    }
                                }
                            });

                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    // Showing Alert Message
                    alertDialog.show();
                }
            });

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts the checked hourly slots. At least one is required before anything is
                    // saved.
                    int counter = 0;

                    for (int i = 0; i < toggles.length; i += 1) {
                        if (toggles[i].isChecked()) {
                            counter += 1;
                        }
                    }

                    if(!form_stock.isEmpty() ) {
                        medicine.setStock( Integer.parseInt(form_stock) );
                    } else {
                        medicine.setStock(0);
                    }

                    // Empty text or any all-zero value such as "00" becomes an interval of 1, so a
                    // non-zero value is always stored before the frequency rules below.
                    if (!form_daysInterval.isEmpty() && !form_daysInterval.equals("0") && !form_daysInterval.equals("00") && !form_daysInterval.equals("000")) {
                        medicine.setDaysInterval(Integer.parseInt(form_daysInterval));
                    } else {
                        medicine.setDaysInterval(1);
                    }

                    if (!form_days.isEmpty()) {
                        medicine.setDays(Integer.parseInt(form_days));
                    } else {
                        medicine.setDays(0);
                    }

                    // Checks run in this order and stop at the first failure: a name (shows page
                    // 1), at least one time (page 3), and then a day count above 0 when recurrence
                    // is 1 (page 2).
                    if (medicine.getName().equals("")) {
                        Toast.makeText(getActivity(), R.string.nameMandatory, Toast.LENGTH_SHORT).show();
                        mViewPager.setCurrentItem(1);
                    } else if (counter == 0) {
                        Toast.makeText(getActivity(), R.string.timeMandatory, Toast.LENGTH_SHORT).show();
                        mViewPager.setCurrentItem(3);
                    } else if (medicine.getRecurrency() == 1 && medicine.getDays() == 0){
                    Toast.makeText(getActivity(), R.string.total_bigger_than_zero, Toast.LENGTH_SHORT).show();
                    mViewPager.setCurrentItem(2);
                    } else {

                        // Joins the checked slots into two parallel comma lists and drops the
                        // trailing comma. Slots 1, 9 and 17 at minute 30 give "01:30,09:30,17:30"
                        // and "1,9,17".
                        String schedule = "";
                        String indexes = "";

                        for (int i = 0; i < toggles.length; i += 1) {
                            if (toggles[i].isChecked()) {
                                schedule += toggles[i].getText().toString() + ",";
                                indexes += i + ",";
                            }
                        }

                        if (schedule.length() > 1) {
                            schedule = schedule.substring(0, schedule.length() - 1);
                        }

                        if (indexes.length() > 0) {
                            indexes = indexes.substring(0, indexes.length() - 1);
                        }

                        medicine.setInterval(schedule);
                        medicine.setIndexes(indexes);

                        // Makes the stored fields match the chosen mode: every day keeps all
                        // weekdays and no interval; every N days keeps all weekdays and the
                        // interval; selected weekdays keeps the chosen days and stores an interval
                        // of 0.
                        if (medicine.getFrequency() == 0) {
                            medicine.setWeekdays("true,true,true,true,true,true,true");
                            medicine.setDaysInterval(0);
                        } else if (medicine.getFrequency() == 1) {
                            medicine.setWeekdays("true,true,true,true,true,true,true");
                        } else {
                            medicine.setDaysInterval(0);
                        }

                        // The record is written only when OK is pressed on this battery-saver
                        // warning. Closing the warning any other way saves nothing.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.warning);
                        alert.setMessage(R.string.batterySaverWarning)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The result is set before the write, so the calling
                                        // screen receives RESULT_OK with the "update" extra.
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("update", "update");
                                        getActivity().setResult(Activity.RESULT_OK, returnIntent);

                                        db.getWritableDatabase();
                                        // A medicine that already has an id is updated, and one
                                        // with id 0 is inserted as a new record.
                                        if (medicine.getId() != 0) {
                                            db.updateMedicine(medicine);
                                            db.close();
                                        } else {
                                            db.addMedicine(medicine);
                                            db.close();
                                        }
                                        callUpdater(getActivity());

                                        // Premium users, and others while no interstitial has
                                        // loaded, leave at once. Others leave through the
                                        // interstitial, whose close handler finishes the activity.
                                        if (mIsPremium || !isAdLoaded) {
                                            getActivity().finish();
                                        } else {
                                            showInterstitial();
                                        }
                                    }
                                });

                        alert.show();
                    }
                }
            });

            return rootView;
        }

    }

    /**
     * Starts MainService and shows the alarms-reset message. runOnUiThread lets the toast run on
     * the UI thread whichever thread calls this method.
     */
    private static void callUpdater(final Activity act) {
        act.startService(new Intent(act, MainService.class));
        act.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(act, act.getResources().getString(R.string.alarmsreset), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the ad only while isAdLoaded is true. Any exception from showing it is printed, and in
     * that case the activity stays open.
     */
    private static void showInterstitial() {
            try {
                if (isAdLoaded)
                    interstitial.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Supplies the five wizard pages. Since every page reads the shared static draft, a newly
     * created page instance still shows the current values.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Step1();
                case 1:
                    return new Step2();
                case 2:
                    return new Step3();
                case 3:
                    return new Step4();
                case 4:
                    return new Step5();
            }
            // Any position outside 0 to 4 falls back to the first page.
            return new Step1();
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem, and Step5's validation assumes
            // these positions.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
                case 3:
                    return "SECTION 4";
                case 4:
                    return "SECTION 5";
            }
            return null;
        }
    }

    /**
     * Reads the premium flag from the default preferences, treating a missing value as false, and
     * logs the result.
     */
    private void checkPremium() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        mIsPremium = settings.getBoolean("isPremium", false);
        Log.d("Phys Timer", "User is premium?: " + mIsPremium);
    }

}

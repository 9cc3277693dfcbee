/*
 * Lists people together with their medicines in a RecyclerView. fillValues loads everyone and
 * fillByName loads matches for a name; both fill the shared people and medicines fields from a
 * freshly opened MedicineOpenHelper. Each load is followed by a UI-thread block that builds a new
 * PersonAdapter from those fields and dismisses the progress dialog. Loads in onCreate, onRestart
 * and after a delete run on a worker thread, while text changes and the search icon query on the
 * UI thread. The context menu edits or deletes the person at the adapter's reported position,
 * which indexes into people.
 */
package com.rallenex.medicinereminder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.medicinereminder.adapter.PersonAdapter;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PeopleListActivity extends AppCompatActivity{
    private RecyclerView listView;
    private MedicineOpenHelper db;
    /**
     * Replaced on every reload; onContextItemSelected indexes it with the adapter position, so it
     * must match the list given to the current adapter.
     */
    private List<Person> people;
    /**
     * Passed along with people to each new PersonAdapter.
     */
    private List<Medicine> medicines;
    private EditText find;
    /**
     * Each rebuild block dismisses this field, so a dialog is created before every worker-thread
     * load.
     */
    private ProgressDialog dialog;
    private PersonAdapter personAdapter;
    private AdView adView;

    private SharedPreferences prefs;

    boolean mIsPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before setContentView because the flag picks the layout with or without the ad
        // view.
        checkPremium();

        if (mIsPremium){
            setContentView(R.layout.activity_list_no_drawer_no_ad);
        } else {
            setContentView(R.layout.activity_list_no_drawer);
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the search field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        find = (EditText) findViewById(R.id.etFind);
        find.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every text change reloads from the database on the UI thread. Empty text loads
                // everyone, any other text loads getPeopleByName(name) results.
                if (PeopleListActivity.this.find.getText().toString().equals("")) {
                    PeopleListActivity.this.fillValues();
                } else {
                    PeopleListActivity.this.fillByName(PeopleListActivity.this.find.getText().toString());
                }
                // The watcher already runs on the UI thread, so this block runs at once and
                // rebuilds the list from the freshly loaded fields.
                PeopleListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Each rebuild looks up the view again and sets a new layout manager and a
                        // new adapter rather than updating the old adapter.
                        listView = (RecyclerView) PeopleListActivity.this.findViewById(R.id.listMedicines);
                        listView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PeopleListActivity.this);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        listView.setLayoutManager(linearLayoutManager);
                        personAdapter = new PersonAdapter(people, medicines);
                        listView.setAdapter(personAdapter);
                        // Dismisses whatever dialog was last stored, even if none is showing for
                        // this change.
                        PeopleListActivity.this.dialog.dismiss();
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shown before the worker starts, so the worker's UI block has a dialog to dismiss.
        this.dialog = ProgressDialog.show(this,
                getResources().getString(R.string.loading),
                getResources().getString(R.string.loading1), true);

        // The database query runs on this thread, and only the view work is posted back to the UI
        // thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                fillValues();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listView = (RecyclerView) PeopleListActivity.this.findViewById(R.id.listMedicines);
                        listView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PeopleListActivity.this);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        listView.setLayoutManager(linearLayoutManager);
                        personAdapter = new PersonAdapter(people, medicines);
                        listView.setAdapter(personAdapter);
                        dialog.dismiss();
                    }

                });
            }
        });
        t.start();

        ImageView ivOk = (ImageView) findViewById(R.id.ivFind2);
        ivOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same rule as the text watcher, so tapping reloads the list for the
                // current text.
                if (PeopleListActivity.this.find.getText().toString().equals("")) {
                    PeopleListActivity.this.fillValues();
                } else {
                    PeopleListActivity.this.fillByName(PeopleListActivity.this.find.getText().toString());
                }
                PeopleListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listView = (RecyclerView) PeopleListActivity.this.findViewById(R.id.listMedicines);
                        listView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PeopleListActivity.this);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        listView.setLayoutManager(linearLayoutManager);
                        personAdapter = new PersonAdapter(people, medicines);
                        listView.setAdapter(personAdapter);
                        PeopleListActivity.this.dialog.dismiss();
                    }
                });
            }
        });

        FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.action_add);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewPersonActivity.class);
                // Opens the person form with no id; the list reloads through onRestart when this
                // screen restarts.
                startActivityForResult(intent, 0);
            }
        });
        // The ad is requested only on the ad layout; any failure is printed and ignored.
        if (!mIsPremium) {
            try {
                adView = (AdView) findViewById(R.id.adView);

                AdRequest request = new AdRequest.Builder().build();

                adView.loadAd(request);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = 0;
        try {
            // The adapter's position for the pressed row; if it can't be read, the error is logged
            // and default handling is used.
            position = personAdapter.getPosition();
        } catch (Exception e) {
            Log.e("phys timer", e.getLocalizedMessage(), e);
            return super.onContextItemSelected(item);
        }
        // The position indexes people, the same list handed to the current adapter.
        final Person person = people.get(position);

        switch (item.getItemId()) {
            // Item id 0 opens the form with the person's id and request code 1.
            case 0:
                Intent intent = new Intent(this, NewPersonActivity.class);
                intent.putExtra("id", person.getId());
                startActivityForResult(intent, 1);
                break;
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirmation);
                builder.setMessage(R.string.deleteconfirmation_patient);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete itself runs on the UI thread inside the confirm click, with
                        // the id passed as a string.
                        db = new MedicineOpenHelper(PeopleListActivity.this.getApplicationContext(), null, null, Util.getDatabaseVersion());
                        db.getWritableDatabase();
                        db.removePerson(String.valueOf(person.getId()));
                        db.close();

                        // A fresh dialog is stored in the field before the reload so the rebuild
                        // block dismisses this one.
                        PeopleListActivity.this.dialog = ProgressDialog.show(PeopleListActivity.this,
                                PeopleListActivity.this.getResources().getString(R.string.loading),
                                PeopleListActivity.this.getResources().getString(R.string.loading1), true);

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                fillValues();
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        listView = (RecyclerView) PeopleListActivity.this.findViewById(R.id.listMedicines);
                                        listView.setHasFixedSize(true);
                                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PeopleListActivity.this);
                                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                        listView.setLayoutManager(linearLayoutManager);
                                        personAdapter = new PersonAdapter(people, medicines);
                                        listView.setAdapter(personAdapter);
                                        PeopleListActivity.this.dialog.dismiss();
                                    }
                                });
                            }
                        });
                        t.start();
                    }
                });
                // A null listener means "no" simply closes the dialog.
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
                break;
        }
        // The superclass result is returned for every item, whether handled here or not.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resets the title, then reloads on a worker thread; the rebuild dismisses the last stored
        // dialog, since no new one is created here.
        setTitle(getApplicationContext().getResources().getString(R.string.people));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                fillValues();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listView = (RecyclerView) PeopleListActivity.this.findViewById(R.id.listMedicines);
                        listView.setHasFixedSize(true);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PeopleListActivity.this);
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        listView.setLayoutManager(linearLayoutManager);
                        personAdapter = new PersonAdapter(people, medicines);
                        listView.setAdapter(personAdapter);
                        dialog.dismiss();
                    }

                });
            }
        });
        t.start();
    }

    /**
     * people is set to a new empty list first, so if the query throws before returning, an empty
     * list is shown. This is called both from worker threads and from the UI thread, so the list
     * the shown adapter holds is never emptied here.
     */
    private void fillValues() {
        people = new ArrayList<>();
        db = new MedicineOpenHelper(this.getApplicationContext(), null, null, Util.getDatabaseVersion());
        this.db.getWritableDatabase();
        try {
            people = this.db.getPeopleByName();
            medicines = this.db.getMedicineByName();
            this.db.close();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties or creates people first; the list is then replaced by the name query result.
     */
    private void fillByName(String name) {
        if (people != null) {
            people.clear();
        } else {
            people = new ArrayList<>();
        }
        db = new MedicineOpenHelper(this.getApplicationContext(), null, null, Util.getDatabaseVersion());
        this.db.getWritableDatabase();
        try {
            people = this.db.getPeopleByName(name);
            // Only people is narrowed by name; medicines is always reloaded in full.
            medicines = this.db.getMedicineByName();
            this.db.close();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if the user is premium
     */
    private void checkPremium(){
        // Defaults to false when the key is absent, so the ad layout is the default.
        mIsPremium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPremium", false);
        Log.d("Phys Timer","User is premium?: "+mIsPremium);
    }
}

/*
 * Lists medicine events ordered by date in a ListView, with a name search, a context menu to
 * toggle an event between taken and not taken or to delete it, and a banner ad unless the stored
 * premium flag is set. updateList loads on a new thread through fillValues, then binds a fresh
 * MedicineEventsAdapter and dismisses the progress dialog on the UI thread. The search button
 * instead loads on the UI thread through fillValues or fillByName. The medicineEvents field feeds
 * the adapter and is indexed by the delete action. Toggling taken also moves the linked medicine's
 * stock by one in updateEvent.
 */
package com.rallenex.medicinereminder;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rallenex.medicinereminder.adapter.MedicineEventsAdapter;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Events activity
 */
public class EventsActivity extends AppCompatActivity
{
    // Db object
    private MedicineOpenHelper db;
    // List view
    private ListView listView;
    //Progress dialog
    private ProgressDialog dialog;

    /**
     * Search text; an empty field means all events by date, otherwise a name filter.
     */
    private EditText find;

    /**
     * Rows the current adapter was built from; replaced by each load and read by position when
     * deleting.
     */
    private List<MedicineEvent> medicineEvents;

    private SharedPreferences prefs;

    // Load ads if there is no premium version
    private AdView adView;

    // Premium
    boolean mIsPremium = false;

    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before setContentView, since the flag picks which layout is inflated.
        checkPremium();
        if (mIsPremium)
        {
            this.setContentView(R.layout.activity_list_no_drawer_no_fab_no_ad);
        }
        else
        {
            this.setContentView(R.layout.activity_list_no_drawer_no_fab);
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        find = (EditText) this.findViewById(R.id.etFind);

        // Shown before updateList because updateList dismisses the dialog field once binding
        // finishes.
        dialog = ProgressDialog.show(EventsActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading1), true);
        // Fill list
        this.updateList();

        ImageView btnSearch = (ImageView) this.findViewById(R.id.ivFind2);
        // The search loads synchronously on the UI thread; the Runnable posted afterwards then
        // runs at once and rebinds the list.
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (find.getText().toString().equals("")) fillValues();
                else fillByName(find.getText().toString());

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Fill list
                        listView = (ListView) findViewById(R.id.listMedicines);
                        // The adapter is rebuilt over whatever medicineEvents now points to, and
                        // the list is registered for context menus again on every bind.
                        MedicineEventsAdapter adapter = new MedicineEventsAdapter(getApplicationContext(), medicineEvents);
                        listView.setAdapter(adapter);
                        // View listener
                        registerForContextMenu(listView);
                        // Dialog
                        dialog.dismiss();
                    }
                });
            }
        });

        // Ads are requested only for non-premium users; any failure finding or loading the banner
        // is caught and printed so the screen still opens.
        if (!mIsPremium)
        {
            try
            {
                // Banner
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * onCreateContextMenu
     *
     * @param menu
     * @param v
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items are added only for the medicine list; ids 0 and 1 are what onContextItemSelected
        // switches on.
        if (v.getId() == R.id.listMedicines)
        {
            menu.setHeaderTitle(R.string.chooseaction);
            menu.add(0, 0, 0, R.string.edit);
            menu.add(0, 1, 1, R.string.delete);
        }
    }

    /**
     * onContextItemSelected
     *
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        super.onContextItemSelected(item);

        // The position comes from the list view's menu info, so it indexes both listView and
        // medicineEvents as long as they were bound together.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = menuInfo.position;
        switch (item.getItemId())
        {
            case 0:
                // Edit here opens no editor; it toggles the taken state of the selected event and
                // then reloads.
                MedicineEvent medicineEvent = (MedicineEvent) listView.getItemAtPosition(pos);
                // updateEvent opens its own helper, apart from the db field that a reload on a
                // background thread replaces and closes.
                updateEvent(medicineEvent);
                updateList();
                break;
            case 1:
                // Deletes the row by id, then shows the spinner before the reload because
                // updateList dismisses the dialog field.
                db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                db.getWritableDatabase();
                db.removeEvent(String.valueOf(medicineEvents.get(pos).getId()));
                db.close();
                dialog = ProgressDialog.show(EventsActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading1), true);
                updateList();
                break;
        }

        // Returns true for every item, so the event counts as consumed.
        return true;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reset title
        this.setTitle(getApplicationContext().getResources().getString(R.string.events));

        // Reloads in the background whenever the activity comes back, so changes made elsewhere
        // are shown.
        updateList();
    }

    /**
     * fillValues
     */
    private void fillValues()
    {
        // medicineEvents is replaced by the query result. If parsing fails, it stays as this new
        // empty list, so the view shows nothing rather than stale rows. The list the shown adapter
        // holds is not emptied, because this runs on a background thread.
        medicineEvents = new ArrayList<MedicineEvent>();

        db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
        db.getWritableDatabase();

        try
        {
            // On success the returned list replaces the empty one and the helper is closed.
            medicineEvents = db.getEventsByDate();
            db.close();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * fillByName
     */
    private void fillByName(String name)
    {

        // If the query throws, medicineEvents stays as this emptied list, so the rebind after the
        // search shows no rows.
        if (medicineEvents != null) medicineEvents.clear();
        else medicineEvents = new ArrayList<MedicineEvent>();

        db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
        db.getWritableDatabase();

        try
        {
            // Rows matching the search text, as decided by getEventsByName.
            medicineEvents = db.getEventsByName(name);
            db.close();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * updateEvent
     *
     * @param medicineEvent
     */
    private void updateEvent(MedicineEvent medicineEvent)
    {
        MedicineOpenHelper db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
        try
        {
            // Update event status
            db.getWritableDatabase();
            Medicine medicineById = db.getMedicineById(medicineEvent.getMedicineId());
            // Check old taken value
            if (medicineEvent.getTaken() == 0)
            {
                medicineEvent.setTaken(1);
                // Subtract from stock
                if (medicineById != null && medicineById.getStock() > 0)
                {
                    medicineById.setStock(medicineById.getStock() - 1);
                    db.updateMedicine(medicineById);
                }
            }
            else
            {
                medicineEvent.setTaken(0);
                // add to stock
                if (medicineById != null)
                {
                    medicineById.setStock(medicineById.getStock() + 1);
                    db.updateMedicine(medicineById);
                }
            }

            // The event row is written after the stock change; any exception along the way is only
            // printed.
            db.updateEvent(medicineEvent);
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * updateList
     */
    public void updateList()
    {
        // Runs the query off the UI thread and posts the binding back to it; the dialog dismissed
        // there is whichever one the dialog field holds at that moment.
        Thread updateThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                fillValues();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Fill list
                        listView = (ListView) findViewById(R.id.listMedicines);
                        MedicineEventsAdapter adapter = new MedicineEventsAdapter(getApplicationContext(), medicineEvents);
                        listView.setAdapter(adapter);
                        // View listener
                        registerForContextMenu(listView);
                        dialog.dismiss();
                    }
                });
            }
        });
        updateThread.start();
    }

    /**
     * Reads the isPremium preference, defaulting to false, into mIsPremium.
     */
    private void checkPremium()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mIsPremium = prefs.getBoolean("isPremium", false);
        Log.d("Phys Timer", "User is premium?: " + mIsPremium);
    }
}

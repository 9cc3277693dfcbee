/*
 * Shows stored appointments in a RecyclerView, filtered by the text in the search field, and lets
 * the user add, edit or delete them. Every reload goes through fillValues, which shows a progress
 * dialog, queries MedicineOpenHelper with or without a name, binds a new adapter and dismisses the
 * dialog. It is called from onCreate, onRestart, each text change, the search button and after a
 * delete. Adding and editing open NewEventActivity, and deleting first cancels the appointment's
 * alarm through destroyAlarm and then removes the row. The db, events and eventAdapter fields are
 * replaced on each reload and shared by these paths.
 */
package com.rallenex.medicinereminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import com.rallenex.medicinereminder.adapter.EventAdapter;
import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.receiver.AppointmentReceiver;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appointment activity class. Date agenda
 */
public class EventListActivity extends AppCompatActivity
{

    /**
     * Looked up again on every reload rather than once in onCreate.
     */
    private RecyclerView recList;
    private SharedPreferences prefs;
    /**
     * Holds the rows last loaded by fillValues; onContextItemSelected indexes it with the
     * adapter's position, so it must match what eventAdapter shows.
     */
    private List<Event> events;
    /**
     * Recreated on each reload around the current events list; its getPosition supplies the row a
     * context action applies to.
     */
    private EventAdapter eventAdapter;
    // BDD
    private MedicineOpenHelper db;
    // Progress dialog
    private ProgressDialog dialog;

    /**
     * Search field; its text decides whether fillValues loads every appointment or only those
     * matching a name.
     */
    private EditText find;

    /**
     * Request code that onActivityResult treats as a purchase result.
     */
    private static final int RC_REQUEST = 1001;

    /**
     * Base request code for per-appointment alarms (100 * 4000 = 400000). The alarm for
     * appointment 7 uses request code 2800000. AlarmManager.cancel only matches a PendingIntent
     * with the same request code and an equal intent, so this base and the AppointmentReceiver
     * target must stay the same wherever these alarms are scheduled.
     */
    private static final int REQUEST_ID_MULTIPLE = 100 * 4000;
    private static final int REQUEST_SETTINGS = 198;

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
        this.setContentView(R.layout.activity_events);

        // Wrapped because getSupportActionBar returns null when the theme has no action bar; the
        // resulting exception is only logged and the screen still opens.
        try
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }
        catch (Exception ex)
        {
            Log.e("phys timer", ex.getMessage());
        }

        // Keeps the soft keyboard closed when the screen opens, even though the search field is
        // present.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        find = (EditText) this.findViewById(R.id.etFind);
        // Reloads on every edit, so typing runs one database query per keystroke; clearing the
        // field back to empty loads the full list again.
        find.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (find.getText().toString().equals("")) fillValues(null);
                else fillValues(find.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // FAB add
        FloatingActionButton add = (FloatingActionButton) this.findViewById(R.id.action_add);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Open a new event activity
                Intent newEvent = new Intent(getApplicationContext(), NewEventActivity.class);
                // Request code 0 marks an add; onActivityResult does not act on it, and the new
                // row appears through the reload in onRestart.
                startActivityForResult(newEvent, 0);
            }
        });

        // Initial load with no filter, done after the text and add listeners are set.
        this.fillValues(null);

        // Button search
        ImageView btnSearch = (ImageView) this.findViewById(R.id.ivFind2);
        // Same rule as the text watcher: empty text loads all appointments, otherwise the text is
        // the name filter.
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (find.getText().toString().equals("")) fillValues(null);
                else fillValues(find.getText().toString());
            }
        });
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

        // Position of the row whose context menu was opened, as remembered by the adapter; if
        // reading it throws, for example while eventAdapter is still null, the item goes to the
        // superclass unhandled.
        int pos = 0;
        try
        {
            pos = eventAdapter.getPosition();
        }
        catch (Exception e)
        {
            Log.e("phys timer", e.getLocalizedMessage(), e);
            return super.onContextItemSelected(item);
        }
        final Event event = events.get(pos);

        // Item id 0 edits and 1 deletes; any other id only reaches the superclass call at the end.
        switch (item.getItemId())
        {
            // Modify the item
            case 0:
                Intent mod = new Intent(this, NewEventActivity.class);
                // Passes the appointment id so NewEventActivity loads and updates that row instead
                // of inserting a new one.
                mod.putExtra("id", event.getId());
                startActivityForResult(mod, 1);
                break;
            // Case delete
            case 1:
                AlertDialog.Builder del = new AlertDialog.Builder(this);
                del.setTitle(R.string.confirmation);
                del.setMessage(R.string.deleteconfirmationevent);
                // Deletion happens only after the user confirms; the "no" button just closes the
                // dialog.
                del.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Remove from database
                        db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
                        db.getWritableDatabase();
                        int id = event.getId();
                        // The alarm is cancelled with the id read from the event, then the row is
                        // removed and the list reloaded so the deleted item disappears.
                        destroyAlarm(id);
                        db.removeAppointment(String.valueOf(event.getId()));
                        db.close();
                        fillValues(null);
                    }
                });
                del.setNegativeButton(R.string.no, null);
                del.create().show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Reset title
        this.setTitle(getApplicationContext().getResources().getString(R.string.appointments));
        // Reloads the full unfiltered list whenever the activity comes back, which is how rows
        // added or edited in NewEventActivity become visible.
        fillValues(null);
    }

    /**
     * fillValues
     */
    private void fillValues(final String name)
    {
        // User feedback
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Called on the UI thread, runOnUiThread runs this at once, so the spinner is
                // already showing when the query starts; both the success and the ParseException
                // paths below dismiss it.
                dialog = ProgressDialog.show(
                        EventListActivity.this,
                        getResources().getString(R.string.loading),
                        getResources().getString(R.string.loading1), true);
            }
        });

        // The reference is replaced by the list the query returns, so this clear or create only
        // matters if the query throws.
        if (events != null)
        {
            events.clear();
        }
        else
        {
            events = new ArrayList<Event>();
        }
        db = new MedicineOpenHelper(getApplicationContext(), null, null, Util.getDatabaseVersion());
        db.getWritableDatabase();

        try
        {
            // A null or empty name loads all appointments through the no-argument query; otherwise
            // the name filters them.
            if (name == null || name.isEmpty()) events = db.getAppointmentByName();
            else events = db.getAppointmentByName(name);
            db.close();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Fill view
                    recList = (RecyclerView) findViewById(R.id.recyclerView);
                    // Fixed size tells the RecyclerView its own size does not depend on the
                    // adapter's contents.
                    recList.setHasFixedSize(true);

                    LinearLayoutManager llm = new LinearLayoutManager(EventListActivity.this);
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    recList.setLayoutManager(llm);

                    // A new adapter over the freshly loaded list replaces the old one rather than
                    // notifying it of changes.
                    eventAdapter = new EventAdapter(events);
                    recList.setAdapter(eventAdapter);
                    // Dialog
                    dialog.dismiss();
                }
            });

        }
        catch (ParseException e)
        {
            // On a parse failure the adapter is not replaced; only the dialog is closed.
            e.printStackTrace();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog
                    dialog.dismiss();
                }
            });
        }
    }

    // Cancel pending intents
    private void destroyAlarm(int current_id)
    {
        // Rebuilds the broadcast PendingIntent from the id alone; with no extras in the intent,
        // matching depends on the receiver class and the request code.
        Intent intent = new Intent(EventListActivity.this, AppointmentReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(EventListActivity.this,
                REQUEST_ID_MULTIPLE * current_id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancels any alarm set with a matching PendingIntent; if none was scheduled, nothing
        // happens.
        alarmManager.cancel(sender);
    }

    /**
     * onActivityResult
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // Premium
        if (requestCode == RC_REQUEST)
        {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Purchase data is parsed only on RESULT_OK, and the product id is only logged.
            if (resultCode == RESULT_OK)
            {
                try
                {
                    // Malformed purchase data or a missing productId raises JSONException, which
                    // is only logged.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.i("Phys Timer", "You have bought the " + sku);

                }
                catch (JSONException e)
                {
                    Log.i("Phys Timer", "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Stores the app's medicines, the people they belong to, logged medicine events and appointments
 * in one SQLite database, using Android's SQLiteOpenHelper. onCreate builds the schema in a single
 * pass. onUpgrade replays the same table and column additions as separately guarded steps, so an
 * older file ends up with the same columns. Each add, update, empty and query method gets the
 * writable database, runs a compiled statement or a raw query, maps cursor rows onto the entity
 * classes by column name, and closes the database before returning. The medicine and appointment
 * list queries refill two shared list fields instead of building new lists.
 */
package com.rallenex.medicinereminder.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import com.rallenex.medicinereminder.entity.Event;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.MedicineEvent;
import com.rallenex.medicinereminder.entity.Person;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MedicineOpenHelper extends SQLiteOpenHelper {

    /**
     * Fixed file name given to the superclass constructor, so every instance of this helper opens
     * the same database file.
     */
    private static String DATABASENAME = "medicine.db";
    /**
     * Shared result list for getMedicineByName, getByName and getMedicineByStartDate. Each of them
     * clears and refills this one object and returns it, so a list held from an earlier call
     * changes when any of them runs again.
     */
    private ArrayList<Medicine> medicines = new ArrayList<>();
    /**
     * Shared result list for the three appointment list queries, with the same clear-and-refill
     * behaviour as the medicines field.
     */
    private ArrayList<Event> events = new ArrayList<>();

    /**
     * SQLiteOpenHelper compares the version given here with the one stored in the file when the
     * database is first opened, and calls onCreate for a new file or onUpgrade when the stored
     * version is lower. The null factory makes cursors use the default implementation.
     */
    public MedicineOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASENAME, null, version);
    }

    /**
     * Runs only for a file with no schema yet, inside the transaction SQLiteOpenHelper opens for
     * it. The CREATE statements followed by the ALTERs, in this order, yield the same columns that
     * onUpgrade adds step by step, so new installs and upgraded files share one layout. A new
     * column must be added both here and as a guarded step in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE medicine(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,description TEXT,dosage TEXT,startDate DATETIME,recurrency INTEGER,days TEXT,interval DATETIME not null,indexes TEXT)");
        // Each ALTER must come after the CREATE of the table it changes; for example, person's
        // medicineId column is added only once the person table exists.
        db.execSQL("ALTER TABLE medicine ADD COLUMN person TEXT");
        db.execSQL("CREATE TABLE person(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,picture BLOB)");
        db.execSQL("ALTER TABLE medicine ADD COLUMN startHour TEXT");
        db.execSQL("ALTER TABLE medicine ADD COLUMN startHourPosition INTEGER");
        db.execSQL("ALTER TABLE medicine ADD COLUMN daysInterval INTEGER");
        db.execSQL("ALTER TABLE medicine ADD COLUMN lastDate INTEGER");
        // The last column is declared not null, which is why addEvent and updateEvent need a
        // non-null getLast value.
        db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,description TEXT,dosage TEXT,startDate DATETIME,recurrency INTEGER,last DATETIME not null,taken INTEGER)");
        db.execSQL("ALTER TABLE medicine ADD COLUMN icon INTEGER");
        db.execSQL("ALTER TABLE events ADD COLUMN days INTEGER");
        db.execSQL("ALTER TABLE medicine ADD COLUMN stock INTEGER");
        db.execSQL("CREATE TABLE appointment(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,description TEXT,date DATETIME not null,time TEXT not null)");
        db.execSQL("ALTER TABLE events ADD COLUMN medicineId INTEGER");
        db.execSQL("ALTER TABLE medicine ADD COLUMN picture BLOB");
        db.execSQL("ALTER TABLE medicine ADD COLUMN weekdays TEXT");
        db.execSQL("ALTER TABLE medicine ADD COLUMN frequency INTEGER");
        db.execSQL("ALTER TABLE medicine ADD COLUMN personId INTEGER");
        db.execSQL("ALTER TABLE person ADD COLUMN medicineId INTEGER");
        db.execSQL("ALTER TABLE medicine ADD COLUMN paused INTEGER");
    }

    /**
     * Called only when the stored version is lower than the constructor's version. It ignores
     * which version the file came from and attempts every change each time. A change whose column
     * or table already exists makes SQLite throw, the error is logged, and the next guarded step
     * still runs. New schema changes go at the end as another try block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        if (newversion > oldversion) {
            // Statements that share one try block run together: once one of them throws, the rest
            // of that block is skipped, while later blocks still run.
            try {
                db.execSQL("ALTER TABLE medicine ADD COLUMN person TEXT");
                db.execSQL("CREATE TABLE person(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,picture BLOB)");
            } catch (Exception ex) {
                // Logging the message lets the upgrade continue; re-running the person column step
                // on a file that already has it reports a duplicate column name error here.
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE medicine ADD COLUMN startHour TEXT");
                db.execSQL("ALTER TABLE medicine ADD COLUMN startHourPosition INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE medicine ADD COLUMN daysInterval INTEGER");
                db.execSQL("ALTER TABLE medicine ADD COLUMN lastDate INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            // Uses the same CREATE text as onCreate, so both paths produce identical table
            // definitions.
            try {
                db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,description TEXT,dosage TEXT,startDate DATETIME,recurrency INTEGER,last DATETIME not null,taken INTEGER)");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE medicine ADD COLUMN icon INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE events ADD COLUMN days INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE medicine ADD COLUMN stock INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("CREATE TABLE appointment(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,description TEXT,date DATETIME not null,time TEXT not null)");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try {
                db.execSQL("ALTER TABLE events ADD COLUMN medicineId INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try{
                db.execSQL("ALTER TABLE medicine ADD COLUMN picture BLOB");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try{
                db.execSQL("ALTER TABLE medicine ADD COLUMN weekdays TEXT");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try{
                db.execSQL("ALTER TABLE medicine ADD COLUMN frequency INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try{
                db.execSQL("ALTER TABLE medicine ADD COLUMN personId INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try{
                db.execSQL("ALTER TABLE person ADD COLUMN medicineId INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
            try{
                db.execSQL("ALTER TABLE medicine ADD COLUMN paused INTEGER");
            } catch (Exception ex) {
                Log.e("database error", ex.getMessage());
            }
        }
    }

    /**
     * Inserts a person row whose id comes from AUTOINCREMENT; the new id is not written back to
     * obj, and medicineId stays NULL until updatePerson sets it. A null name is stored as an empty
     * string, which satisfies the not null constraint, and a null picture as SQL NULL.
     */
    public void addPerson(Person obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("INSERT INTO person (name, picture) VALUES(?,?)");
        // clearBindings resets every parameter, so any parameter left unbound below runs as NULL.
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getPicture() != null) {
            st.bindBlob(2, obj.getPicture());
        } else {
            st.bindNull(2);
        }
        st.executeInsert();
        // After this close, the next helper method reopens the database through
        // getWritableDatabase.
        db.close();
    }

    /**
     * Overwrites name, picture and medicineId of the row whose id equals obj.getId(). If no row
     * has that id, nothing changes and no error is raised. All three columns are rewritten, so
     * callers must pass a fully populated Person rather than only the changed fields.
     */
    public void updatePerson(Person obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("UPDATE person set name = ?, picture = ?, medicineId = ? where id = ?");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getPicture() != null) {
            st.bindBlob(2, obj.getPicture());
        } else {
            st.bindNull(2);
        }
        // medicineId is bound straight from obj, so whatever getMedicineId returns replaces the
        // stored link.
        st.bindLong(3, obj.getMedicineId());
        st.bindLong(4, obj.getId());
        // executeUpdateDelete exists only from API 11 (Honeycomb); older devices use execute,
        // which runs the same UPDATE without reporting how many rows changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            st.execute();
        } else {
            st.executeUpdateDelete();
        }
        db.close();
    }

    /**
     * Deletes every person row but leaves the AUTOINCREMENT counter as it was, so later inserts
     * get ids above the highest one ever used. Exceptions are printed and swallowed, so callers
     * get no signal that the delete failed.
     */
    public void emptyPerson() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from person");
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id arrives as text; SQLite applies the integer column's affinity when comparing, so "7"
     * removes row 7. Medicine rows that refer to this person through personId are not touched.
     */
    public void removePerson(String id) {
        try {
            String[] selectionArgs = {id};
            getWritableDatabase().delete("person", "id=?", selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every person as a new list on each call, sorted by name.
     */
    public List<Person> getPeopleByName() throws ParseException {
        List<Person> resultado = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // COLLATE NOCASE folds only ASCII letters, so "bob" sorts between "Anna" and "Carl", while
        // accented letters keep their plain byte order.
        Cursor qs = db.rawQuery("select * from person order by name COLLATE NOCASE", null);
        // Both getCount and moveToFirst guard the empty table; with no rows the loop is skipped
        // and an empty list is returned.
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Person pe = new Person();
                    pe.setId(qs.getInt(qs.getColumnIndex("id")));
                    pe.setName(qs.getString(qs.getColumnIndex("name")));
                    pe.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                    pe.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
                    resultado.add(pe);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return resultado;
    }

    /**
     * Prefix search: name + "%" matches names that start with the argument, and LIKE ignores ASCII
     * case, so "an" finds "Anna" and "Andrew" but not "Joan". A % or _ in the argument acts as a
     * wildcard, and a null argument becomes the pattern "null%" through string concatenation.
     */
    public List<Person> getPeopleByName(String name) throws ParseException {
        List<Person> resultado = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from person where name like ? order by name COLLATE NOCASE", new String[]{name + "%"});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Person pe = new Person();
                    pe.setId(qs.getInt(qs.getColumnIndex("id")));
                    pe.setName(qs.getString(qs.getColumnIndex("name")));
                    pe.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                    pe.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
                    resultado.add(pe);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return resultado;
    }

    /**
     * Unlike the LIKE searches, = uses SQLite's default binary comparison, so "anna" does not find
     * "Anna". Several people can share a name, which is why a list is returned.
     */
    public List<Person> getPersonByName(String name) throws ParseException {
        List<Person> resultado = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // Exact match, with the name bound as a parameter, so "O'Neil" finds "O'Neil". A null name
        // throws IllegalArgumentException before any query runs.
        Cursor qs = db.rawQuery("select * from person where name = ?", new String[]{name});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Person pe = new Person();
                    pe.setId(qs.getInt(qs.getColumnIndex("id")));
                    pe.setName(qs.getString(qs.getColumnIndex("name")));
                    pe.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                    pe.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
                    resultado.add(pe);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return resultado;
    }

    /**
     * Returns null when no row has this id. Because id is the primary key, at most one row can
     * match and only that row is read.
     */
    public Person getPersonById(int id) throws ParseException {
        Person pen = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from person where id = ?", new String[]{String.valueOf(id)});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                pen = new Person();
                pen.setId(qs.getInt(qs.getColumnIndex("id")));
                pen.setName(qs.getString(qs.getColumnIndex("name")));
                pen.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                pen.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
            }
        }
        qs.close();
        db.close();
        return pen;
    }

    /**
     * Inserts one event row and writes the new row id back into obj, so the caller can later
     * update or remove it. Null name, description and dosage become empty strings, and a null
     * start date becomes "2013-01-01".
     */
    public void addEvent(MedicineEvent obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("INSERT INTO events (name, description, dosage, startDate, recurrency, last, taken, days, medicineId) VALUES(?,?,?,?,?,?,?,?,?)");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getDescription() != null) {
            st.bindString(2, obj.getDescription());
        } else {
            st.bindString(2, "");
        }
        if (obj.getDosage() != null) {
            st.bindString(3, obj.getDosage());
        } else {
            st.bindString(3, "");
        }
        st.bindString(4, obj.getStartDate() != null ? obj.getStartDate() : "2013-01-01");
        st.bindLong(5, obj.getRecurrency());
        // bindString throws IllegalArgumentException on null, so obj.getLast() must be set before
        // calling; the column is also declared not null.
        st.bindString(6, obj.getLast());
        st.bindLong(7, obj.getTaken());
        st.bindLong(8, obj.getDays());
        st.bindLong(9, obj.getMedicineId());
        // executeInsert returns the row id as a long, or -1 if the insert failed. The int cast
        // keeps that value unchanged for ids below 2^31.
        int id = (int) st.executeInsert();
        obj.setId(id);
        db.close();
    }

    /**
     * Rewrites every column of the event whose id equals obj.getId(), with the same null fallbacks
     * as addEvent. last must again be non-null. The parameter order must match the SET list, with
     * the id last at position 10.
     */
    public void updateEvent(MedicineEvent obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("UPDATE events set name = ?, description = ?, dosage = ?, startDate = ?, recurrency = ?, last = ?, taken = ?, days = ?, medicineId = ? where id = ?");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getDescription() != null) {
            st.bindString(2, obj.getDescription());
        } else {
            st.bindString(2, "");
        }
        if (obj.getDosage() != null) {
            st.bindString(3, obj.getDosage());
        } else {
            st.bindString(3, "");
        }
        st.bindString(4, obj.getStartDate() != null ? obj.getStartDate() : "2013-01-01");
        st.bindLong(5, obj.getRecurrency());
        st.bindString(6, obj.getLast());
        st.bindLong(7, obj.getTaken());
        st.bindLong(8, obj.getDays());
        st.bindLong(9, obj.getMedicineId());
        st.bindLong(10, obj.getId());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            st.execute();
        } else {
            st.executeUpdateDelete();
        }
        db.close();
    }

    /**
     * Deletes the event with this id, compared through the integer column's affinity as in
     * removePerson; failures are printed and swallowed.
     */
    public void removeEvent(String id) {
        try {
            String[] selectionArgs = {id};
            getWritableDatabase().delete("events", "id=?", selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prefix search on the event name, returning a new list ordered by the text of last,
     * descending. Because the ordering is textual, zero-padded date strings written from year down
     * to day come out newest first; other formats follow plain character order.
     */
    public ArrayList<MedicineEvent> getEventsByName(String result) throws ParseException {
        ArrayList<MedicineEvent> resultado = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from events where name like ? order by last COLLATE NOCASE DESC", new String[]{result + "%"});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    MedicineEvent me = new MedicineEvent();
                    me.setId(qs.getInt(qs.getColumnIndex("id")));
                    me.setName(qs.getString(qs.getColumnIndex("name")));
                    me.setDescription(qs.getString(qs.getColumnIndex("description")));
                    me.setDosage(qs.getString(qs.getColumnIndex("dosage")));
                    me.setStartDate(qs.getString(qs.getColumnIndex("startDate")));
                    me.setRecurrency(qs.getInt(qs.getColumnIndex("recurrency")));
                    me.setLast(qs.getString(qs.getColumnIndex("last")));
                    me.setTaken(qs.getInt(qs.getColumnIndex("taken")));
                    me.setDays(qs.getInt(qs.getColumnIndex("days")));
                    me.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
                    resultado.add(me);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return resultado;
    }

    /**
     * Returns a MedicineEvent even when no row matches, holding only the values its constructor
     * gives, whereas the person, medicine and appointment lookups by id return null.
     */
    public MedicineEvent getEventById(int id) throws ParseException {
        MedicineEvent me = new MedicineEvent();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from events where id = ?", new String[]{String.valueOf(id)});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                me.setId(qs.getInt(qs.getColumnIndex("id")));
                me.setName(qs.getString(qs.getColumnIndex("name")));
                me.setDescription(qs.getString(qs.getColumnIndex("description")));
                me.setDosage(qs.getString(qs.getColumnIndex("dosage")));
                me.setStartDate(qs.getString(qs.getColumnIndex("startDate")));
                me.setRecurrency(qs.getInt(qs.getColumnIndex("recurrency")));
                me.setLast(qs.getString(qs.getColumnIndex("last")));
                me.setTaken(qs.getInt(qs.getColumnIndex("taken")));
                me.setDays(qs.getInt(qs.getColumnIndex("days")));
                me.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
            }
        }
        qs.close();
        db.close();
        return me;
    }

    /**
     * Lists all events as a new list, ordered by the text of last, descending, with the same
     * textual ordering as getEventsByName.
     */
    public ArrayList<MedicineEvent> getEventsByDate() throws ParseException {
        ArrayList<MedicineEvent> resultado = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from events order by last COLLATE NOCASE DESC", null);
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    MedicineEvent me = new MedicineEvent();
                    me.setId(qs.getInt(qs.getColumnIndex("id")));
                    me.setName(qs.getString(qs.getColumnIndex("name")));
                    me.setDescription(qs.getString(qs.getColumnIndex("description")));
                    me.setDosage(qs.getString(qs.getColumnIndex("dosage")));
                    me.setStartDate(qs.getString(qs.getColumnIndex("startDate")));
                    me.setRecurrency(qs.getInt(qs.getColumnIndex("recurrency")));
                    me.setLast(qs.getString(qs.getColumnIndex("last")));
                    me.setTaken(qs.getInt(qs.getColumnIndex("taken")));
                    me.setDays(qs.getInt(qs.getColumnIndex("days")));
                    me.setMedicineId(qs.getInt(qs.getColumnIndex("medicineId")));
                    resultado.add(me);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return resultado;
    }

    /**
     * Inserts a medicine row covering all twenty columns after id; the new id is not written back
     * to obj. Text fields fall back as in addEvent, indexes to an empty string and picture to
     * NULL. interval and lastDate are bound directly, so both must be non-null, since bindString
     * rejects null and interval is declared not null.
     */
    public void addMedicine(Medicine obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("INSERT INTO medicine (name, description, dosage, startDate, recurrency, days, interval, indexes, person, startHour, startHourPosition, daysInterval, lastDate, icon, stock, picture, weekdays, frequency, personId, paused) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getDescription() != null) {
            st.bindString(2, obj.getDescription());
        } else {
            st.bindString(2, "");
        }
        if (obj.getDosage() != null) {
            st.bindString(3, obj.getDosage());
        } else {
            st.bindString(3, "");
        }
        // The fallback keeps the zero-padded year-month-day form, which getMedicineByStartDate's
        // textual ordering sorts chronologically.
        st.bindString(4, obj.getStartDate() != null ? obj.getStartDate() : "2013-01-01");
        st.bindLong(5, obj.getRecurrency());
        st.bindLong(6, obj.getDays());
        st.bindString(7, obj.getInterval());
        if (obj.getIndexes() != null) {
            st.bindString(8, obj.getIndexes());
        } else {
            st.bindString(8, "");
        }
        // There is no else branch here: after clearBindings, a null person or startHour is stored
        // as NULL rather than as empty text.
        if (obj.getPerson() != null) {
            st.bindString(9, obj.getPerson());
        }
        if (obj.getStartHour() != null) {
            st.bindString(10, obj.getStartHour());
        }
        st.bindLong(11, obj.getStartHourPosition());
        st.bindLong(12, obj.getDaysInterval());
        st.bindString(13, obj.getLastDate());
        st.bindLong(14, obj.getIcon());
        st.bindLong(15, obj.getStock());
        if (obj.getPicture() != null) {
            st.bindBlob(16, obj.getPicture());
        } else {
            st.bindNull(16);
        }
        // Seven comma-separated flags, one per weekday, with every day active by default. The
        // default is written into obj before binding, so the caller's object matches the stored
        // row.
        if (obj.getWeekdays() == null) {
            obj.setWeekdays("true,true,true,true,true,true,true");
        }
        st.bindString(17, obj.getWeekdays());
        st.bindLong(18, obj.getFrequency());
        st.bindLong(19, obj.getPersonId());
        st.bindLong(20, obj.getPaused());
        st.executeInsert();
        db.close();
    }

    /**
     * Rewrites every column of the medicine whose id equals obj.getId(), with the same fallbacks
     * and non-null requirements as addMedicine. The bind positions must stay aligned with the SET
     * list, with the id last at position 21.
     */
    public void updateMedicine(Medicine obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("UPDATE medicine set name = ?, description = ?, dosage = ?, startDate = ?, recurrency = ?, days = ?, interval = ?, indexes = ?, person = ?, startHour = ?, startHourPosition = ?, daysInterval = ?, lastDate = ?, icon = ?, stock = ?, picture = ?, weekdays = ?, frequency = ?, personId = ?, paused = ? where id = ?");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getDescription() != null) {
            st.bindString(2, obj.getDescription());
        } else {
            st.bindString(2, "");
        }
        if (obj.getDosage() != null) {
            st.bindString(3, obj.getDosage());
        } else {
            st.bindString(3, "");
        }
        st.bindString(4, obj.getStartDate() != null ? obj.getStartDate() : "2013-01-01");
        st.bindLong(5, obj.getRecurrency());
        st.bindLong(6, obj.getDays());
        st.bindString(7, obj.getInterval());
        if (obj.getIndexes() != null) {
            st.bindString(8, obj.getIndexes());
        } else {
            st.bindString(8, "");
        }
        if (obj.getPerson() != null) {
            st.bindString(9, obj.getPerson());
        }
        if (obj.getStartHour() != null) {
            st.bindString(10, obj.getStartHour());
        }
        st.bindLong(11, obj.getStartHourPosition());
        st.bindLong(12, obj.getDaysInterval());
        st.bindString(13, obj.getLastDate());
        st.bindLong(14, obj.getIcon());
        st.bindLong(15, obj.getStock());
        if (obj.getPicture() != null) {
            st.bindBlob(16, obj.getPicture());
        } else {
            st.bindNull(16);
        }
        if (obj.getWeekdays() == null) {
            obj.setWeekdays("true,true,true,true,true,true,true");
        }
        st.bindString(17, obj.getWeekdays());
        st.bindLong(18, obj.getFrequency());
        st.bindLong(19, obj.getPersonId());
        st.bindLong(20, obj.getPaused());
        st.bindLong(21, obj.getId());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            st.execute();
        } else {
            st.executeUpdateDelete();
        }
        db.close();
    }

    /**
     * Deletes every medicine row without resetting the AUTOINCREMENT counter; event and person
     * rows that refer to medicines stay in place. Errors are printed and swallowed.
     */
    public void emptyMedicine() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from medicine");
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the medicine with this id, matched as in removePerson. Events and persons whose
     * medicineId points at it are not changed.
     */
    public void removeMedicine(String id) {
        try {
            String[] selectionArgs = {id};
            getWritableDatabase().delete("medicine", "id=?", selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads every medicine into the shared list, sorted by name with ASCII case ignored, and
     * returns that list.
     */
    public ArrayList<Medicine> getMedicineByName() throws ParseException {
        // Clearing the shared list empties any list a caller kept from a previous medicine query,
        // because that list is this same object; copy it if an earlier result must survive.
        medicines.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from medicine order by name COLLATE NOCASE", null);
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Medicine me = new Medicine();
                    me.setId(qs.getInt(qs.getColumnIndex("id")));
                    me.setName(qs.getString(qs.getColumnIndex("name")));
                    me.setDescription(qs.getString(qs.getColumnIndex("description")));
                    me.setDosage(qs.getString(qs.getColumnIndex("dosage")));
                    me.setStartDate(qs.getString(qs.getColumnIndex("startDate")));
                    me.setRecurrency(qs.getInt(qs.getColumnIndex("recurrency")));
                    me.setDays(qs.getInt(qs.getColumnIndex("days")));
                    // NULL interval, indexes and weekdays are replaced with "0:0", "0" and seven
                    // true flags, so callers receive non-null values for these three fields; other
                    // columns are copied as read.
                    if (qs.getString(qs.getColumnIndex("interval")) != null) {
                        me.setInterval(qs.getString(qs.getColumnIndex("interval")));
                    } else {
                        me.setInterval("0:0");
                    }
                    if (qs.getString(qs.getColumnIndex("indexes")) != null) {
                        me.setIndexes(qs.getString(qs.getColumnIndex("indexes")));
                    } else {
                        me.setIndexes("0");
                    }
                    me.setPerson(qs.getString(qs.getColumnIndex("person")));
                    me.setStartHour(qs.getString(qs.getColumnIndex("startHour")));
                    me.setStartHourPosition(qs.getInt(qs.getColumnIndex("startHourPosition")));
                    me.setDaysInterval(qs.getInt(qs.getColumnIndex("daysInterval")));
                    me.setLastDate(qs.getString(qs.getColumnIndex("lastDate")));
                    me.setIcon(qs.getInt(qs.getColumnIndex("icon")));
                    me.setStock(qs.getInt(qs.getColumnIndex("stock")));
                    me.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                    if (qs.getString(qs.getColumnIndex("weekdays")) != null) {
                        me.setWeekdays(qs.getString(qs.getColumnIndex("weekdays")));
                    } else {
                        me.setWeekdays("true,true,true,true,true,true,true");
                    }
                    me.setFrequency(qs.getInt(qs.getColumnIndex("frequency")));
                    me.setPersonId(qs.getInt(qs.getColumnIndex("personId")));
                    me.setPaused(qs.getInt(qs.getColumnIndex("paused")));
                    medicines.add(me);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return medicines;
    }

    /**
     * Substring search: "%" + name + "%" matches the text anywhere, ignoring ASCII case, so "pir"
     * finds "Aspirin". The shared list first gets medicines whose own name matches, in name order.
     * It then gets medicines whose linked person's name matches, also in name order, with any
     * already present skipped.
     */
    public ArrayList<Medicine> getByName(String name) throws ParseException {
        medicines.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor medicinecursor = db.rawQuery("select * from medicine where name like ? order by name COLLATE NOCASE", new String[]{"%" + name + "%"});
        if (medicinecursor.getCount() != 0) {
            if (medicinecursor.moveToFirst()) {
                do {
                    Medicine medicine = new Medicine();
                    medicine.setId(medicinecursor.getInt(medicinecursor.getColumnIndex("id")));
                    medicine.setName(medicinecursor.getString(medicinecursor.getColumnIndex("name")));
                    medicine.setDescription(medicinecursor.getString(medicinecursor.getColumnIndex("description")));
                    medicine.setDosage(medicinecursor.getString(medicinecursor.getColumnIndex("dosage")));
                    medicine.setStartDate(medicinecursor.getString(medicinecursor.getColumnIndex("startDate")));
                    medicine.setRecurrency(medicinecursor.getInt(medicinecursor.getColumnIndex("recurrency")));
                    medicine.setDays(medicinecursor.getInt(medicinecursor.getColumnIndex("days")));
                    if (medicinecursor.getString(medicinecursor.getColumnIndex("interval")) != null) {
                        medicine.setInterval(medicinecursor.getString(medicinecursor.getColumnIndex("interval")));
                    } else {
                        medicine.setInterval("0:0");
                    }
                    if (medicinecursor.getString(medicinecursor.getColumnIndex("indexes")) != null) {
                        medicine.setIndexes(medicinecursor.getString(medicinecursor.getColumnIndex("indexes")));
                    } else {
                        medicine.setIndexes("0");
                    }
                    medicine.setPerson(medicinecursor.getString(medicinecursor.getColumnIndex("person")));
                    medicine.setStartHour(medicinecursor.getString(medicinecursor.getColumnIndex("startHour")));
                    medicine.setStartHourPosition(medicinecursor.getInt(medicinecursor.getColumnIndex("startHourPosition")));
                    medicine.setDaysInterval(medicinecursor.getInt(medicinecursor.getColumnIndex("daysInterval")));
                    medicine.setLastDate(medicinecursor.getString(medicinecursor.getColumnIndex("lastDate")));
                    medicine.setIcon(medicinecursor.getInt(medicinecursor.getColumnIndex("icon")));
                    medicine.setStock(medicinecursor.getInt(medicinecursor.getColumnIndex("stock")));
                    medicine.setPicture(medicinecursor.getBlob(medicinecursor.getColumnIndex("picture")));
                    if (medicinecursor.getString(medicinecursor.getColumnIndex("weekdays")) != null) {
                        medicine.setWeekdays(medicinecursor.getString(medicinecursor.getColumnIndex("weekdays")));
                    } else {
                        medicine.setWeekdays("true,true,true,true,true,true,true");
                    }
                    medicine.setFrequency(medicinecursor.getInt(medicinecursor.getColumnIndex("frequency")));
                    medicine.setPersonId(medicinecursor.getInt(medicinecursor.getColumnIndex("personId")));
                    medicine.setPaused(medicinecursor.getInt(medicinecursor.getColumnIndex("paused")));
                    medicines.add(medicine);
                } while (medicinecursor.moveToNext());
            }
        }
        medicinecursor.close();
        // Also include medicines whose assigned person matches, skipping ones already found by name
        Cursor medicinespersoncursor = db.rawQuery("select m.* from medicine m LEFT JOIN person p ON m.personId = p.id where p.name like ? order by m.name COLLATE NOCASE", new String[]{"%" + name + "%"});
        // The WHERE on p.name drops medicines with no linked person, because the LEFT JOIN gives
        // them a NULL p.name and NULL never matches LIKE.
        if (medicinespersoncursor.getCount() != 0) {
            if (medicinespersoncursor.moveToFirst()) {
                do {
                    // Linear scan over the ids already collected. For example, with name matches
                    // Aspirin (id 3) and Ibuprofen (id 5), a person match with id 5 is skipped and
                    // one with id 8 is appended. The cost grows with the size of both result sets.
                    boolean exists = false;
                    for (Medicine medicine : medicines) {
                        if (medicine.getId() == medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("id"))) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        Medicine medicine = new Medicine();
                        medicine.setId(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("id")));
                        medicine.setName(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("name")));
                        medicine.setDescription(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("description")));
                        medicine.setDosage(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("dosage")));
                        medicine.setStartDate(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("startDate")));
                        medicine.setRecurrency(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("recurrency")));
                        medicine.setDays(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("days")));
                        if (medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("interval")) != null) {
                            medicine.setInterval(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("interval")));
                        } else {
                            medicine.setInterval("0:0");
                        }
                        if (medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("indexes")) != null) {
                            medicine.setIndexes(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("indexes")));
                        } else {
                            medicine.setIndexes("0");
                        }
                        medicine.setPerson(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("person")));
                        medicine.setStartHour(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("startHour")));
                        medicine.setStartHourPosition(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("startHourPosition")));
                        medicine.setDaysInterval(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("daysInterval")));
                        medicine.setLastDate(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("lastDate")));
                        medicine.setIcon(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("icon")));
                        medicine.setStock(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("stock")));
                        medicine.setPicture(medicinespersoncursor.getBlob(medicinespersoncursor.getColumnIndex("picture")));
                        if (medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("weekdays")) != null) {
                            medicine.setWeekdays(medicinespersoncursor.getString(medicinespersoncursor.getColumnIndex("weekdays")));
                        } else {
                            medicine.setWeekdays("true,true,true,true,true,true,true");
                        }
                        medicine.setFrequency(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("frequency")));
                        medicine.setPersonId(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("personId")));
                        medicine.setPaused(medicinespersoncursor.getInt(medicinespersoncursor.getColumnIndex("paused")));
                        medicines.add(medicine);
                    }
                } while (medicinespersoncursor.moveToNext());
            }
        }
        medicinespersoncursor.close();
        db.close();
        return medicines;
    }

    /**
     * Uses the same mapping and null fallbacks as getMedicineByName, but orders by the startDate
     * text using SQLite's binary comparison. Dates in the "2013-01-01" form sort chronologically,
     * and NULL start dates come first. Fills the shared list.
     */
    public ArrayList<Medicine> getMedicineByStartDate() throws ParseException {
        medicines.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from medicine order by startDate", null);
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Medicine me = new Medicine();
                    me.setId(qs.getInt(qs.getColumnIndex("id")));
                    me.setName(qs.getString(qs.getColumnIndex("name")));
                    me.setDescription(qs.getString(qs.getColumnIndex("description")));
                    me.setDosage(qs.getString(qs.getColumnIndex("dosage")));
                    me.setStartDate(qs.getString(qs.getColumnIndex("startDate")));
                    me.setRecurrency(qs.getInt(qs.getColumnIndex("recurrency")));
                    me.setDays(qs.getInt(qs.getColumnIndex("days")));
                    if (qs.getString(qs.getColumnIndex("interval")) != null) {
                        me.setInterval(qs.getString(qs.getColumnIndex("interval")));
                    } else {
                        me.setInterval("0:0");
                    }
                    if (qs.getString(qs.getColumnIndex("indexes")) != null) {
                        me.setIndexes(qs.getString(qs.getColumnIndex("indexes")));
                    } else {
                        me.setIndexes("0");
                    }
                    me.setPerson(qs.getString(qs.getColumnIndex("person")));
                    me.setStartHour(qs.getString(qs.getColumnIndex("startHour")));
                    me.setStartHourPosition(qs.getInt(qs.getColumnIndex("startHourPosition")));
                    me.setDaysInterval(qs.getInt(qs.getColumnIndex("daysInterval")));
                    me.setLastDate(qs.getString(qs.getColumnIndex("lastDate")));
                    me.setIcon(qs.getInt(qs.getColumnIndex("icon")));
                    me.setStock(qs.getInt(qs.getColumnIndex("stock")));
                    me.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                    if (qs.getString(qs.getColumnIndex("weekdays")) != null) {
                        me.setWeekdays(qs.getString(qs.getColumnIndex("weekdays")));
                    } else {
                        me.setWeekdays("true,true,true,true,true,true,true");
                    }
                    me.setFrequency(qs.getInt(qs.getColumnIndex("frequency")));
                    me.setPersonId(qs.getInt(qs.getColumnIndex("personId")));
                    me.setPaused(qs.getInt(qs.getColumnIndex("paused")));
                    medicines.add(me);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return medicines;
    }

    /**
     * Returns null when no row has this id; otherwise returns one new Medicine with the same null
     * fallbacks as the list queries. It does not touch the shared medicines list.
     */
    public Medicine getMedicineById(int id) throws ParseException {
        Medicine me = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from medicine where id = ?", new String[]{String.valueOf(id)});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                me = new Medicine();
                me.setId(qs.getInt(qs.getColumnIndex("id")));
                me.setName(qs.getString(qs.getColumnIndex("name")));
                me.setDescription(qs.getString(qs.getColumnIndex("description")));
                me.setDosage(qs.getString(qs.getColumnIndex("dosage")));
                me.setStartDate(qs.getString(qs.getColumnIndex("startDate")));
                me.setRecurrency(qs.getInt(qs.getColumnIndex("recurrency")));
                me.setDays(qs.getInt(qs.getColumnIndex("days")));
                if (qs.getString(qs.getColumnIndex("interval")) != null) {
                    me.setInterval(qs.getString(qs.getColumnIndex("interval")));
                } else {
                    me.setInterval("0:0");
                }
                if (qs.getString(qs.getColumnIndex("indexes")) != null) {
                    me.setIndexes(qs.getString(qs.getColumnIndex("indexes")));
                } else {
                    me.setIndexes("0");
                }
                me.setPerson(qs.getString(qs.getColumnIndex("person")));
                me.setStartHour(qs.getString(qs.getColumnIndex("startHour")));
                me.setStartHourPosition(qs.getInt(qs.getColumnIndex("startHourPosition")));
                me.setDaysInterval(qs.getInt(qs.getColumnIndex("daysInterval")));
                me.setLastDate(qs.getString(qs.getColumnIndex("lastDate")));
                me.setIcon(qs.getInt(qs.getColumnIndex("icon")));
                me.setStock(qs.getInt(qs.getColumnIndex("stock")));
                me.setPicture(qs.getBlob(qs.getColumnIndex("picture")));
                if (qs.getString(qs.getColumnIndex("weekdays")) != null) {
                    me.setWeekdays(qs.getString(qs.getColumnIndex("weekdays")));
                } else {
                    me.setWeekdays("true,true,true,true,true,true,true");
                }
                me.setFrequency(qs.getInt(qs.getColumnIndex("frequency")));
                me.setPersonId(qs.getInt(qs.getColumnIndex("personId")));
                me.setPaused(qs.getInt(qs.getColumnIndex("paused")));
            }
        }
        qs.close();
        db.close();
        return me;
    }

    /**
     * Inserts an appointment; each null text field, date and time included, is stored as an empty
     * string, so the not null constraints on name, date and time are met. The new id is not
     * written back to obj.
     */
    public void addAppointment(Event obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("INSERT INTO appointment (name, description, date, time) VALUES(?,?,?,?)");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getDescription() != null) {
            st.bindString(2, obj.getDescription());
        } else {
            st.bindString(2, "");
        }
        if (obj.getDate() != null) {
            st.bindString(3, obj.getDate());
        } else {
            st.bindString(3, "");
        }
        if (obj.getTime() != null) {
            st.bindString(4, obj.getTime());
        } else {
            st.bindString(4, "");
        }
        st.executeInsert();
        db.close();
    }

    /**
     * Rewrites all four fields of the appointment whose id equals obj.getId(), with the same
     * empty-string fallbacks as addAppointment; the id is bound last at position 5.
     */
    public void updateAppointment(Event obj) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement st = db.compileStatement("UPDATE appointment set name = ?, description = ?, date = ?, time = ? where id = ?");
        st.clearBindings();
        if (obj.getName() != null) {
            st.bindString(1, obj.getName());
        } else {
            st.bindString(1, "");
        }
        if (obj.getDescription() != null) {
            st.bindString(2, obj.getDescription());
        } else {
            st.bindString(2, "");
        }
        if (obj.getDate() != null) {
            st.bindString(3, obj.getDate());
        } else {
            st.bindString(3, "");
        }
        if (obj.getTime() != null) {
            st.bindString(4, obj.getTime());
        } else {
            st.bindString(4, "");
        }
        st.bindLong(5, obj.getId());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            st.execute();
        } else {
            st.executeUpdateDelete();
        }
        db.close();
    }

    /**
     * Deletes every appointment row without resetting the AUTOINCREMENT counter; errors are
     * printed and swallowed.
     */
    public void emptyAppointment() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("delete from appointment");
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the appointment with this id, matched as in removePerson; failures are printed and
     * swallowed.
     */
    public void removeAppointment(String id) {
        try {
            String[] selectionArgs = {id};
            getWritableDatabase().delete("appointment", "id=?", selectionArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the shared events list, cleared first, with every appointment sorted by name ignoring
     * ASCII case. The returned object is the same one the other appointment list queries refill.
     */
    public ArrayList<Event> getAppointmentByName() throws ParseException {
        events.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from appointment order by name COLLATE NOCASE", null);
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Event e = new Event();
                    e.setId(qs.getInt(qs.getColumnIndex("id")));
                    e.setName(qs.getString(qs.getColumnIndex("name")));
                    e.setDescription(qs.getString(qs.getColumnIndex("description")));
                    e.setDate(qs.getString(qs.getColumnIndex("date")));
                    e.setTime(qs.getString(qs.getColumnIndex("time")));
                    events.add(e);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return events;
    }

    /**
     * Substring search on the appointment name, ignoring ASCII case, so "dent" finds "Dentist";
     * the results replace the shared events list's contents.
     */
    public ArrayList<Event> getAppointmentByName(String name) throws ParseException {
        events.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from appointment where name like ? order by name COLLATE NOCASE", new String[]{"%" + name + "%"});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Event e = new Event();
                    e.setId(qs.getInt(qs.getColumnIndex("id")));
                    e.setName(qs.getString(qs.getColumnIndex("name")));
                    e.setDescription(qs.getString(qs.getColumnIndex("description")));
                    e.setDate(qs.getString(qs.getColumnIndex("date")));
                    e.setTime(qs.getString(qs.getColumnIndex("time")));
                    events.add(e);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return events;
    }

    /**
     * Orders by the date text only, so appointments on the same date come back in no defined order
     * relative to each other. Empty dates stored by the null fallback sort before every non-empty
     * date.
     */
    public ArrayList<Event> getAppointmentByStartDate() throws ParseException {
        events.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from appointment order by date", null);
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                do {
                    Event e = new Event();
                    e.setId(qs.getInt(qs.getColumnIndex("id")));
                    e.setName(qs.getString(qs.getColumnIndex("name")));
                    e.setDescription(qs.getString(qs.getColumnIndex("description")));
                    e.setDate(qs.getString(qs.getColumnIndex("date")));
                    e.setTime(qs.getString(qs.getColumnIndex("time")));
                    events.add(e);
                } while (qs.moveToNext());
            }
        }
        qs.close();
        db.close();
        return events;
    }

    /**
     * Returns null when no appointment has this id; otherwise returns one new Event, without using
     * the shared events list.
     */
    public Event getAppointmentById(int id) throws ParseException {
        Event e = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor qs = db.rawQuery("select * from appointment where id = ?", new String[]{String.valueOf(id)});
        if (qs.getCount() != 0) {
            if (qs.moveToFirst()) {
                e = new Event();
                e.setId(qs.getInt(qs.getColumnIndex("id")));
                e.setName(qs.getString(qs.getColumnIndex("name")));
                e.setDescription(qs.getString(qs.getColumnIndex("description")));
                e.setDate(qs.getString(qs.getColumnIndex("date")));
                e.setTime(qs.getString(qs.getColumnIndex("time")));
            }
        }
        qs.close();
        db.close();
        return e;
    }
}

package com.rallenex.medicinereminder;

import android.view.View;

import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Test data shared by the tests: a clock that reads about 10:00 and medicines in the database. */
final class Fixtures {

    private Fixtures() {
    }

    /**
     * Picks a default time zone in which the local time is now between 10:00 and 11:00, so that
     * "later today" and "earlier today" always exist whatever time the tests run.
     */
    static void morningClock() {
        long now = System.currentTimeMillis();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(now);
        int offset = 10 - utc.get(Calendar.HOUR_OF_DAY);
        if (offset < -12) {
            offset += 24;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** Today plus the given days, as the wizard stores dates (yyyy-MM-dd). */
    static String day(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** A medicine taken every day from today with no end, at the given "H:mm" times. */
    static Medicine medicine(String name, String times) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setDescription(name + " description");
        m.setDosage("1 pill");
        m.setStartDate(day(0));
        m.setLastDate(day(0));
        m.setRecurrency(0);
        m.setInterval(times);
        m.setStock(10);
        return m;
    }

    /** Lays a list out on a tall screen, so that its adapter's rows exist as child views. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    static MedicineOpenHelper db() {
        return new MedicineOpenHelper(RuntimeEnvironment.getApplication(), null, null, Util.getDatabaseVersion());
    }

    static void add(Medicine... medicines) {
        MedicineOpenHelper db = db();
        for (Medicine m : medicines) {
            db.addMedicine(m);
        }
        db.close();
    }

}

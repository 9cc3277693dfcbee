/*
 * Binds a list of Medicine objects to medicine_card rows, filling each card with name, stock,
 * start date, dose times, dosage, remaining days, a frequency line and two pictures. Remaining
 * days are computed by moving the start date forward by the duration and comparing it with the
 * current time. The patient picture comes from a MedicineOpenHelper query made during each bind,
 * by person id or else by name. A tap or long press records the row's layout position through
 * setPosition and opens the holder's three-item context menu, so a selection handler must read
 * getPosition() to find the Medicine.
 */
package com.rallenex.medicinereminder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.Medicine;
import com.rallenex.medicinereminder.entity.Person;
import com.rallenex.medicinereminder.sqlite.MedicineOpenHelper;
import com.rallenex.medicinereminder.util.Util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MedicineAdapter extends RecyclerView.Adapter<MedicineAdapter.MedicineViewHolder> {

    private List<Medicine> medicineList;
    /**
     * Layout position of the row whose context menu was last opened; the tap and long-press
     * listeners set it before showing the menu.
     */
    private int position;
    /**
     * 24 * 60 * 60 * 1000; integer division by it truncates a millisecond difference to whole
     * days.
     */
    private final static int MILLISECONDS_IN_DAY = 86400000;
    private Context context;


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type, so a holder is only rebound to the row it was
        // created for; the itemType argument is not used.
        return position;
    }


    @Override
    public MedicineViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        // Stored for onBindViewHolder, which reads every label through context.getResources();
        // binding always follows creation, so it is set first.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.medicine_card, viewGroup, false);
        return new MedicineViewHolder(view);
    }

    public MedicineAdapter(List<Medicine> medicines) {
        this.medicineList = medicines;

    }

    @Override
    public int getItemCount() {
        return medicineList.size();
    }

    @Override
    public void onBindViewHolder(MedicineViewHolder medicineViewHolder, int i) {

        Medicine medicine = medicineList.get(i);

        if(!medicine.isTodayNext()) {
            // INVISIBLE rather than GONE keeps the label's space, so the card layout does not
            // shift between rows.
            medicineViewHolder.tvTodayNext.setVisibility(View.INVISIBLE);
        } else {
            medicineViewHolder.tvTodayNext.setVisibility(View.VISIBLE);
        }
        medicineViewHolder.tvName.setText(medicine.getName());
        // A paused medicine gets the localized paused label in brackets after its name, replacing
        // the plain name set just above.
        if(medicine.getPaused() == 1) {
            medicineViewHolder.tvName.setText(medicine.getName() + " (" + context.getResources().getString(R.string.paused) + ")");
        }
        medicineViewHolder.tvStock.setText(context.getResources().getString(R.string.stock) + ": " + medicine.getStock());

        // The start date is split on hyphens into year, month and day; the same array also seeds
        // the end-date calculation below, so it needs at least three numeric parts.
        String[] date = medicine.getStartDate().split("-");
        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("english")) {
            medicineViewHolder.tvStartDate.setText(context.getResources().getString(R.string.startdate2) + " " + date[2] + "/" + date[1] + "/" + date[0]);
        } else {
            medicineViewHolder.tvStartDate.setText(context.getResources().getString(R.string.startdate2) + " " + date[1] + "/" + date[2] + "/" + date[0]);
        }
        // Dose times are stored comma-separated; a space is added after each comma, so
        // "08:00,20:00" shows as "08:00, 20:00".
        medicineViewHolder.tvInterval.setText(context.getResources().getString(R.string.interval2) +  " " + medicine.getInterval().replaceAll(",", ", "));


        if(medicine.getDosage().isEmpty()) {
            // An empty dosage hides the row with GONE so the card closes the gap.
            medicineViewHolder.tvDosage.setVisibility(View.GONE);
        }
        else {
            String dosage = context.getResources().getString(R.string.dosage) + ": " + medicine.getDosage();
            medicineViewHolder.tvDosage.setText(dosage);
        }

        // A duration of 0 days or a recurrency of 0 is shown as never ending, with the loop icon.
        if (medicine.getDays() == 0 || medicine.getRecurrency() == 0) {
            medicineViewHolder.tvRemainingdays.setText(context.getResources().getString(R.string.remainingdays) + " " + context.getResources().getString(R.string.forever));
            medicineViewHolder.ivPictureRec.setImageResource(R.drawable.loop);
        }
        else {
            Calendar cal = Calendar.getInstance();

            // getInstance gives the current moment; only day, month and year are replaced, so
            // endDate keeps the current time of day, which the comparison below depends on.
            Calendar endDate = Calendar.getInstance();
            endDate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
            endDate.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
            endDate.set(Calendar.YEAR, Integer.parseInt(date[0]));

            if(medicine.getDays() > 1) {
                // The start day counts as day one, so the last day is start plus days - 1; with 5
                // days, a start on day 10 ends on day 14, and 1 day ends on the start day itself.
                endDate.add(Calendar.DAY_OF_MONTH, medicine.getDays() - 1);
            }

            if(medicine.getRecurrency() == 0) {
                medicineViewHolder.ivPictureRec.setImageResource(R.drawable.loop);
            }
            else {
                medicineViewHolder.ivPictureRec.setImageResource(R.drawable.ic_check2);
            }

            long diffDays;

            // Verify if end date is after today
            if(endDate.after(cal)) {
                // cal was created first, so for an end date the same calendar day as today endDate
                // is a few milliseconds later; the difference then truncates to 0 and the same-day
                // check shows the last-day label. An end date three days ahead gives 3 * 86400000
                // plus a few milliseconds, which truncates to 3.
                diffDays = endDate.getTimeInMillis() - cal.getTimeInMillis();
                diffDays = Math.abs(diffDays/ MILLISECONDS_IN_DAY);
                int endDay = endDate.get(Calendar.DAY_OF_MONTH);
                int endMonth = endDate.get(Calendar.MONTH);
                int endYear = endDate.get(Calendar.YEAR);
                int todayDay = cal.get(Calendar.DAY_OF_MONTH);
                int todayMonth = cal.get(Calendar.MONTH);
                int todayYear = cal.get(Calendar.YEAR);

                if(endDay == todayDay && endMonth == todayMonth && endYear == todayYear) {
                    medicineViewHolder.tvRemainingdays.setText(context.getResources().getString(R.string.remainingdays) + " " + context.getResources().getString(R.string.lastDay));
                }
                else {
                    medicineViewHolder.tvRemainingdays.setText(context.getResources().getString(R.string.remainingdays) + " " + diffDays);
                }
            } else {

                // The same-day check is repeated here because endDate can equal cal to the
                // millisecond, which makes after() false even though today is the last day.
                int endDay = endDate.get(Calendar.DAY_OF_MONTH);
                int endMonth = endDate.get(Calendar.MONTH);
                int endYear = endDate.get(Calendar.YEAR);
                int todayDay = cal.get(Calendar.DAY_OF_MONTH);
                int todayMonth = cal.get(Calendar.MONTH);
                int todayYear = cal.get(Calendar.YEAR);

                if(endDay == todayDay && endMonth == todayMonth && endYear == todayYear) {
                    medicineViewHolder.tvRemainingdays.setText(context.getResources().getString(R.string.remainingdays) + " " + context.getResources().getString(R.string.lastDay));
                }
                else {
                    // Any earlier end date marks the course finished and swaps the check icon for
                    // the not-taken one.
                    medicineViewHolder.tvRemainingdays.setText(context.getResources().getString(R.string.remainingdays) + " " + context.getResources().getString(R.string.finished));
                    medicineViewHolder.ivPictureRec.setImageResource(R.drawable.ic_nottaken2);
                }

            }
        }

        // With no weekday list, or frequency 0 together with a positive day interval, the line is
        // built from the day interval: any value other than 0 or 1 is written into the text with
        // the in and days labels, while 0 and 1 show the everyday label.
        if(medicine.getWeekdays() == null || (medicine.getFrequency() == 0 && medicine.getDaysInterval() > 0)) {
            if (medicine.getDaysInterval() != 0 && medicine.getDaysInterval() != 1) {
                medicineViewHolder.tvDaysInterval.setText(context.getResources().getString(R.string.frequency) + ": " + medicine.getDaysInterval() + " " + context.getResources().getString(R.string.in) + " " + medicine.getDaysInterval() + " " + context.getResources().getString(R.string.days));
            } else {
                medicineViewHolder.tvDaysInterval.setText(context.getResources().getString(R.string.frequency) + ": " + context.getResources().getString(R.string.everyday));
            }
        }
        else if(medicine.getFrequency() == 0) {
            // Frequency 0 with a weekday list and an interval of 0 or less means every day.
            medicineViewHolder.tvDaysInterval.setText(context.getResources().getString(R.string.frequency) + ": " + context.getResources().getString(R.string.everyday));
        }

        else if(medicine.getFrequency() == 1 ) {

            // Frequency 1 builds the same interval text as the first branch.
            if (medicine.getDaysInterval() != 0 && medicine.getDaysInterval() != 1) {
                medicineViewHolder.tvDaysInterval.setText(context.getResources().getString(R.string.frequency) + ": " + medicine.getDaysInterval() + " " + context.getResources().getString(R.string.in) + " " + medicine.getDaysInterval() + " " + context.getResources().getString(R.string.days));
            } else {
                medicineViewHolder.tvDaysInterval.setText(context.getResources().getString(R.string.frequency) + ": " + context.getResources().getString(R.string.everyday));
            }
        }

        else {

            String days = "";
            // Any other frequency reads the weekday flags; the list needs at least seven
            // comma-separated entries, index 0 being Sunday through index 6 Saturday, or the
            // lookups below throw.
            String[] weekdays = medicine.getWeekdays().split(",");

            if(weekdays[0].equals("true")) {
                days += context.getResources().getString(R.string.sunday) + ", ";
            }

            if(weekdays[1].equals("true")) {
                days += context.getResources().getString(R.string.monday) + ", ";
            }

            if(weekdays[2].equals("true")) {
                days += context.getResources().getString(R.string.tuesday) + ", ";
            }

            if(weekdays[3].equals("true")) {
                days += context.getResources().getString(R.string.wednesday) + ", ";
            }

            if(weekdays[4].equals("true")) {
                days += context.getResources().getString(R.string.thursday) + ", ";
            }

            if(weekdays[5].equals("true")) {
                days += context.getResources().getString(R.string.friday) + ", ";
            }

            if(weekdays[6].equals("true")) {
                days += context.getResources().getString(R.string.saturday) + ", ";
            }

            // Each selected day adds its name plus ", ", so the last two characters are trimmed;
            // "false,true,false,true,false,false,false" yields the monday and wednesday labels
            // joined by a comma. With no day selected the string stays empty and only the
            // frequency label is shown.
            if(!days.equals("")) {
                days = days.substring(0, days.length() - 2);
            }

            medicineViewHolder.tvDaysInterval.setText(context.getResources().getString(R.string.frequency) + ": " + days);
        }

        // The calendar icon marks every-day schedules, meaning frequency 0 with interval 0, or
        // interval 1; any other combination gets the switchdays icon.
        if((medicine.getFrequency() == 0 && medicine.getDaysInterval() == 0) || medicine.getDaysInterval() == 1 ) {
            medicineViewHolder.ivPictureInt.setImageResource(R.drawable.calendar);
        } else {
            medicineViewHolder.ivPictureInt.setImageResource(R.drawable.switchdays);
        }

        // The patient is looked up by id when it is positive, otherwise by name when the name is
        // non-empty. With neither, no patient picture is shown. A helper is opened for each bind
        // and closed after its query; reopened below, it is closed again once the picture is set.
        boolean existPicture = true;
        Person patient = null;
        List<Person> patientsList = null;
        MedicineOpenHelper medicineOpenHelper = null;
        try {
            if (medicine.getPersonId() > 0) {

                medicineOpenHelper = new MedicineOpenHelper(context, null, null, Util.getDatabaseVersion());
                patient = medicineOpenHelper.getPersonById(medicine.getPersonId());
                medicineOpenHelper.close();
            } else if (medicine.getPerson() != null && !medicine.getPerson().equals("")) {
                medicineOpenHelper = new MedicineOpenHelper(context, null, null, Util.getDatabaseVersion());
                patientsList = medicineOpenHelper.getPersonByName(medicine.getPerson());
                medicineOpenHelper.close();
            } else {
                // No id and no name: the else branch below collapses the patient picture views.
                existPicture = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(existPicture) {

            medicineOpenHelper.getWritableDatabase();

            if(patient != null) {
                // A stored picture is decoded from its bytes and shown, the name strip gets a
                // fixed background colour, and the label beside the picture wraps its content.
                if(patient.getPicture() != null) {

                    byte[] image = patient.getPicture();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    medicineViewHolder.ivMedicinePicture.setImageBitmap(bitmap);
                    medicineViewHolder.tvName.setBackgroundColor(Color.parseColor("#83b0db"));
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Without a picture both views are shrunk to 0 by 0 so they take no space in
                    // the card.
                    medicineViewHolder.ivMedicinePicture.getLayoutParams().height = 0;
                    medicineViewHolder.ivMedicinePicture.getLayoutParams().width = 0;
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().width = 0;
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().height = 0;
                }
            } else if (patientsList != null && !patientsList.isEmpty()) {

                // A name lookup can return several people; only the first entry's picture is used.
                if(patientsList.get(0).getPicture() != null) {

                    byte[] image = patientsList.get(0).getPicture();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    medicineViewHolder.ivMedicinePicture.setImageBitmap(bitmap);
                    medicineViewHolder.tvName.setBackgroundColor(Color.parseColor("#83b0db"));
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    medicineViewHolder.ivMedicinePicture.getLayoutParams().height = 0;
                    medicineViewHolder.ivMedicinePicture.getLayoutParams().width = 0;
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().width = 0;
                    medicineViewHolder.tvMedicinePicture.getLayoutParams().height = 0;
                }

            } else {
                medicineViewHolder.ivMedicinePicture.getLayoutParams().height = 0;
                medicineViewHolder.ivMedicinePicture.getLayoutParams().width = 0;
                medicineViewHolder.tvMedicinePicture.getLayoutParams().width = 0;
                medicineViewHolder.tvMedicinePicture.getLayoutParams().height = 0;

            }
            medicineOpenHelper.close();

        } else {

            medicineViewHolder.ivMedicinePicture.getLayoutParams().height = 0;
            medicineViewHolder.ivMedicinePicture.getLayoutParams().width = 0;
            medicineViewHolder.tvMedicinePicture.getLayoutParams().width = 0;
            medicineViewHolder.tvMedicinePicture.getLayoutParams().height = 0;
        }

        // This runs after the patient section, so a paused medicine's pause icon and background
        // colour override whatever colour that section set on the name.
        if(medicine.getPaused() == 1) {
            medicineViewHolder.ivPicture.setImageResource(R.drawable.pause);
            medicineViewHolder.tvName.setBackgroundColor(Color.parseColor("#C51F43"));
        } else {

            if(medicine.getPicture() != null) {

                //Recuperamos la imagen en el array de bytes y lo guardamos en un
                //objeto Bitmap
                byte[] image = medicine.getPicture();
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                medicineViewHolder.ivPicture.setImageBitmap(bitmap);
                // The label beside the medicine picture is made to wrap its content so it shows
                // next to the image.
                medicineViewHolder.tvPatientPicture.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                medicineViewHolder.tvPatientPicture.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                medicineViewHolder.tvName.setBackgroundColor(Color.parseColor("#83b0db"));

            }else {

                // Without its own picture the medicine falls back to one of the built-in icons
                // chosen by its icon number.
                setIcon(medicineViewHolder.tvName, medicineViewHolder.ivPicture, medicine);
            }
        }
        // A tap stores the layout position before opening the menu, so the position matches the
        // row at the time of the tap.
        medicineViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = medicineViewHolder.getLayoutPosition();
                setPosition(position);
                view.showContextMenu();
            }
        });
        medicineViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = medicineViewHolder.getLayoutPosition();
                setPosition(position);
                view.showContextMenu();
                // Returning true consumes the long press, so the menu opened here is the only one
                // shown for it.
                return true;
            }
        });

    }

    private void setIcon(TextView name, ImageView image, Medicine medicine) {

        // Ids 0 to 6 are bottle drawables, 7 to 13 drug drawables and 14 to 20 injection
        // drawables; the background colour repeats every seven ids, so 2, 9 and 16 share one
        // colour. Any other id sets neither the image nor the colour, leaving the views unchanged.
        int iconId = medicine.getIcon();
        switch (iconId) {
            case 0:
                image.setImageResource(R.drawable.bottle1);
                name.setBackgroundColor(Color.parseColor("#8DD2CF"));
                break;
            case 1:
                image.setImageResource(R.drawable.bottle2);
                name.setBackgroundColor(Color.parseColor("#C85E5E"));
                break;
            case 2:
                image.setImageResource(R.drawable.bottle3);
                name.setBackgroundColor(Color.parseColor("#6565CB"));
                break;
            case 3:
                image.setImageResource(R.drawable.bottle4);
                name.setBackgroundColor(Color.parseColor("#CBC563"));
                break;
            case 4:
                image.setImageResource(R.drawable.bottle5);
                name.setBackgroundColor(Color.parseColor("#4FB16D"));
                break;
            case 5:
                image.setImageResource(R.drawable.bottle6);
                name.setBackgroundColor(Color.parseColor("#F4B253"));
                break;
            case 6:
                image.setImageResource(R.drawable.bottle7);
                name.setBackgroundColor(Color.parseColor("#DB64D7"));
                break;
            case 7:
                image.setImageResource(R.drawable.drug1);
                name.setBackgroundColor(Color.parseColor("#8DD2CF"));
                break;
            case 8:
                image.setImageResource(R.drawable.drug2);
                name.setBackgroundColor(Color.parseColor("#C85E5E"));
                break;
            case 9:
                image.setImageResource(R.drawable.drug3);
                name.setBackgroundColor(Color.parseColor("#6565CB"));
                break;
            case 10:
                image.setImageResource(R.drawable.drug4);
                name.setBackgroundColor(Color.parseColor("#CBC563"));
                break;
            case 11:
                image.setImageResource(R.drawable.drug5);
                name.setBackgroundColor(Color.parseColor("#4FB16D"));
                break;
            case 12:
                image.setImageResource(R.drawable.drug6);
                name.setBackgroundColor(Color.parseColor("#F4B253"));
                break;
            case 13:
                image.setImageResource(R.drawable.drug7);
                name.setBackgroundColor(Color.parseColor("#DB64D7"));
                break;
            case 14:
                image.setImageResource(R.drawable.injection1);
                name.setBackgroundColor(Color.parseColor("#8DD2CF"));
                break;
            case 15:
                image.setImageResource(R.drawable.injection2);
                name.setBackgroundColor(Color.parseColor("#C85E5E"));
                break;
            case 16:
                image.setImageResource(R.drawable.injection3);
                name.setBackgroundColor(Color.parseColor("#6565CB"));
                break;
            case 17:
                image.setImageResource(R.drawable.injection4);
                name.setBackgroundColor(Color.parseColor("#CBC563"));
                break;
            case 18:
                image.setImageResource(R.drawable.injection5);
                name.setBackgroundColor(Color.parseColor("#4FB16D"));
                break;
            case 19:
                image.setImageResource(R.drawable.injection6);
                name.setBackgroundColor(Color.parseColor("#F4B253"));
                break;
            case 20:
                image.setImageResource(R.drawable.injection7);
                name.setBackgroundColor(Color.parseColor("#DB64D7"));
                break;
        }
    }

    @Override
    public void onViewRecycled(MedicineViewHolder holder) {
        // Only the tap listener is cleared before the holder returns to the pool.
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    public static class MedicineViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private TextView tvName;
        private TextView tvStartDate;
        private TextView tvInterval;
        private TextView tvRemainingdays;
        private TextView tvDaysInterval;
        private ImageView ivPicture;
        private ImageView ivMedicinePicture;
        private ImageView ivPictureRec;
        private ImageView ivPictureInt;
        private TextView tvStock;
        private TextView tvMedicinePicture;
        private TextView tvPatientPicture;
        private TextView tvDosage;
        private TextView tvTodayNext;

        public MedicineViewHolder(View itemView) {
            super(itemView);

            // The view ids differ from the field names in places, for example tvName holds
            // tvMedicineName and ivPictureRec holds ivImageRecurrency.
            tvName = (TextView) itemView.findViewById(R.id.tvMedicineName);
            tvStartDate = (TextView) itemView.findViewById(R.id.tvMedicineStartDate);
            tvInterval = (TextView) itemView.findViewById(R.id.tvInterval);
            tvRemainingdays = (TextView) itemView.findViewById(R.id.tvRemainingDay);
            tvDaysInterval = (TextView) itemView.findViewById(R.id.tvDaysInterval);
            ivPicture = (ImageView) itemView.findViewById(R.id.ivImage);
            ivMedicinePicture = (ImageView) itemView.findViewById(R.id.ivMedicinePicture);
            ivPictureRec = (ImageView) itemView.findViewById(R.id.ivImageRecurrency);
            ivPictureInt = (ImageView) itemView.findViewById(R.id.ivImageInterval);
            tvStock = (TextView) itemView.findViewById(R.id.tvStock);
            tvMedicinePicture = (TextView) itemView.findViewById(R.id.tvMedicinePicture);
            tvPatientPicture = (TextView) itemView.findViewById(R.id.tvPatientPicture);
            tvDosage = (TextView) itemView.findViewById(R.id.tvDosage);
            tvTodayNext = (TextView) itemView.findViewById(R.id.tvTodayNext);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            contextMenu.setHeaderTitle(R.string.chooseaction);

            // A selection handler receives id 0 for pause, 1 for edit and 2 for delete; this
            // numbering is different from the event card's menu, so each handler must use its own
            // list's mapping.
            contextMenu.add(0, 0, 0, R.string.pause);
            contextMenu.add(0, 1, 1, R.string.edit);
            contextMenu.add(0, 2, 2, R.string.delete);

        }
    }
}

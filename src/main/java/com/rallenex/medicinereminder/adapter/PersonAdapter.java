/*
 * Feeds person_card views to a RecyclerView. Each card shows a person's name, an optional picture
 * decoded from bytes, and how many medicines are linked to that person. Tapping or long-pressing a
 * card stores its layout position in position and opens a context menu offering edit (id 0) and
 * delete (id 1). The hosting screen reads getPosition when an item is chosen to know which person
 * is meant. The context used for string lookups is captured in onCreateViewHolder, which
 * RecyclerView calls before any bind.
 */
package com.rallenex.medicinereminder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonViewHolder> {

    /** The person list*/
    private List<Person> personList;
    /** The medicines*/
    private List<Medicine> medicines;
	private Context context;
	/**
	 * The last card the user tapped or long-pressed. It stays 0 until the first interaction.
	 */
	private int position;
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

    /**
     * Constructor.
     * @param personList
     * @param medicineList
     */
	public PersonAdapter(List<Person> personList, List<Medicine> medicineList) {
		this.personList = personList;
        // Held by reference and scanned in full on every bind, so changes to this list change the
        // counts the next time a card is bound.
        medicines = medicineList;
	}

    @Override
    public int getItemCount() {
        return personList.size();
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {

        Person p = personList.get(i);

        personViewHolder.tvName.setText(context.getResources().getString(R.string.name) + ": " + p.getName());

        try {
            // Decoding only happens when bytes exist. With no picture, a reused card keeps
            // whatever image it had. A decode or set failure is logged and leaves the card
            // otherwise bound.
            if (p.getPicture() != null) {
                byte[] outImage = p.getPicture();
                Bitmap theImage = BitmapFactory.decodeByteArray(outImage, 0, outImage.length);
                personViewHolder.ivPicture.setImageBitmap(theImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int count=0;
        for(int j=0;j<medicines.size();j++) {
            // A medicine counts when its personId is positive and equals the person's id, or when
            // its person name equals this person's name. For example, a medicine with personId 0
            // whose person field matches the name is still counted.
            if (((medicines.get(j).getPersonId()>0) && (medicines.get(j).getPersonId()==p.getId())) ||
                    (medicines.get(j).getPerson() != null && medicines.get(j).getPerson().equals(p.getName())))
                count++;
        }
        personViewHolder.tvDescription.setText(context.getResources().getString(R.string.patient_medicine) + ": "+count);

        personViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position when the click happens, not the bind index i, so the
                // stored position stays right if items have moved since binding.
                setPosition(personViewHolder.getLayoutPosition());
                v.showContextMenu();
            }
        });

        personViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                setPosition(personViewHolder.getLayoutPosition());
                view.showContextMenu();
                // Returning true consumes the long press, so no other long-click handling runs
                // after the menu opens.
                return true;
            }
        });

    }

    @Override
    public void onViewRecycled(PersonViewHolder viewHolder) {
        // Removes the click listener set during binding; the next onBindViewHolder call installs a
        // fresh one.
        viewHolder.itemView.setOnClickListener(null);
        super.onViewRecycled(viewHolder);
    }

    @Override
	public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// Stored for onBindViewHolder, which needs it for string resources.
		context = viewGroup.getContext();
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.person_card, viewGroup, false);
		return new PersonViewHolder(itemView);
	}

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /** The View holder. */
    public static class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

		private TextView tvName, tvDescription;
		private ImageView ivPicture;

		public PersonViewHolder(View v) {
			super(v);

			tvName = (TextView) v.findViewById(R.id.tvMedicineName);
			ivPicture = (ImageView) v.findViewById(R.id.ivImage);
			tvDescription = (TextView) v.findViewById(R.id.tvDescription);

			// The holder itself supplies the context menu for its card, so showContextMenu in
			// either listener builds the menu below.
			v.setOnCreateContextMenuListener(this);
		}

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Item ids 0 and 1 are what the hosting screen's selection handling must match for
            // edit and delete.
            menu.setHeaderTitle(R.string.chooseaction);
            menu.add(0, 0, 0, R.string.edit);
            menu.add(0, 1, 1, R.string.delete);
        }
    }
}

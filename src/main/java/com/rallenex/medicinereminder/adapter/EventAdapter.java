/*
 * Binds a list of Event objects to event_card rows, showing each one's name, description, a
 * reordered start date and a zero-padded time. Tapping a row stores its layout position in the
 * adapter and then opens a context menu built by the holder, so the host can call getPosition()
 * once edit or delete is chosen. The Context captured in onCreateViewHolder is reused in
 * onBindViewHolder to read string resources.
 */
package com.rallenex.medicinereminder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.Event;

import java.util.List;
import java.util.Locale;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    private List<Event> eventList;
    /**
     * Layout position of the last tapped row, written by the click listener just before the
     * context menu opens.
     */
    private int position;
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
        return position;
    }


    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        // Kept for onBindViewHolder's resource lookups; RecyclerView creates a holder before
        // binding it, so this is set before the first bind.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_card, viewGroup, false);
        return new EventViewHolder(view);
    }

    public EventAdapter(List<Event> events) {
        this.eventList = events;

    }

    @Override
    public int getItemCount() {
        return eventList.size();
    }

    @Override
    public void onBindViewHolder(EventViewHolder eventViewHolder, int i) {

        Event event = eventList.get(i);

        eventViewHolder.tvName.setText(event.getName());
        eventViewHolder.tvDescription.setText(event.getDescription());

        // The parts are read as year, month, day. A default display language other than English
        // shows D/M/Y, English shows M/D/Y; fewer than three parts throw.
        String[] date = event.getDate().split("-");

        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("english")) {
            eventViewHolder.tvDate.setText(context.getResources().getString(R.string.startdate2) + " " + date[2] + "/" + date[1] + "/" + date[0]);
        } else {
            eventViewHolder.tvDate.setText(context.getResources().getString(R.string.startdate2) + " " + date[1] + "/" + date[2] + "/" + date[0]);
        }

        String[] time = event.getTime().split(":");


        String hh = time[0];

        // Single-digit parts are padded, so "9:5" shows as "09:05"; a time without a colon throws
        // at time[1].
        if (hh.length() == 1) {
            hh = "0" + hh;
        }

        String mm = time[1];

        if (mm.length() == 1) {
            mm = "0" + mm;
        }

        eventViewHolder.tvTime.setText(hh + ":" + mm);

        eventViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = eventViewHolder.getLayoutPosition();
                setPosition(position);
                // Opens the menu from the holder's onCreateContextMenu; the position is stored
                // first so the selection handler sees the right row.
                view.showContextMenu();
            }
        });

    }

    @Override
    public void onViewRecycled(EventViewHolder holder) {
        holder.itemView.setOnClickListener(null);
        super.onViewRecycled(holder);
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        private TextView tvName;
        private TextView tvDescription;
        private TextView tvDate;
        private TextView tvTime;

        public EventViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);

            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            contextMenu.setHeaderTitle(R.string.chooseaction);

            // A selection handler receives id 0 for edit and 1 for delete.
            contextMenu.add(0, 0, 0, R.string.edit);
            contextMenu.add(0, 1, 1, R.string.delete);

        }
    }
}

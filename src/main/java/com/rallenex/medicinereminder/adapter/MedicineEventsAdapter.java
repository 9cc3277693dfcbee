/*
 * Binds a list of MedicineEvent objects to event_adapter_item rows. Each row shows the name, an
 * optional description and dosage, the start and last-taken dates in a locale-dependent order, a
 * remaining-days label and an icon for whether the dose was taken. Row views are reused through a
 * ViewHolder kept in each view's tag. Tapping a row opens that view's context menu, so the hosting
 * screen must register the list for context menus.
 */
package com.rallenex.medicinereminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.medicinereminder.R;
import com.rallenex.medicinereminder.entity.MedicineEvent;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MedicineEventsAdapter extends BaseAdapter {

	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000, used to turn the gap between two midnights
	 * into whole days.
	 */
	private static final int MILLISECONDS_IN_DAY = 86400000;
	
	private LayoutInflater mInflater;
	private List<MedicineEvent> lstEvents;
	/**
	 * Shared by every getView call and overwritten each time, so it only ever refers to the holder
	 * of the row being bound right now.
	 */
	private ViewHolder holder;

	static class ViewHolder {
		private TextView tvName;
		private TextView tvLast;
		private TextView tvStartDate;
		private TextView tvDescription;
		private TextView tvDosage;
		private TextView tvRemainingdays;
		private ImageView ivPicture;

	}

	public MedicineEventsAdapter(Context context, List<MedicineEvent> lstEvents) {
		mInflater = LayoutInflater.from(context);
		this.lstEvents = lstEvents;
	}

	public int getCount() {
		return lstEvents.size();
	}

	public Object getItem(int position) {
		return lstEvents.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * Expects getStartDate in "year-month-day" form and getLast in "year-month-day hour" form.
	 * getDescription and getDosage must be non-null because isEmpty is called on them directly.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// A new row gets its click listener and holder once here; reused rows take both over
			// from their tag.
			convertView = mInflater.inflate(R.layout.event_adapter_item, null);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
		        public void onClick(View v) {
			            v.showContextMenu(); 
			        }
			});
			holder = new ViewHolder();

			holder.tvName = (TextView) convertView.findViewById(R.id.tvMedicineName);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.tvDosage = (TextView) convertView.findViewById(R.id.tvDosage);
			holder.tvLast = (TextView) convertView.findViewById(R.id.tvLastTaken);
			holder.tvRemainingdays = (TextView) convertView.findViewById(R.id.tvRemainingdays);
			holder.tvStartDate = (TextView) convertView.findViewById(R.id.tvMedicineStartDate);
			holder.ivPicture = (ImageView) convertView.findViewById(R.id.ivPic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Keeps a stale position from indexing past the end of a list that has shrunk.
		if (lstEvents != null && position < lstEvents.size()) {
			
			MedicineEvent e = lstEvents.get(position);
			
			holder.tvName.setText(e.getName());
			
			// An empty description or dosage hides its TextView with GONE. Because rows are
			// reused, each branch must set the visibility explicitly.
			if (!e.getDescription().isEmpty()) {
				holder.tvDescription.setVisibility(View.VISIBLE);
				holder.tvDescription.setText(convertView.getResources().getString(R.string.description) + ": " + e.getDescription());
			} else
				holder.tvDescription.setVisibility(View.GONE);	
			
			if (!e.getDosage().isEmpty()) {
				holder.tvDosage.setVisibility(View.VISIBLE);
				holder.tvDosage.setText(convertView.getResources().getString(R.string.dosage) + ": " + e.getDosage());
			} else
				holder.tvDosage.setVisibility(View.GONE);				
				
			// After splitting, index 0 is the year, 1 the month and 2 the day, which is the order
			// the Calendar fields below rely on.
			String[] startDateParts = e.getStartDate().split("-");
			String medLastDate = e.getLast().split(" ")[0];			
			String[] lastDateParts = medLastDate.split("-");
			String sHour = e.getLast().split(" ")[1];
			
			// Only a default locale whose display language name equals "english" (case ignored)
			// gets month/day/year. Every other language gets day/month/year; for example, a start
			// stored as year-04-09 is shown as 09/04/year.
			if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("english"))	{
				holder.tvStartDate.setText(convertView.getContext().getResources().getString(R.string.startdate2) 
						+ " " + startDateParts[2] + "/" + startDateParts[1] + "/" + startDateParts[0]);
				holder.tvLast.setText(lastDateParts[2] + "/" + lastDateParts[1] + "/" + lastDateParts[0] + " " + sHour);
			} else {
				holder.tvStartDate.setText(convertView.getContext().getResources().getString(R.string.startdate2) 
						+ " " + startDateParts[1] + "/" + startDateParts[2] + "/" + startDateParts[0]);
				holder.tvLast.setText(lastDateParts[1] + "/" + lastDateParts[2] + "/" + lastDateParts[0] + " " + sHour);
			}
			
			// Builds midnight of the start date. Calendar months are zero-based, hence the minus
			// one, so a stored month "04" becomes index 3.
			Calendar calStart = Calendar.getInstance();
			calStart.set(Calendar.DATE, Integer.parseInt(startDateParts[2]));
			calStart.set(Calendar.MONTH, (Integer.parseInt(startDateParts[1])-1));
			calStart.set(Calendar.YEAR, Integer.parseInt(startDateParts[0]));
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.MINUTE, 0);
			calStart.set(Calendar.SECOND, 0);
			calStart.set(Calendar.MILLISECOND, 0);
			
			// Moves the start to the last day of the course: start on day 5 with 3 days gives day
			// 5 + 2 = 7. A value of zero or less leaves the start date unchanged.
			if (e.getDays() > 0)
				calStart.add(Calendar.DATE, e.getDays()-1);
			
			// Also at midnight, so comparing it with the end date compares calendar days only.
			Calendar calLast = Calendar.getInstance(); 
			calLast.set(Calendar.DATE, Integer.parseInt(lastDateParts[2]));
			calLast.set(Calendar.MONTH, (Integer.parseInt(lastDateParts[1])-1));
			calLast.set(Calendar.YEAR, Integer.parseInt(lastDateParts[0]));
			calLast.set(Calendar.HOUR_OF_DAY, 0);
			calLast.set(Calendar.MINUTE, 0);
			calLast.set(Calendar.SECOND, 0);
			calLast.set(Calendar.MILLISECOND, 0);
			
			// A recurrency of 0 is shown as "forever", whatever the dates are.
			if (e.getRecurrency() == 0) {
				holder.tvRemainingdays.setText(convertView.getContext().getResources().getString(R.string.remainingdays) + " " + 
						convertView.getContext().getResources().getString(R.string.forever));
			} else if (calLast.before(calStart)) {
				// diff is negative because last is before the end; last on day 7 with the end on
				// day 10 gives -3, shown as 3 through Math.abs. Rounded, because a daylight-saving
				// change between the two midnights makes the gap an hour shorter or longer.
				long diff = calLast.getTimeInMillis() - calStart.getTimeInMillis();
				long days = Math.round((double) diff / MILLISECONDS_IN_DAY);
				// evento nao acabou (ultima vez eh antes da data final)
				// mostrar "ultimo dia" se fim e ultima forem iguais
				// se nao mostrar a quantidade de dias
				
				int day = calLast.get(Calendar.DAY_OF_MONTH);
				int month = calLast.get(Calendar.MONTH);
				int year = calLast.get(Calendar.YEAR);
				
				if (day == calStart.get(Calendar.DAY_OF_MONTH) && month == calStart.get(Calendar.MONTH) && 
						year == calStart.get(Calendar.YEAR))
					holder.tvRemainingdays.setText(convertView.getContext().getResources().getString(R.string.remainingdays) 
							+ " " + convertView.getContext().getResources().getString(R.string.lastDay));
				else 
					holder.tvRemainingdays.setText(convertView.getContext().getResources().getString(R.string.remainingdays) + " " + 
							Math.abs(days));
			} else {					
				//evento acabou (ultima vez eh igual ou depois da data final)
				//entao se ultima vez = fim, mostrar "ultimo dia", senão mostrar finalizou
				int day = calLast.get(Calendar.DAY_OF_MONTH);
				// Last taken is on or after the end date. The same day gives the last-day label;
				// any later day gives the finished label.
				int month = calLast.get(Calendar.MONTH);
				int year = calLast.get(Calendar.YEAR);					
				if (day == calStart.get(Calendar.DAY_OF_MONTH) && month == calStart.get(Calendar.MONTH) && 
						year == calStart.get(Calendar.YEAR))
					holder.tvRemainingdays.setText(convertView.getContext().getResources().getString(R.string.remainingdays) 
							+ " " + convertView.getContext().getResources().getString(R.string.lastDay));
				else
					holder.tvRemainingdays.setText(convertView.getContext().getResources().getString(R.string.remainingdays) 
							+ " " + convertView.getContext().getResources().getString(R.string.finished));
			}
						
			// A taken value of 0 shows the not-taken icon; any other value shows the check icon.
			if (e.getTaken() == 0)
				holder.ivPicture.setImageResource(R.drawable.ic_nottaken2);
			else
				holder.ivPicture.setImageResource(R.drawable.ic_check2);
		}

		return convertView;
	}

}

/*
 * Binds Offer objects to offer_adapter_item rows, showing each offer's name, price and image, and
 * reuses row views through a ViewHolder stored in the view's tag. The list is held by reference,
 * so a change to it shows up after the adapter is notified.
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
import com.rallenex.medicinereminder.entity.Offer;

import java.util.List;

public class OfferAdapter extends BaseAdapter {

private LayoutInflater mInflater;
	
	private List<Offer> lstOffer;
	
	/**
	 * Reassigned on each getView call to the holder of the row being bound.
	 */
	private ViewHolder holder;
	
	static class ViewHolder {
		
		private TextView tvName,tvPrice;
		private ImageView ivPicture;
		
	}
	
	public OfferAdapter(Context context, List<Offer> lstOffer) {

		mInflater = LayoutInflater.from(context);
		this.lstOffer = lstOffer;
	}

	public int getCount() {
		return lstOffer.size();
	}

	public Object getItem(int position) {
		return lstOffer.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
			
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.offer_adapter_item, null);
			holder = new ViewHolder();
			
			holder.tvName = (TextView) convertView.findViewById(R.id.tvMedicineName);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tvMmedicinePrice);
			holder.ivPicture = (ImageView) convertView.findViewById(R.id.ivImage);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (lstOffer != null && position < lstOffer.size()) {
			
			Offer offer = lstOffer.get(position);
			
			holder.tvName.setText(offer.getName());
			// The price is appended unformatted after the "R$ " prefix, so its text form is
			// whatever Offer's price value produces.
			holder.tvPrice.setText("R$ " + offer.getPrice());
			// A null drawable clears the image, so a reused row does not keep the previous offer's
			// picture.
			holder.ivPicture.setImageDrawable(offer.getImage());
		}

		return convertView;
	}

}

/*
 * Turns fixed menu keys into an icon and a localized label in menu_adapter_item rows, and reuses
 * row views through a ViewHolder kept in each view's tag. Only "medicines", "registering",
 * "settings", "rate" and "info" are recognised. Any other key sets nothing, so a reused row keeps
 * whatever icon and text it showed before.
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

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> lstItens;
	/**
	 * Overwritten on every getView call; it refers only to the row currently being bound.
	 */
	private ViewHolder holder;

	static class ViewHolder {
		private ImageView pic;
		private TextView tvValue;
	}

	public MenuAdapter(Context context, List<String> lstItens) {
		mInflater = LayoutInflater.from(context);
		this.lstItens = lstItens;
	}

	public int getCount() {
		return lstItens.size();
	}

	public Object getItem(int position) {
		return lstItens.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_adapter_item, null);
			holder = new ViewHolder();
			holder.tvValue = (TextView) convertView.findViewById(R.id.tvMenuItem);
			holder.pic = (ImageView) convertView.findViewById(R.id.ivMenuItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (lstItens != null && position < lstItens.size()) {
			
			// The keys are matched exactly and case-sensitively, so "Settings" would match none of
			// them.
			String item = lstItens.get(position);			
			if (item.equals("medicines")) {				
				holder.pic.setImageResource(R.drawable.bottle1);
				holder.tvValue.setText(R.string.medicines);
			} else if (item.equals("registering")) {
				holder.pic.setImageResource(R.drawable.ic_events);
				holder.tvValue.setText(R.string.registering);
			} else if (item.equals("settings")) {
				holder.pic.setImageResource(R.drawable.ic_settings2);
				holder.tvValue.setText(R.string.settings2);
			} else if (item.equals("rate")) {
				holder.pic.setImageResource(R.drawable.ic_rate);
				holder.tvValue.setText(R.string.rate);
			} else if (item.equals("info")) {
				holder.pic.setImageResource(R.drawable.ic_info);
				holder.tvValue.setText(R.string.about);
			}		
		}

		return convertView;
	}

}

/*
 * Builds navigation drawer rows from two parallel arrays, with each position's title taken from
 * mtitle and its icon resource from icon. The icon array must be at least as long as mtitle,
 * because getCount uses only the title count.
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

public class MenuListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] mtitle;
	private int[] icon;
	
	public MenuListAdapter(Context context, String[] mtitle, int[] icon) {
		
		this.context = context;
		this.mtitle =mtitle;
		this.icon = icon;
	}
	
	@Override
	public int getCount() {
		return mtitle.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than a title or icon.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		
		View row;
		
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row on every call, using parent's layout params without attaching the
			// row (false).
			row = inflater.inflate(R.layout.drawer_list_item, parent, false);
			TextView title = (TextView) row.findViewById(R.id.text1);
			title.setText(mtitle[position]);
			
			ImageView imgIcon = (ImageView) row.findViewById(R.id.ivPPicture);
			imgIcon.setImageResource(icon[position]);
			
		return row;
	}

}

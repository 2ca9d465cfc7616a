/*
 * Builds list rows for NaviItem entries, each showing the item's icon and text in the given row
 * layout. A row is inflated only when none is recycled, and its two child views are cached in a
 * ViewHolder stored in its tag. Recycled rows therefore skip the view lookups and are only
 * rebound.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NaviAdapter extends ArrayAdapter<NaviItem> {

	public Context context;
	public int layoutResource;
	public NaviItem[] items;

	public static class ViewHolder {
		public ImageView icon;
		public TextView label;
	}

	public NaviAdapter(Context context, int layoutResource, NaviItem[] items) {
		super(context, layoutResource, items);
		this.context = context;
		this.layoutResource = layoutResource;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Reads the array passed to the constructor, so position must lie within it.
		final NaviItem rowItem = items[position];
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
			viewHolder = new ViewHolder();
			// The row layout must contain views with these ids, or the holder fields are null and
			// binding fails.
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.label = (TextView) convertView.findViewById(R.id.textViewParamTitle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.label.setText(rowItem.text);
		viewHolder.icon.setImageResource(rowItem.iconResId);
		return convertView;
	}
}

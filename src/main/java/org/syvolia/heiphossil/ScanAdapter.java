/*
 * Binds the top-level scan list. Each ScanItem in the shared CopyOnWriteArrayList becomes a row,
 * and the row's nested ExpandableListView gets a new PlantExpandableListAdapter for that item,
 * stored back on the item as plantAdapter. Rows with children show the plant label and expand
 * themselves when any child is selected. Tapping a row selects it through MainActivity, saves
 * settings and copies its name into the EditText given by setEditText. Long presses toggle
 * highlighting through the same touch-timer scheme as the nested adapter, using ScanLongPressTask.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

public class ScanAdapter extends ArrayAdapter<ScanItem> implements
		OnClickListener, OnLongClickListener, OnTouchListener {

	/**
	 * Caches a row's views; item is rebound on each getView, so clicks act on the item now shown.
	 */
	public static class ItemHolder {
		public TextView titleText;
		public TextView subtitleText;
		public ImageView ledImage;
		public RadioButton radioButton;
		public EditText editText;
		public ExpandableListView expandList;
		public ScanItem item;
	}

	/**
	 * Must be a MainActivity, because onClick and onLongClick cast it.
	 */
	public Context context = null;
	public int layoutResId;
	/**
	 * The same list is handed to ArrayAdapter, so getView reads positions straight from it.
	 */
	public CopyOnWriteArrayList<ScanItem> items;

	/**
	 * Receives the selected name; setEditText must be called before any row is clicked, because
	 * onClick writes to it without a check.
	 */
	public EditText editText = null;

	public long touchTime;
	public boolean touching = false;
	/**
	 * Bound to the constructing thread's Looper; ScanLongPressTask posts onLongClick through it.
	 */
	public Handler handler = new Handler();

	public ScanAdapter(Context mContext, int i,
			CopyOnWriteArrayList<ScanItem> items) {
		super(mContext, i, items);
		layoutResId = i;
		context = mContext;
		this.items = items;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		ItemHolder holder;
		ScanItem scanItem = items.get(position);

		// A new row is inflated and gets its holder, nested adapter and listeners once; a recycled
		// row only gets a new nested adapter and replays its expanded state.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(layoutResId, parent, false);
			holder = new ItemHolder();
			holder.titleText = (TextView) v
					.findViewById(R.id.textViewParamTitle);
			holder.subtitleText = (TextView) v.findViewById(R.id.textView2);
			holder.radioButton = (RadioButton) v
					.findViewById(R.id.radioButton1);
			holder.ledImage = (ImageView) v.findViewById(R.id.imageView1);
			holder.editText = (EditText) v.findViewById(R.id.manualIPEditText);
			holder.expandList = (ExpandExpandableListView) v
					.findViewById(R.id.plant_list_view);
			PlantExpandableListAdapter adapter = new PlantExpandableListAdapter(
					context, scanItem);
			holder.expandList.setAdapter(adapter);
			scanItem.plantAdapter = adapter;
			v.setTag(holder);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			v.setOnTouchListener(this);
			holder.radioButton.setTag(holder);
			holder.radioButton.setOnClickListener(this);
			holder.radioButton.setOnLongClickListener(this);
			holder.expandList
					.setOnGroupClickListener(new OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							// The tag is the row's ScanItem, set on every bind. Returning false
							// lets the default toggle run, so the flag is set to the state the
							// list is about to take.
							ScanItem groupParent = (ScanItem) parent.getTag();
							if (groupParent != null) {
								groupParent.expanded = !parent
										.isGroupExpanded(groupPosition);
							}
							return false;
						}

					});

		} else {
			holder = (ItemHolder) v.getTag();
			PlantExpandableListAdapter adapter = new PlantExpandableListAdapter(
					context, scanItem);
			holder.expandList.setAdapter(adapter);
			scanItem.plantAdapter = adapter;
			// Group 0 is the only group a PlantExpandableListAdapter can have.
			if (scanItem.expanded) {
				holder.expandList.expandGroup(0);
			}
		}
		holder.expandList.setTag(scanItem);
		// Here a row counts as a group because it has children, not by its protocol as in the
		// nested adapter.
		if (scanItem.children.size() > 0) {
			holder.titleText.setText(context.getString(R.string.plant_string));
			holder.subtitleText.setText(scanItem.name);
			// For example, a collapsed group with one selected child gets expanded set to true and
			// a refresh, so the next bind expands it; break stops at the first selected child.
			if (!scanItem.expanded) {
				for (ScanItem child : scanItem.children) {
					if (child.selected) {
						Log.i("Heiphoss", scanItem.name
								+ " should be expanded because of the check "
								+ child.name);
						scanItem.expanded = true;
						this.notifyDataSetChanged();
						break;
					}
				}
			}
		} else {
			holder.titleText.setText(scanItem.name);
			holder.subtitleText.setText(scanItem.description);
		}
		holder.radioButton.setChecked(scanItem.selected);
		// Highlighting wins over the group color; group protocol gives light gray and any other
		// protocol white.
		if (scanItem.highlighted) {
			v.setBackgroundColor(Color.CYAN);
		} else {
			if (scanItem.protocol == ScanItem.PROTOCOL_GROUP) {
				v.setBackgroundColor(Color.LTGRAY);
			} else {
				v.setBackgroundColor(Color.WHITE);
			}
		}
		if (scanItem.online) {
			holder.ledImage.setImageResource(R.drawable.greenled);
		} else {
			holder.ledImage.setImageResource(R.drawable.redled);
		}
		holder.item = scanItem;

		return v;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		ItemHolder holder = (ItemHolder) v.getTag();

		((MainActivity) context).uncheckItems(items);

		holder.item.selected = true;

		holder.radioButton.setChecked(true);

		((MainActivity) context).saveSettings();

		editText.setText(holder.item.name);
		this.notifyDataSetChanged();
	}

	public void setEditText(EditText v) {
		editText = v;
	}

	@Override
	public boolean onLongClick(View v) {
		// Reached from both the system long-click listener and ScanLongClickPoster; clearing
		// touching first makes the second call a no-op.
		if (touching == true) {
			touching = false;
			Log.i("Heiphoss",
					" onLongClick delay "
							+ (System.currentTimeMillis() - touchTime) + " ms");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			ItemHolder holder = (ItemHolder) v.getTag();

			holder.item.highlighted = !holder.item.highlighted;

			this.notifyDataSetChanged();
			((MainActivity) context).supportInvalidateOptionsMenu();
			return false;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// ACTION_DOWN starts a timer thread; up or cancel clears touching so that thread posts
			// nothing.
			touching = true;
			touchTime = System.currentTimeMillis();
			new Thread(new ScanLongPressTask(this, v)).start();
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			touching = false;
		}
		return false;
	}
}

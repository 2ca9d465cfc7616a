/*
 * Backs a nested ExpandableListView for one ScanItem. It shows at most one group, and only when
 * the item's protocol is PROTOCOL_GROUP; that group's header counts the item's children. Each
 * child row holds its own nested list, driven by a new adapter of this class for that child, so
 * the tree recurses. Expansion is remembered in each ScanItem's expanded flag: group clicks set
 * it, and recycled rows replay it. Long presses are detected by hand: onTouch records the press
 * and starts a PlantLongPressTask thread, which later posts onLongClick through this adapter's
 * handler.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class PlantExpandableListAdapter extends BaseExpandableListAdapter
		implements OnClickListener, OnLongClickListener, OnTouchListener {

	/**
	 * Must be a MainActivity, because the click handlers cast it to call back into the activity.
	 */
	public Context context = null;
	public ScanItem item = null;
	/**
	 * touchTime is set on ACTION_DOWN and is only used to log the long-click delay.
	 */
	public long touchTime;
	/**
	 * True from ACTION_DOWN until up, cancel or a handled long click; the PlantLongPressTask
	 * thread reads it.
	 */
	public boolean touching = false;
	/**
	 * A Handler built without a Looper argument binds to the thread that constructs the adapter,
	 * so the posted onLongClick runs there.
	 */
	public Handler handler = new Handler();
	
	public PlantExpandableListAdapter(Context mContext, ScanItem parent) {
		context = mContext;
		item = parent;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because there is never more than one group.
		return item.children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	/**
	 * ChildHolder
	 * 
	 * Holds the information for a row when we inflate a view.
	 */
	public static class ChildHolder {
		public final ImageView ledImage;
		public final RadioButton radioButton;
		public final ExpandExpandableListView childList;
		public final TextView titleText;
		public final TextView subtitleText;
		/**
		 * Rebound at the end of every getChildView, so the click handlers act on the child now
		 * shown rather than the one the recycled view was made for.
		 */
		public ScanItem item;

		public ChildHolder(View v) {
			titleText = (TextView) v.findViewById(R.id.textViewParamTitle);
			subtitleText = (TextView) v.findViewById(R.id.textView2);
			ledImage = (ImageView) v.findViewById(R.id.imageView1);
			radioButton = (RadioButton) v.findViewById(R.id.radioButton1);
			childList = (ExpandExpandableListView) v
					.findViewById(R.id.plant_list_view);
		}
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View v, ViewGroup parent) {
		ChildHolder holder;
		// A new row is inflated, its holder is cached and its listeners are wired once; the row
		// and its radio button both carry the holder as tag, so onClick accepts either.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.listview_scan_item, parent, false);
			holder = new ChildHolder(v);
			v.setTag(holder);
			holder.radioButton.setTag(holder);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			v.setOnTouchListener(this);
			holder.radioButton.setOnClickListener(this);
			holder.radioButton.setOnLongClickListener(this);
			
			// Giving each child an adapter over itself lets a child that is itself a group list
			// its own children.
			if (item.children.size() > 0) {
				PlantExpandableListAdapter adapter = new PlantExpandableListAdapter(
						context, item.children.get(childPosition));
				holder.childList.setAdapter(adapter);
				holder.childList.setOnGroupClickListener(new OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						
						// The tag is the child ScanItem set below. Returning false lets the list
						// do its default toggle, so the flag takes the opposite of the current
						// state: a collapsed group gives isGroupExpanded false, so expanded
						// becomes true, and then the list expands it.
						ScanItem groupParent = (ScanItem)parent.getTag();
						if (groupParent != null) {
							groupParent.expanded = !parent.isGroupExpanded(groupPosition);
							Log.i("Heiphoss", "Set group "+groupParent.name+" on position "+groupPosition+" isExpanded to "+groupParent.expanded);
						} else {
							Log.i("Heiphoss", "Group parent tag is null");
						}
						
						
						
						return false;
					}
					
				});
			}
		} else {
			// A recycled row gets a new adapter for the current child and replays that child's
			// stored expansion; index 0 is the only group such an adapter can have.
			holder = (ChildHolder) v.getTag();
			if (item.children.size() > 0) {
				PlantExpandableListAdapter adapter = new PlantExpandableListAdapter(
						context, item.children.get(childPosition));
				holder.childList.setAdapter(adapter);
				if (item.children.get(childPosition).expanded) {
					holder.childList.expandGroup(0);
					holder.childList.setExpanded(true);
				} else {
					holder.childList.setExpanded(false);
				}
			}
		}
		// The tag is refreshed on every bind so the group click listener finds the child now
		// shown.
		if (item.children.size() > 0) {
			holder.childList.setTag(item.children.get(childPosition));
		}
		// Group children show the generic plant label with their name as subtitle; other children
		// show name and description.
		if (item.children.get(childPosition).protocol == ScanItem.PROTOCOL_GROUP) {
			holder.titleText
					.setText(context.getString(R.string.plant_string));
			holder.subtitleText.setText(item.children.get(childPosition).name);
		} else {
			holder.titleText
					.setText(item.children.get(childPosition).name);
			holder.subtitleText
					.setText(item.children.get(childPosition).description);
		}
		holder.radioButton.setChecked(item.children.get(childPosition).selected);
		if (item.children.get(childPosition).highlighted) {
			v.setBackgroundColor(Color.CYAN);
		} else {
			// Opaque ARGB with alpha 255 and red, green and blue all 229, i.e. 0xFFE5E5E5, a light
			// gray.
			v.setBackgroundColor((255 << 24) | (229 << 16) | (229 << 8) | 229);
		}
		if (item.children.get(childPosition).online) {
			holder.ledImage.setImageResource(R.drawable.greenled);
		} else {
			holder.ledImage.setImageResource(R.drawable.redled);
		}
		holder.item = item.children.get(childPosition);

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return item.children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return item;
	}

	@Override
	public int getGroupCount() {
		// Any non-group item yields no header and therefore no child rows.
		if (item.protocol == ScanItem.PROTOCOL_GROUP) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * GroupHolder
	 * 
	 * Holds the information for a row when we inflate a view.
	 */

	public static class GroupHolder {
		public final TextView countText;

		public GroupHolder(View v) {
			countText = (TextView) v.findViewById(R.id.textView);
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View v,
			ViewGroup parent) {
		GroupHolder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.plant_listview_group, parent, false);
			holder = new GroupHolder(v);
			v.setTag(holder);
		} else {
			holder = (GroupHolder) v.getTag();
		}
		// The singular string is used only for exactly one child; zero, or two or more, use the
		// plural string.
		if (item.children.size() == 1) {
			holder.countText.setText(item.children.size() + " "
					+ context.getResources().getString(R.string.one_device));
		} else {
			holder.countText.setText(item.children.size() + " "
					+ context.getResources().getString(R.string.many_devices));
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof ChildHolder) {
			ChildHolder holder = (ChildHolder) v.getTag();

			((MainActivity) context).uncheckAllItem();

			holder.item.selected = true;

			holder.radioButton.setChecked(true);

			((MainActivity) context).saveSettings();

			((MainActivity) context).notifyDataSetChanged(0);
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The system long-click listener and the posted PlantLongClickPoster both call this.
		// Clearing touching on the first call makes the second a no-op, so one press toggles the
		// highlight once. A release before the timeout also leaves touching false.
		if (touching == true) {
			touching = false;
			Log.i("Heiphoss",
					" onLongClick delay "
							+ (System.currentTimeMillis() - touchTime) + " ms");
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			ChildHolder holder = (ChildHolder) v.getTag();

			holder.item.highlighted = !holder.item.highlighted;

			((MainActivity) context).notifyDataSetChanged(0);
			((MainActivity) context).supportInvalidateOptionsMenu();
			// False in both branches, so the long click is never reported as consumed.
			return false;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Each press starts its own timing thread; ACTION_UP or ACTION_CANCEL clears touching, so
		// a pending task finds it false and posts nothing.
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			touchTime = System.currentTimeMillis();
			new Thread(new PlantLongPressTask(this, v)).start();
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			touching = false;
		}
		// Returning false leaves the event to the view, so normal click and long-click handling
		// still run.
		return false;
	}
	  public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	    }
	  
	  /**
	   * Static accessors that PlantLongPressTask uses to read the flag and the handler.
	   */
	  public static boolean isTouching(PlantExpandableListAdapter adapter) {
		  return adapter.touching;
	  }
	  public static Handler getHandler(PlantExpandableListAdapter adapter) {
		  return adapter.handler;
	  }
}

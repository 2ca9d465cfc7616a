/*
 * Backs an expandable list of the error log, where each ErrorObject in the list is one group with
 * exactly one child. Group rows show a header and a time; child rows show the duration text and a
 * description, and both read from the same object. kind decides which fields are used: 1 uses
 * errorCode, timestamp, label and details, and any other value uses the text of the simple
 * constructor. Rows are reused through holder objects stored as the view's tag, and the list
 * passed in is held by reference.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ErrorsLogExpandableListAdapter extends BaseExpandableListAdapter {
    public static class ChildViewHolder {
        public TextView durationView;
        public TextView descriptionView;
    }

    public static class GroupViewHolder {
        public TextView idView;
        public TextView timeView;
    }

	public MainActivity mainActivity;
    public Context context;
    public DateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    public ArrayList<ErrorObject> errors;

	public ErrorsLogExpandableListAdapter(Context context, ArrayList<ErrorObject> errors) {
		this.context = context;
		this.errors = errors;
        // The date part follows the device's locale date format and the time part is fixed to
        // HH:mm:ss. Both use UTC, so the shown time does not shift with the device's time zone.
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A group's only child is the group's own error, so childPosition is ignored.
		return errors.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // getGroup returns null for a position outside the list; the row is then returned without
        // its texts being set.
        final ErrorObject item = (ErrorObject) getGroup(groupPosition);
        ChildViewHolder viewHolder;

        // A new row is inflated only when no recycled view is passed in. Its TextViews are cached
        // in a holder stored as the tag, which the else branch reads back.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.errors_log_list_child, parent, false);
            viewHolder = new ChildViewHolder();
            viewHolder.durationView = (TextView)view.findViewById(R.id.faultDuration);
            viewHolder.descriptionView = (TextView)view.findViewById(R.id.faultDescription);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder)view.getTag();
        }

        if(item != null) {
            if(item.kind == 1) {
                viewHolder.durationView.setText(item.timeText);
                // The label comes first and then the details, which may span several lines.
                viewHolder.descriptionView.setText(item.label + "\n" + item.details);
            } else {
                viewHolder.durationView.setText(item.timeText);
                viewHolder.descriptionView.setText(item.errorCode);
            }
        }

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Logs on each call and reports one child for every group.
		Log.i("Heiphoss", "ErrorLog Children count: 1");
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// An out-of-range position yields null instead of an exception, and both view methods
		// check for it.
		try {
			return errors.get(groupPosition);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		return errors.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and change when entries move, which is why hasStableIds returns
		// false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        final ErrorObject item = (ErrorObject) getGroup(groupPosition);
        GroupViewHolder viewHolder;

        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.errors_log_list_group, parent, false);
            viewHolder = new GroupViewHolder();
            viewHolder.idView = (TextView)view.findViewById(R.id.faultID);
            viewHolder.timeView = (TextView)view.findViewById(R.id.faultTime);
            view.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder)view.getTag();
        }

        if(item != null) {
            if(item.kind == 1) {
                viewHolder.idView.setText(item.errorCode);

                // timestamp is in seconds; casting to long before multiplying by 1000 keeps the
                // millisecond value from overflowing an int.
                long date = (long)item.timestamp * 1000L;
                viewHolder.timeView.setText(dateFormat.format(date) + " " + timeFormat.format(date));
            } else {
                // show only the text between the parentheses
                int begin = item.errorCode.indexOf("(");
                int end = item.errorCode.indexOf(")");
                // Shows only the text inside the first pair of parentheses, so "Code (12)" becomes
                // "Fault 12". A code that starts with "(" or lacks either bracket is shown whole.
                if(begin > 0 && end > 0) {
                    viewHolder.idView.setText("Fault " + item.errorCode.substring(begin + 1, end));
                } else {
                    viewHolder.idView.setText(item.errorCode);
                }
                // For the simple kind, the subtitle takes the place of the date.
                viewHolder.timeView.setText(item.subtitle);
            }
        }

        return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void setMainActivity(MainActivity m) {
		this.mainActivity = m;
	}

}

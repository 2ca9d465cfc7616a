/*
 * Shows each DeviceItem as a single text line in a spinner, used both for the closed spinner and
 * for its drop-down list. A row is inflated only when no recycled view is passed in, and its
 * TextView is cached in a DeviceSpinnerViewHolder kept in the view's tag.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceSpinnerAdapter extends ArrayAdapter<DeviceItem> {

    public Context context;
    public int layoutId;
    public CopyOnWriteArrayList<DeviceItem> items;

    public DeviceSpinnerAdapter(@NonNull Context context, int textViewResourceId, CopyOnWriteArrayList<DeviceItem> items) {
        super(context, textViewResourceId, items);
        layoutId = textViewResourceId;
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        DeviceItem item = items.get(i);

        View v = view;
        DeviceSpinnerViewHolder spinnerViewHolder;

        // With no recycled view, the layout is inflated without attaching it, and the holder is
        // stored in the tag for later calls.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(layoutId, viewGroup, false);

            spinnerViewHolder = new DeviceSpinnerViewHolder();
            spinnerViewHolder.deviceText = (TextView) v.findViewById(R.id.device_tv);
            v.setTag(spinnerViewHolder);
        } else {
            spinnerViewHolder = (DeviceSpinnerViewHolder) v.getTag();
        }

        String device = "";
        // inverter_sn must be non-null; a non-empty serial is added in parentheses after the name,
        // and an empty one leaves the name alone.
        if (item.inverter_sn.length() > 0) {
            device = String.format("%s (%s)", item.name, item.inverter_sn);
        } else {
            device = String.format("%s", item.name);
        }

        // bit 0: battery present
        if ((item.bit_mask & 1) != 0) {
            spinnerViewHolder.deviceText.setText(String.format("%s BMS: %d", device, item.bms_sw_version));
        } else {
            spinnerViewHolder.deviceText.setText(device);
        }

        return v;
    }

    @Override
    public View getDropDownView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Drop-down rows reuse getView, so both lists share one layout and holder type.
        return getView(i, view, viewGroup);
    }

    public static class DeviceSpinnerViewHolder {
        public TextView deviceText;
    }
}

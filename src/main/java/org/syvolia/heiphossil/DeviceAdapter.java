/*
 * Renders each DeviceItem as a table-based list row with these parts: a title, the state text, AC
 * power, and optional fault, battery and external-meter columns. Each optional column is collapsed
 * or shown according to the item's fault index and bit mask. A row is inflated only when no
 * recycled view is passed in; its child views are cached in a DeviceListViewHolder stored as the
 * view's tag, so later calls only rebind values. Because rows are recycled, every branch sets each
 * column's collapsed state explicitly.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAdapter extends ArrayAdapter<DeviceItem> {
    public int layoutId;
    public Context context;
    /**
     * The same list is handed to ArrayAdapter, so positions line up. Being copy-on-write, it can
     * be changed by another thread while rows are drawn without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<DeviceItem> items;

    public DeviceAdapter(@NonNull Context context, int textViewResourceId, CopyOnWriteArrayList<DeviceItem> items) {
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
        DeviceListViewHolder deviceListViewHolder;

        // A null view means there is no row to recycle; inflating with attachToRoot false takes
        // layout parameters from viewGroup but leaves attaching to the list.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(layoutId, viewGroup, false);

            deviceListViewHolder = new DeviceListViewHolder();
            deviceListViewHolder.deviceTitle = (TextView) v.findViewById(R.id.device_title);

            deviceListViewHolder.stateIcon = (ImageView) v.findViewById(R.id.inverterStateImageView);
            deviceListViewHolder.inverterState = (TextView) v.findViewById(R.id.inverterStateTextView);
            deviceListViewHolder.inverterPower = (TextView) v.findViewById(R.id.inverterPowerTextView);
            deviceListViewHolder.inverterMessage = (TextView) v.findViewById(R.id.inverterMessageTextView);
            deviceListViewHolder.batterySoc = (TextView) v.findViewById(R.id.batterySOCTextView);
            deviceListViewHolder.batteryPower = (TextView) v.findViewById(R.id.batteryPowerTextView);
            deviceListViewHolder.extPower = (TextView) v.findViewById(R.id.extPowerTextView);
            deviceListViewHolder.inverterTable = (TableLayout) v.findViewById(R.id.inverterTable);

            v.setTag(deviceListViewHolder);
        } else {
            // Relies on every recycled view having been inflated by this method, since only those
            // carry a DeviceListViewHolder tag.
            deviceListViewHolder = (DeviceListViewHolder) v.getTag();
        }

        // inverter_sn must be non-null; a non-empty serial selects the two-line title with IP,
        // serial, version and packet count, while an empty one shows only name and packet count.
        if (item.inverter_sn.length() > 0) {
            deviceListViewHolder.deviceTitle.setText(String.format("%s / %s\n(%s/%s) %d", item.name, item.ip,
                item.inverter_sn, item.svnversion, item.packages));
        } else {
            deviceListViewHolder.deviceTitle.setText(String.format("%s %d", item.name, item.packages));
        }

        // The icon is set to the green LED for every item, whatever its state.
        deviceListViewHolder.stateIcon.setImageResource(R.drawable.greenled);
        deviceListViewHolder.inverterState.setText(item.state_txt);

        // %2.0f rounds to whole watts, so 1234.6 is shown as "1235 W".
        deviceListViewHolder.inverterPower.setText(String.format("%2.0f W", item.p_ac));

        // A fault index of 0 hides column 5; any other value shows it with the fault text.
        if (item.fault_index == 0) {
            deviceListViewHolder.inverterTable.setColumnCollapsed(5, true);
        } else {
            deviceListViewHolder.inverterTable.setColumnCollapsed(5, false);
            deviceListViewHolder.inverterMessage.setText(item.fault_index_txt);
        }

        // bit 0: battery present
        if ((item.bit_mask & 1) != 0) {
            deviceListViewHolder.inverterTable.setColumnCollapsed(3, false);
            deviceListViewHolder.inverterTable.setColumnCollapsed(4, false);

            // soc is a fraction shown as a percentage with one decimal: 0.873 becomes "87.3 %",
            // with %% giving the literal percent sign.
            deviceListViewHolder.batterySoc.setText(String.format("%4.1f %%", item.soc*100.0f));

            // bit 1: battery connected
            if ((item.bit_mask & 2) != 0)
            {
                // Power below 1 W in magnitude counts as idle. Negative p_bat is shown as its
                // positive magnitude with the charge label, so -250.4 gives "250 W" on the first
                // line; positive values get the discharge label.
                if (Math.abs(item.p_bat) < 1.0f) {
                    deviceListViewHolder.batteryPower.setText("0 W\nidle");
                } else if (item.p_bat < 0) {
                    deviceListViewHolder.batteryPower.setText(
                        String.format("%3.0f W\n%s",
                        -item.p_bat,
                        context.getResources().getString(R.string.battery_charge)));
                } else {
                    deviceListViewHolder.batteryPower.setText(
                        String.format("%3.0f W\n%s",
                        item.p_bat,
                            context.getResources().getString(R.string.battery_discharge)));
                }
            }
            else
            {
                // With bit 1 clear, the disconnected text replaces the power reading.
                deviceListViewHolder.batteryPower.setText(context.getResources().getString(R.string.battery_disconnected));
            }
        } else {
            // Without a battery, the SOC and battery power columns are hidden; their texts are
            // left as they were.
            deviceListViewHolder.inverterTable.setColumnCollapsed(3, true);
            deviceListViewHolder.inverterTable.setColumnCollapsed(4, true);
        }

        // bit 3: external power meter
        if ((item.bit_mask & 8) != 0) {
            deviceListViewHolder.inverterTable.setColumnCollapsed(2, false);
            // With bit 3 set, column 2 shows p_s0 rounded to whole watts.
            deviceListViewHolder.extPower.setText(String.format("%2.0f W", item.p_s0));
        } else {
            deviceListViewHolder.inverterTable.setColumnCollapsed(2, true);
        }

        return v;
    }

    public static class DeviceListViewHolder {
        public TableLayout inverterTable;
        public TextView deviceTitle;
        public ImageView stateIcon;
        public TextView inverterState;
        public TextView inverterPower;
        public TextView inverterMessage;
        public TextView batterySoc;
        public TextView batteryPower;
        public TextView extPower;
    }
}

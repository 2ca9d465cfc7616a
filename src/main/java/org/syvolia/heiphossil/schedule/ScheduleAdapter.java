/*
 * Shows the schedule entries of a map as a RecyclerView list and turns edits made in each row back
 * into changes on the matching ScheduleData. Each row's holder listens to its own switch,
 * checkboxes, day toggles, spinner, text fields, time label and remove icon. Each callback finds
 * the row's ScheduleData by adapter position and calls one of its setters, which repacks the entry
 * into its parameter. It then refreshes the whole list, so onBindViewHolder redraws every row from
 * the data. New entries take the first of ten fixed parameter slots not yet in the map, and
 * setParent must supply the activity before any of this runs.
 */
package org.syvolia.heiphossil.schedule;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.syvolia.heiphossil.DateTimeDialogFragment;
import org.syvolia.heiphossil.MainActivity;
import org.syvolia.heiphossil.Parameter;
import org.syvolia.heiphossil.R;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    /**
     * Set only by setParent; addItem, findFreeParameter, the toast and the time dialog all read it
     * through the activity.
     */
    public MainActivity activity;
    public RecyclerView recyclerView;

    /**
     * Keyed by the slot parameter each entry writes into; list positions follow this map's
     * iteration order, and the constructor stores the caller's map object itself, so changes made
     * here are seen by every other holder of that map.
     */
    public LinkedHashMap<Parameter, ScheduleData> scheduleMap;

    public ScheduleAdapter(LinkedHashMap<Parameter, ScheduleData> scheduleMap) {
        this.scheduleMap = scheduleMap;
    }

    /**
     * Adds an empty entry in the first free slot, or shows a limit message and changes nothing
     * when all slots are taken.
     */
    public void addItem() {
        final Parameter scheduleParameter = this.findFreeParameter();
        if(scheduleParameter == null) {
            // The toast goes through the activity's handler rather than being shown inline.
            this.activity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast
                            .makeText(ScheduleAdapter.getActivity(ScheduleAdapter.this).getApplicationContext(), ScheduleAdapter.getActivity(ScheduleAdapter.this).getResources().getString(R.string.schedule_limit), Toast.LENGTH_SHORT)
                            .show();
                }
            });
            return;
        }

        ScheduleData scheduleData = new ScheduleData(scheduleParameter);
        this.scheduleMap.put(scheduleParameter, scheduleData);
        // Positions are read from the map order, so the activity's sortScheduleData runs before
        // the list is told to redraw.
        this.activity.sortScheduleData();
        this.notifyDataSetChanged();
    }

    /**
     * Tries slot names "power_mng.schedule[0]" to "power_mng.schedule[9]" in order and returns the
     * first parameter with no map entry; with slots 0 and 1 in the map it returns the one for
     * index 2, and with all ten present it returns null.
     */
    public Parameter findFreeParameter() {
        Parameter parameter;
        for(int i = 0; i < 10; i++) {
            String parameterName = String.format("power_mng.schedule[%d]", i);
            parameter = this.activity.getParameterById(parameterName);
            if(this.scheduleMap.get(parameter) == null) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * The constructor sets last_added to 2, so a new entry slides in on its first two binds and
     * then never again, each bind using up one count.
     */
    public final void playEntryAnimation(View view, int position) {
        ScheduleData scheduleData = this.getScheduleData(position);
        if(scheduleData == null) {
            return;
        }

        if(scheduleData.last_added > 0) {
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.slide_in_left);
            view.startAnimation(animation);
            scheduleData.last_added--;
        }
    }

    /**
     * Must be called before addItem or any row interaction, since those reach the activity through
     * this field.
     */
    public void setParent(MainActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    /**
     * One holder per row view that acts as the listener for all of that row's controls. Each
     * callback first looks up the row's current adapter position and returns when it is negative,
     * meaning the row is no longer bound. It then edits the ScheduleData at that position.
     */
    public class ScheduleViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

        // Listen for focus removals
        // Listen for ENTER on edit texts

        public TextView timeTextView;
        public Switch enabledSwitch;
        public ToggleButton mondayToggle;
        public ToggleButton tuesdayToggle;
        public ToggleButton wednesdayToggle;
        public ToggleButton thursdayToggle;
        public ToggleButton fridayToggle;
        public ToggleButton saturdayToggle;
        public ToggleButton sundayToggle;
        public LinearLayout headLayout;
        public CheckBox repeatCheckBox;
        public ImageView removeImageView;
        public TableLayout weekTableLayout;
        public Spinner workingModeSpinner;
        public TableRow socTargetRow;
        public TableRow socTargetRowAlt;
        public TableRow batteryChargeRow;
        public TableRow batteryDischargeRow;
        public EditText chargePowerEditText;
        public EditText dischargePowerEditText;
        public EditText socTargetEditText;

        public TextView mondayTextView;
        public TextView tuesdayTextView;
        public TextView wednesdayTextView;
        public TextView thursdayTextView;
        public TextView fridayTextView;
        public TextView saturdayTextView;
        public TextView sundayTextView;

        public View rootView;
        public final ArrayAdapter<CharSequence> workingModeAdapter;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            // Labels are the first letter of the default locale's short weekday names; that array
            // is indexed by the Calendar day constants, where Sunday is 1 and Saturday is 7.
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();

            this.rootView = itemView;
            this.timeTextView = (TextView) itemView.findViewById(R.id.schedule_time_text_view);
            this.removeImageView = (ImageView) itemView.findViewById(R.id.schedule_remove_image_view);
            this.enabledSwitch = (Switch) itemView.findViewById(R.id.schedule_switch);
            this.workingModeSpinner = (Spinner) itemView.findViewById(R.id.bat_working_mode_spinner);
            this.socTargetEditText = (EditText) itemView.findViewById(R.id.soc_target_edit_text);
            this.chargePowerEditText = (EditText) itemView.findViewById(R.id.battery_charge_power_edit_text);
            this.dischargePowerEditText = (EditText) itemView.findViewById(R.id.battery_discharge_power_edit_text);

            this.mondayTextView = (TextView) itemView.findViewById(R.id.monday_text_view);
            this.mondayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.MONDAY].substring(0, 1));
            this.tuesdayTextView = (TextView) itemView.findViewById(R.id.tuesday_text_view);
            this.tuesdayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.TUESDAY].substring(0, 1));
            this.wednesdayTextView = (TextView) itemView.findViewById(R.id.wednesday_text_view);
            this.wednesdayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.WEDNESDAY].substring(0, 1));
            this.thursdayTextView = (TextView) itemView.findViewById(R.id.thursday_text_view);
            this.thursdayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.THURSDAY].substring(0, 1));
            this.fridayTextView = (TextView) itemView.findViewById(R.id.friday_text_view);
            this.fridayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.FRIDAY].substring(0, 1));
            this.saturdayTextView = (TextView) itemView.findViewById(R.id.saturday_text_view);
            this.saturdayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.SATURDAY].substring(0, 1));
            this.sundayTextView = (TextView) itemView.findViewById(R.id.sunday_text_view);
            this.sundayTextView.setText(dateFormatSymbols.getShortWeekdays()[Calendar.SUNDAY].substring(0, 1));

            this.mondayToggle = (ToggleButton) itemView.findViewById(R.id.monday_toggle_button);
            this.tuesdayToggle = itemView.findViewById(R.id.tuesday_toggle_button);
            this.wednesdayToggle = itemView.findViewById(R.id.wednesday_toggle_button);
            this.thursdayToggle = itemView.findViewById(R.id.thursday_toggle_button);
            this.fridayToggle = itemView.findViewById(R.id.friday_toggle_button);
            this.saturdayToggle = itemView.findViewById(R.id.saturday_toggle_button);
            this.sundayToggle = itemView.findViewById(R.id.sunday_toggle_button);
            this.headLayout = itemView.findViewById(R.id.schedule_head_linear_layout);
            this.repeatCheckBox = (CheckBox) itemView.findViewById(R.id.repeat_check_box);

            this.socTargetRow = (TableRow) itemView.findViewById(R.id.soc_target_table_row);
            this.socTargetRowAlt = (TableRow) itemView.findViewById(R.id.soc_target_table_row);
            this.batteryChargeRow = (TableRow) itemView.findViewById(R.id.bat_charge_power_table_row);
            this.batteryDischargeRow = (TableRow) itemView.findViewById(R.id.bat_discharge_power_table_row);
            this.weekTableLayout = itemView.findViewById(R.id.week_table_layout);

            // The holder registers itself on every control, so each callback below tells the
            // controls apart by comparing the view or button it receives against these fields.
            this.removeImageView.setOnClickListener(this);

            this.enabledSwitch.setOnCheckedChangeListener(this);

            this.workingModeAdapter = ArrayAdapter.createFromResource(itemView.getContext(),
                    R.array.schedule_bat_working_modes, android.R.layout.simple_spinner_item);
            this.workingModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.workingModeSpinner.setAdapter(this.workingModeAdapter);
            this.workingModeSpinner.setOnItemSelectedListener(this);

            this.timeTextView.setOnClickListener(this);
            this.repeatCheckBox.setOnCheckedChangeListener(this);

            this.mondayToggle.setOnCheckedChangeListener(this);
            this.tuesdayToggle.setOnCheckedChangeListener(this);
            this.wednesdayToggle.setOnCheckedChangeListener(this);
            this.thursdayToggle.setOnCheckedChangeListener(this);
            this.fridayToggle.setOnCheckedChangeListener(this);
            this.saturdayToggle.setOnCheckedChangeListener(this);
            this.sundayToggle.setOnCheckedChangeListener(this);

            this.chargePowerEditText.setOnFocusChangeListener(this);
            this.chargePowerEditText.setOnEditorActionListener(this);
            this.dischargePowerEditText.setOnFocusChangeListener(this);
            this.dischargePowerEditText.setOnEditorActionListener(this);
            this.socTargetEditText.setOnFocusChangeListener(this);
            this.socTargetEditText.setOnEditorActionListener(this);
        }

        /**
         * Parses the text of whichever of the three number fields is passed and stores it through
         * the matching setter; other views are ignored.
         */
        public void commitEdit(View view) {
            int position = this.getAdapterPosition();
            if(position < 0) {
                return;
            }
            ScheduleData scheduleData = ScheduleAdapter.this.getScheduleData(position);
            if(scheduleData == null) {
                return;
            }

            try {
                // Enforce the decimal separator we chose
                if(view == this.chargePowerEditText) {
                    // onBindViewHolder fills these fields with String.format in the default
                    // locale, which may write a comma, so "2,5" becomes "2.5" and parses to 2.5.
                    // Text that still fails, such as an empty field, is dropped and the stored
                    // value stays.
                    float chargePower = Float.parseFloat(this.chargePowerEditText.getText().toString().replace(",", "."));
                    // The setter returns true only when the value differs, so committing unchanged
                    // text causes no redraw.
                    if(scheduleData.setChargePower(chargePower)) {
                        ScheduleAdapter.this.notifyDataSetChanged();
                    }
                } else if(view == this.dischargePowerEditText) {
                    // Enforce the decimal separator we chose
                    float dischargePower = Float.parseFloat(this.dischargePowerEditText.getText().toString().replace(",", "."));
                    if(scheduleData.setDischargePower(dischargePower)) {
                        ScheduleAdapter.this.notifyDataSetChanged();
                    }
                } else if(view == this.socTargetEditText) {
                    // Enforce the decimal separator we chose
                    float socTarget = Float.parseFloat(this.socTargetEditText.getText().toString().replace(",", "."));
                    if(scheduleData.setSocTarget(socTarget)) {
                        ScheduleAdapter.this.notifyDataSetChanged();
                    }
                }
            } catch(NumberFormatException exception) {
                return; // Invalid number
            }
        }

        /**
         * Handles the enabled switch, the repeat checkbox and the seven day toggles. Binding also
         * calls setChecked on these, which fires this method with the stored value; the setters
         * then find no change and write nothing.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean onOff) {
            int position = this.getAdapterPosition();
            if(position < 0) {
                return;
            }
            ScheduleData scheduleData = ScheduleAdapter.this.getScheduleData(position);
            if(scheduleData == null) {
                return;
            }

            if (compoundButton == this.enabledSwitch) {
                scheduleData.setEnabled(onOff);
            } else if (compoundButton == this.repeatCheckBox) {
                if(onOff) {
                    scheduleData.addDay(0);
                } else {
                    scheduleData.removeDay(0);
                }
            } else if (compoundButton == this.mondayToggle) {
                if(onOff) {
                    scheduleData.addDay(1);
                } else {
                    scheduleData.removeDay(1);
                }
            } else if (compoundButton == this.tuesdayToggle) {
                if(onOff) {
                    scheduleData.addDay(2);
                } else {
                    scheduleData.removeDay(2);
                }
            } else if (compoundButton == this.wednesdayToggle) {
                if(onOff) {
                    scheduleData.addDay(3);
                } else {
                    scheduleData.removeDay(3);
                }
            } else if (compoundButton == this.thursdayToggle) {
                if(onOff) {
                    scheduleData.addDay(4);
                } else {
                    scheduleData.removeDay(4);
                }
            } else if (compoundButton == this.fridayToggle) {
                if(onOff) {
                    scheduleData.addDay(5);
                } else {
                    scheduleData.removeDay(5);
                }
            }
            else if (compoundButton == this.saturdayToggle) {
                if(onOff) {
                    scheduleData.addDay(6);
                } else {
                    scheduleData.removeDay(6);
                }
            } else if (compoundButton == this.sundayToggle) {
                if(onOff) {
                    scheduleData.addDay(7);
                } else {
                    scheduleData.removeDay(7);
                }
            } else {
                // A button not listed above leaves data and list untouched.
                return;
            }

            // The redraw is posted to run after this callback returns instead of while the button
            // is still dispatching its change, which may happen during binding.
            compoundButton.post(new Runnable() {
                @Override
                public void run() {
                    ScheduleAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /**
         * The remove icon deletes the entry; the time label opens a date-time picker for the
         * entry's time of day.
         */
        @Override
        public void onClick(View view) {
            int position = this.getAdapterPosition();
            if(position < 0) {
                return;
            }
            ScheduleData scheduleData = ScheduleAdapter.this.getScheduleData(position);
            if(scheduleData == null) {
                return;
            }

            if (view == this.removeImageView) {
                scheduleData.setUsed(false);
                // setUsed has already written the cleared used bit into the parameter; removing
                // the entry from the map also frees the slot for findFreeParameter.
                getScheduleMap(ScheduleAdapter.this).remove(scheduleData.parameter); // Keep the map up to date
                ScheduleAdapter.this.notifyDataSetChanged();

            } else if (view == this.timeTextView) {
                final DateTimeDialogFragment dialog = new DateTimeDialogFragment(ScheduleAdapter.getActivity(ScheduleAdapter.this), 2, scheduleData.getTime());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(dialog.isResultOk()) {
                            // Only seconds within the day are kept: a result of 90061 becomes
                            // 3661, shown as 01:01.
                            scheduleData.setTime(dialog.getUnixTime() % (24 * 60 * 60));
                            // Entries are ordered by the activity's sort, which runs again here
                            // because the time has changed.
                            ScheduleAdapter.getActivity(ScheduleAdapter.this).sortScheduleData();
                            ScheduleAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                dialog.show(ScheduleAdapter.getActivity(ScheduleAdapter.this).getFragmentManager(), "DateTimePicker");
            }

        }

        /**
         * Stores the chosen spinner index as the working mode; binding calls setSelection with the
         * stored mode, and setWorkingMode ignores that unchanged value.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int position = this.getAdapterPosition();
            if(position < 0) {
                return;
            }
            if (adapterView == this.workingModeSpinner) {
                ScheduleData scheduleData = ScheduleAdapter.this.getScheduleData(position);
                if(scheduleData == null) {
                    return;
                }
                scheduleData.setWorkingMode(i);

                // Posted so the redraw, which shows or hides the value rows for the new mode, runs
                // after the spinner's callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        ScheduleAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        /**
         * Commits the field when the keyboard's Done action or a plain Enter key, reported as
         * IME_NULL, is used.
         */
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_NULL) {
                this.commitEdit(view);
            }
            // Returning false leaves the event unconsumed, so the default editor handling still
            // runs after the commit.
            return false;
        }

        /**
         * Commits on both gaining and losing focus; a value equal to the stored one is ignored by
         * the setter.
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            this.commitEdit(view);
        }
    }

    /**
     * Inflates one row layout per holder without attaching it; the list attaches it later.
     */
    @Override
    @NonNull
    public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,
                                                 int viewType) {
        View scheduleView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.schedule_view, viewGroup, false);
        ScheduleViewHolder holder = new ScheduleViewHolder(scheduleView);
        return holder;
    }

    /**
     * Copies every field of the entry into the row's controls, so any redraw wipes text that was
     * typed but never committed.
     */
    @Override
    public void onBindViewHolder(@NonNull ScheduleAdapter.ScheduleViewHolder holder, int position) {
        ScheduleData scheduleData = this.getScheduleData(position);
        if(scheduleData == null) {
            return;
        }

        // The stored time is seconds within a day, so formatting it in UTC shows it as-is; 3661
        // seconds is shown as 01:01 whatever the device's zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        holder.enabledSwitch.setChecked(scheduleData.isEnabled());
        holder.workingModeSpinner.setSelection(scheduleData.getWorkingMode());

        // Only the row for the value this mode uses is shown, matching the float writeToParameter
        // packs for the same mode; EMS hides all three.
        switch(scheduleData.getWorkingMode()) {
            case ScheduleData.WORKING_MODE_CHARGE:
                holder.socTargetRow.setVisibility(View.GONE);
                holder.socTargetRowAlt.setVisibility(View.GONE);
                holder.batteryChargeRow.setVisibility(View.VISIBLE);
                holder.batteryDischargeRow.setVisibility(View.GONE);
                break;
            case ScheduleData.WORKING_MODE_DISCHARGE:
                holder.socTargetRow.setVisibility(View.GONE);
                holder.socTargetRowAlt.setVisibility(View.GONE);
                holder.batteryChargeRow.setVisibility(View.GONE);
                holder.batteryDischargeRow.setVisibility(View.VISIBLE);
                break;
            case ScheduleData.WORKING_MODE_SOC_TARGET:
                holder.socTargetRow.setVisibility(View.VISIBLE);
                holder.socTargetRowAlt.setVisibility(View.VISIBLE);
                holder.batteryChargeRow.setVisibility(View.GONE);
                holder.batteryDischargeRow.setVisibility(View.GONE);
                break;
            case ScheduleData.WORKING_MODE_EMS:
                holder.socTargetRow.setVisibility(View.GONE);
                holder.socTargetRowAlt.setVisibility(View.GONE);
                holder.batteryChargeRow.setVisibility(View.GONE);
                holder.batteryDischargeRow.setVisibility(View.GONE);
                break;
        }

        holder.timeTextView.setText(dateFormat.format(new Date(scheduleData.getTime() * 1000L)));

        // The weekday table is visible only while the repeat flag, day index 0, is set.
        if(scheduleData.hasDay(0)) {
            holder.repeatCheckBox.setChecked(true);
            holder.weekTableLayout.setVisibility(View.VISIBLE);
        } else {
            holder.repeatCheckBox.setChecked(false);
            holder.weekTableLayout.setVisibility(View.GONE);
        }

        holder.mondayToggle.setChecked(scheduleData.hasDay(1));
        holder.tuesdayToggle.setChecked(scheduleData.hasDay(2));
        holder.wednesdayToggle.setChecked(scheduleData.hasDay(3));
        holder.thursdayToggle.setChecked(scheduleData.hasDay(4));
        holder.fridayToggle.setChecked(scheduleData.hasDay(5));
        holder.saturdayToggle.setChecked(scheduleData.hasDay(6));
        holder.sundayToggle.setChecked(scheduleData.hasDay(7));

        // Power is shown with one decimal and the SoC target with three, both in the default
        // locale.
        holder.chargePowerEditText.setText(String.format("%1.1f", scheduleData.getChargePower()));
        holder.dischargePowerEditText.setText(String.format("%1.1f", scheduleData.getDischargePower()));
        holder.socTargetEditText.setText(String.format("%1.3f", scheduleData.getSocTarget()));
        // Opaque red marks entries whose parameter has isUserChanged set, which each ScheduleData
        // write does; others get opaque white.
        if(scheduleData.parameter.isUserChanged) {
            holder.rootView.setBackgroundColor(0xffff0000);
        } else {
            holder.rootView.setBackgroundColor(0xffffffff);
        }

        // Runs on each bind, so the slide-in counter drops once per redraw of this row.
        this.playEntryAnimation(holder.itemView, position);
    }

    /**
     * Static accessors that return the adapter's fields unchanged; the holder classes use them to
     * reach the adapter.
     */
    public static MainActivity getActivity(ScheduleAdapter adapter) {
        return adapter.activity;
    }

    public static LinkedHashMap getScheduleMap(ScheduleAdapter adapter) {
        return adapter.scheduleMap;
    }

    /**
     * Copies the map's values into a new array on every call and indexes it, so the position
     * follows the map's iteration order.
     */
    public ScheduleData getScheduleData(int position) {
        return this.scheduleMap.values().toArray(new ScheduleData[0])[position];
    }

    /**
     * One row per map entry.
     */
    @Override
    public int getItemCount() {
        return this.scheduleMap.size();
    }
}

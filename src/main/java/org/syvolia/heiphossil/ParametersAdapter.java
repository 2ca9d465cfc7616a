/*
 * Renders each Parameter of a shared array as one list row and writes user edits back into that
 * same array. getView first classifies the row as a battery header, a cell title, a cell line or a
 * plain parameter. It then reuses or builds a ViewHolder, colours the inputs by update and write
 * state, and shows at most one of checkbox, spinner, seek bar or text field. Every input is tagged
 * with its row position, so the shared listeners can index back into parameters, mark the entry
 * modified and user-changed, and either queue it on the activity or arm the activity's delayer.
 */
package org.syvolia.heiphossil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

// Parameter Adapter
public class ParametersAdapter extends ArrayAdapter<Parameter> implements TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Owning activity; the listeners read its edit state, password level and delayer through this
     * reference, and queue changed parameters on it.
     */
    public MainActivity activity;
    /**
     * Same array handed to the superclass; listeners index it by the position stored in each
     * widget's tag, so it must keep the order the list shows.
     */
    public Parameter[] parameters = null;
    public Handler handler = new Handler();
    /**
     * Holder of the row most recently bound; each getView call overwrites it, so it is only
     * meaningful inside a single call.
     */
    public ViewHolder holder = null;
    public Context context;
    public int layoutResId;

    public ParametersAdapter(Context context, int layoutResId, Parameter[] parameters, MainActivity activity) {
        super(context, layoutResId, parameters);
        this.activity = activity;
        this.context = context;
        this.layoutResId = layoutResId;
        this.parameters = parameters;
        // Installs a new Delayer bound to this adapter on the activity, replacing any earlier one;
        // the seek bar listener and notifyDataSetChanged both read activity.delayer, so the
        // adapter must be constructed before they run.
        activity.delayer = new Delayer(this);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Exactly one of these shapes applies: isBatHeader for the cells_battery0/1 rows, isCell
        // for a type 8 child of those rows, isCellLine for any other child, and none for a plain
        // parameter.
        boolean isBatHeader = false;
        boolean isCell = false;
        boolean isCellLine = false;
        int iBattery = 0;
        final Parameter parameter = parameters[position];
        // Check if we are batteryHeader    If this parameter is for the first battery and
        // will show an extra row with cell information
        if (parameter.id.equals("cells_battery0")) {
            isBatHeader = true;
            iBattery = 0;
        }
        // If this parameter is for the second battery and will show an extra row with cell information
        if (parameter.id.equals("cells_battery1")) {
            isBatHeader = true;
            iBattery = 1;
        }
        // Check if we are Cell line
        // If the parameter belongs to a battery. It will not be the header, but may be a cell parameter
        if (!isBatHeader && parameter.root != null) {
            if (parameter.root.id.equals("cells_battery0") || parameter.root.id.equals("cells_battery1")) {
                if (parameter.root.id.equals("cells_battery0")) {
                    iBattery = 0;
                }
                // Same for the second battery
                if (parameter.root.id.equals("cells_battery1")) {
                    iBattery = 1;
                }
                // If this is the title of a cell
                if (parameter.type == 8) {
                    isCell = true;
                    // Its a normal cell parameter
                } else isCellLine = true;
            }
        }

        // Evaluated on every bind; the result is used only to decide whether the cells_battery1
        // row is visible.
        boolean secondBatteryAvailable = ChainBuilder.bindBatteryParameters(activity);

        // Views are recycled, so widget lookup and listener wiring happen once per inflated view;
        // the listeners are shared and find their row through tags that are refreshed on every
        // bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.valueEdit = (EditTextBackEvent) convertView.findViewById(R.id.extrasDescriptionEditText);
            holder.valueEdit.setMainActivity(activity);
            holder.valueEdit.setOnEditorActionListener(this);
            holder.valueEdit.setOnFocusChangeListener(this);
            holder.valueEdit.setBackgroundColor(0xffff0000);
            holder.chainEdit = (EditText) convertView.findViewById(R.id.descriptionEditText2);
            holder.chainEdit.setBackgroundColor(0xffff0000);
            holder.chainEdit2 = (EditText) convertView.findViewById(R.id.descriptionEditText3);
            holder.chainEdit2.setBackgroundColor(0xffff0000);
            holder.titleText = (TextView) convertView.findViewById(R.id.textViewParamTitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.enumSpinner = (Spinner) convertView.findViewById(R.id.spinner);
            holder.enumSpinner.setVisibility(View.GONE);
            // Selection is set before the listener is attached, so this initial selection cannot
            // reach onItemSelected.
            holder.enumSpinner.setSelection(0, false);
            holder.enumSpinner.setOnItemSelectedListener(this);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
            holder.seekBar.setVisibility(View.GONE);
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The tag holds the row position set on every bind, not the position the view
                    // was inflated for.
                    int intValue = (Integer) seekBar.getTag();
                    if (!parameters[intValue].isWriteAllowed()) {
                        return;
                    }
                    // Programmatic setProgress during binding arrives with fromUser false and
                    // returns here, so rebinding never marks the parameter modified.
                    if (!fromUser) {
                        return;
                    }
                    // Moving to the value already stored, for example progress 40 when getIntValue
                    // is 40, changes nothing and does not restart the delay.
                    if (progress != parameters[intValue].getIntValue()) {
                        parameters[intValue].setValue(progress);
                        parameters[intValue].modified = true;
                        parameters[intValue].isUserChanged = true;
                        // send the value once the user stopped moving the bar
                        activity.delayer.setRemainingDelay(500);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            holder.extremTable = (TableLayout) convertView.findViewById(R.id.ExtremTableLayout);
            holder.umaxTitle = (TextView) convertView.findViewById(R.id.tvUmaxTitle);
            holder.umaxValue = (TextView) convertView.findViewById(R.id.tvUmax);
            holder.umaxIndex = (TextView) convertView.findViewById(R.id.tvUmaxIndex);
            holder.umaxDate = (TextView) convertView.findViewById(R.id.tvUmaxDate);
            holder.uminTitle = (TextView) convertView.findViewById(R.id.tvUminTitle);
            holder.uminValue = (TextView) convertView.findViewById(R.id.tvUmin);
            holder.uminIndex = (TextView) convertView.findViewById(R.id.tvUminIndex);
            holder.uminDate = (TextView) convertView.findViewById(R.id.tvUminDate);
            holder.tmaxTitle = (TextView) convertView.findViewById(R.id.tvTmaxTitle);
            holder.tmaxValue = (TextView) convertView.findViewById(R.id.tvTmax);
            holder.tmaxIndex = (TextView) convertView.findViewById(R.id.tvTmaxIndex);
            holder.tmaxDate = (TextView) convertView.findViewById(R.id.tvTmaxDate);
            holder.tminTitle = (TextView) convertView.findViewById(R.id.tvTminTitle);
            holder.tminValue = (TextView) convertView.findViewById(R.id.tvTmin);
            holder.tminIndex = (TextView) convertView.findViewById(R.id.tvTminIndex);
            holder.tminDate = (TextView) convertView.findViewById(R.id.tvTminDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // hide this item if cells1 is not available
        if ((parameter.id.equals("cells_battery1")) && !secondBatteryAvailable) {
            // INVISIBLE rather than GONE, so the row still takes its space in the list.
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        // Backgrounds are set on every bind because a recycled view carries the previous row's
        // colours. An updated row the user has not touched gets a frame if writable, a gray frame
        // if writable at level 3, or no background otherwise. A row that is user-changed or not
        // yet updated is shown red.
        if (!(parameter.isUserChanged) && parameter.isUpdated) {
            if (parameter.isWriteAllowed()) {
                holder.valueEdit.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame));
                holder.chainEdit.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame));
                holder.chainEdit2.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame));
                holder.checkBox.setBackgroundColor(Color.TRANSPARENT);
                holder.enumSpinner.setBackgroundColor(Color.TRANSPARENT);
                holder.seekBar.setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (parameter.isWriteAllowed(3)) {
                    holder.valueEdit.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame_gray));
                    holder.chainEdit.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame_gray));
                    holder.chainEdit2.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame_gray));

                } else {
                    holder.valueEdit.setBackgroundColor(Color.TRANSPARENT);
                    holder.chainEdit.setBackgroundColor(Color.TRANSPARENT);
                    holder.chainEdit2.setBackgroundColor(Color.TRANSPARENT);

                }
                holder.checkBox.setBackgroundColor(0xFFDDDDDD);
                holder.enumSpinner.setBackgroundColor(0xFFDDDDDD);
                holder.seekBar.setBackgroundColor(0xA0DDDDDD);
            }
        } else {
            if (parameter.isWriteAllowed(3)) {
                holder.valueEdit.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame_red));
                holder.chainEdit.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame_red));
                holder.chainEdit2.setBackground(parent.getResources().getDrawable(R.drawable.edit_text_frame_red));
            } else {
                holder.valueEdit.setBackgroundColor(0xffff0000);
                holder.chainEdit.setBackgroundColor(0xffff0000);
                holder.chainEdit2.setBackgroundColor(0xffff0000);
            }
            holder.checkBox.setBackgroundColor(0xffff0000);
            holder.enumSpinner.setBackgroundColor(0xffff0000);
            holder.seekBar.setBackgroundColor(0xA0ff0000);
        }

        // Cell lines show values from the extracted BatteryCell in all three fields instead of the
        // parameter's own edit text.
        if (isCellLine) {
            BatteryCell bCell = activity.extractBatteryCell(parameter, position);
            if ((bCell.temperature != 0) && parameter.isUpdated) {  // skip if the cell has not been updated yet
                holder.valueEdit.setText(bCell.temperature + " V");
                holder.chainEdit.setText(String.format("%d °C", Math.round(bCell.stateOfCharge)));
                // Adding 0.5 before the int cast rounds non-negative values half up, for example
                // 12.5 becomes 13 and 12.4 becomes 12.
                holder.chainEdit2.setText(String.format("%d mΩ", (int) (bCell.stateOfHealth + 0.5F)));
            } else {
                holder.valueEdit.setText("-");
                holder.chainEdit.setText("-");
                holder.chainEdit2.setText("-");
            }
        } else {
            // For plain rows, the chain fields are filled only when a chain exists; otherwise they
            // keep old text but are hidden further down.
            holder.valueEdit.setText(parameter.getEdit());
            if (parameter.chain != null) {
                holder.chainEdit.setText(parameter.chain.getEdit());
                if (parameter.chain.chain != null) {
                    holder.chainEdit2.setText(parameter.chain.chain.getEdit());
                }
            }
        }
        // Tags are refreshed on every bind so the shared listeners index the right parameter; for
        // read-only or dialog rows the valueEdit tag is later replaced by the Parameter itself.
        holder.valueEdit.setTag(position);
        holder.checkBox.setTag(position);
        holder.enumSpinner.setTag(position);
        holder.seekBar.setTag(position);

        String p_title = parameter.getTitle();
        if (isBatHeader) {
            // The header title gets a second and third line built from the battery-level cell
            // loaded for iBattery (0 or 1).
            BatteryCell iTotCell = activity.loadBatteryCell(iBattery);
            p_title += " sn: " + iTotCell.label + "\n sw: " + iTotCell.cycles + "\n" + iTotCell.serialNumber + " | " + iTotCell.partNumber + "   " + iTotCell.model + " | " + iTotCell.manufacturer;
        }
        // Hidden by default; only a cell title row whose cell has a nonzero temperature makes the
        // extremes table visible again.
        holder.extremTable.setVisibility(View.GONE);
        // For example, a cell line at position 12 gets the suffix " cell 12".
        if (isCellLine) p_title += " cell " + position;


        // At password level 3 or higher, plain and header rows also show the parameter id in
        // brackets under the title.
        if ((activity.getPasswordLevel() >= 3) && !isCellLine && !isCell) {
            holder.titleText.setText(p_title + "\n(" + parameter.id + ")");
        } else {
            if (isCell) {
                BatteryCell iCell = activity.getBatteryCell(position, iBattery);

                // A temperature of 0 is treated as no data: the title shows "-" and the table
                // stays hidden.
                if (iCell.temperature == 0) holder.titleText.setText("-");
                else {
                    holder.extremTable.setVisibility(View.VISIBLE);
                    holder.titleText.setText("sn: " + iCell.label + " sw: " + iCell.cycles + "\n" + iCell.temperature + " | " + iCell.voltage + "   " + Math.round(iCell.stateOfCharge) + " | " + Math.round(iCell.current) + " cycles: " + iCell.health);
                    holder.umaxTitle.setText("Umax");
                    // %1.3f formats to three decimals, so 3.4567 is shown as "3.457"; the Tmax and
                    // Tmin rows use %1.1f for one decimal.
                    holder.umaxValue.setText(String.format("%1.3f", iCell.minVoltage));
                    holder.umaxIndex.setText(String.format("%d", iCell.warnCount));
                    holder.umaxDate.setText(iCell.getLastSeenText());

                    holder.uminTitle.setText("Umin");
                    holder.uminValue.setText(String.format("%1.3f", iCell.capacity));
                    holder.uminIndex.setText(String.format("%d", iCell.errorCount));
                    holder.uminDate.setText(iCell.getFirstSeenText());

                    holder.tmaxTitle.setText("Tmax");
                    holder.tmaxValue.setText(String.format("%1.1f", iCell.internalResistance));
                    holder.tmaxIndex.setText(String.format("%d", iCell.balanceFlags));
                    holder.tmaxDate.setText(iCell.getDischargeTimeText());

                    holder.tminTitle.setText("Tmin");
                    holder.tminValue.setText(String.format("%1.1f", iCell.maxVoltage));
                    holder.tminIndex.setText(String.format("%d", iCell.statusFlags));
                    holder.tminDate.setText(iCell.getChargeTimeText());
                }
            } else {
                holder.titleText.setText(p_title);
            }
        }
        // Cell lines always show both extra fields as read-only; plain rows show one or two fields
        // according to how deep the chain goes.
        if (isCellLine) {
            holder.chainEdit.setVisibility(View.VISIBLE);
            holder.chainEdit.setFocusable(false);
            holder.chainEdit.setFocusableInTouchMode(false);
            holder.chainEdit2.setVisibility(View.VISIBLE);
            holder.chainEdit2.setFocusable(false);
            holder.chainEdit2.setFocusableInTouchMode(false);
        } else if (parameter.chain != null) {
            holder.chainEdit.setVisibility(View.VISIBLE);
            if (parameter.chain.chain != null) {
                holder.chainEdit2.setVisibility(View.VISIBLE);
            } else {
                holder.chainEdit2.setVisibility(View.GONE);
            }
        } else {
            holder.chainEdit.setVisibility(View.GONE);
            holder.chainEdit2.setVisibility(View.GONE);
        }
        // Type 8 rows are bold titles with every input hidden and unfocusable.
        if (parameter.type == 8) {
            holder.titleText.setTypeface(null, Typeface.BOLD);
            holder.valueEdit.setFocusable(false);
            holder.valueEdit.setFocusableInTouchMode(false);
            holder.enumSpinner.setFocusable(false);
            holder.enumSpinner.setFocusableInTouchMode(false);
            holder.valueEdit.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.enumSpinner.setVisibility(View.GONE);
            holder.seekBar.setVisibility(View.GONE);
        } else {
            // Every editor starts hidden, or stays visible only if it matches the type; the branch
            // below then shows the single one this parameter needs.
            holder.valueEdit.setVisibility(View.GONE);
            if (parameter.type != 10) holder.checkBox.setVisibility(View.GONE);
            if (parameter.type != 11) holder.enumSpinner.setVisibility(View.GONE);
            if (parameter.getFormat() != 1) holder.seekBar.setVisibility(View.GONE);
            // date/time parameters are edited through a dialog instead of the text field
            boolean isDateTime = parameter.hash_code == -781788851
                    || parameter.hash_code == -1235077624
                    || parameter.hash_code == -1208049143;
            // Editable text rows become focusable, and any click listener left by a recycled
            // dialog row is removed.
            if (!isDateTime && parameter.isWriteAllowed()) {
                holder.titleText.setTypeface(null, Typeface.NORMAL);
                holder.valueEdit.setFocusable(true);
                holder.valueEdit.setFocusableInTouchMode(true);
                holder.valueEdit.setClickable(true);
                holder.valueEdit.setOnClickListener(null);
            } else {
                // An italic title marks rows that cannot be typed into, either because writes are
                // not allowed or because a dialog handles the edit.
                holder.titleText.setTypeface(null, Typeface.ITALIC);
                holder.valueEdit.setFocusable(false);
                holder.valueEdit.setFocusableInTouchMode(false);
                holder.valueEdit.setClickable(false);
                // The Parameter is stored as the tag so the click listener below can find which
                // parameter was tapped.
                holder.valueEdit.setTag(parameter);
                if (parameter.isWriteAllowed()) {
                    holder.valueEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("Heiphoss", "holder.edit:onClick");
                            Parameter p = (Parameter) v.getTag();
                            if (p != null) {
                                Log.i("Heiphoss", "it is parameter: " + p.getTitle());
                                int hash_code = p.hash_code;
                                // The first code opens the dialog with a different second code,
                                // while the other two pass their own code twice; any other code
                                // does nothing.
                                if (hash_code == -781788851) {
                                    activity.showDateTimeDialog(hash_code, 235210164);
                                } else {
                                    if (hash_code == -1235077624) {
                                        activity.showDateTimeDialog(hash_code, hash_code);
                                    } else {
                                        if (hash_code == -1208049143) {
                                            activity.showDateTimeDialog(hash_code, hash_code);
                                        } else return;
                                    }
                                }
                            }
                        }
                    });
                }
            }
            final int type = parameter.type;
            if (type == 10) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Any nonzero value shows as checked; 0 shows as unchecked.
                if (parameter.getIntValue() == 0) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
            } else if (type == 11) {
                // A new spinner adapter is built on every bind from the parameter's short enum
                // names.
                ArrayAdapter aa = new ArrayAdapter(context, R.layout.simple_multiline_spinner_item, parameter.getEnumShort());
                aa.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                holder.enumSpinner.setAdapter(aa);
                int index = parameter.getEnumShortIndex(parameter.getIntValue());
                // If the current value has no position in the short list, the spinner is hidden
                // and the full enum name, if the value indexes enumNames, is shown read-only in
                // the text field.
                if (index < 0 || aa.getCount() <= index) {
                    holder.enumSpinner.setVisibility(View.GONE);
                    if (parameter.getIntValue() >= 0 && parameter.getIntValue() < parameter.enumNames.size()) {

                        String etxt = parameter.enumNames.get(parameter.getIntValue());
                        if (etxt != null) {
                            holder.valueEdit.setVisibility(View.VISIBLE);
                            holder.valueEdit.setFocusable(false);
                            holder.valueEdit.setFocusableInTouchMode(false);
                            holder.valueEdit.setText(etxt);
                        }
                    }
                } else {
                    holder.enumSpinner.setVisibility(View.VISIBLE);
                    // Setting the selection can fire onItemSelected, which returns early because
                    // the mapped value equals the current one.
                    holder.enumSpinner.setSelection(index);
                }
            } else if (parameter.getFormat() == 1) {
                // The bar's range is 0 to getMax and it starts at the current integer value.
                holder.seekBar.setMax(parameter.getMax());
                holder.seekBar.setProgress(parameter.getIntValue());
                holder.seekBar.setVisibility(View.VISIBLE);
            } else {
                int hash_code = parameter.hash_code;
                // Type 9 is free text, and the one listed hash code is masked as a password; every
                // other remaining type gets a signed decimal number keyboard.
                if (parameter.type == 9) {
                    if (hash_code == 348186151) {
                        holder.valueEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        holder.valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                } else {
                    holder.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_FLAG_SIGNED |
                            InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                holder.valueEdit.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public void notifyDataSetChanged() {
        // Refreshes are dropped while the activity reports an edit in progress or the delayer
        // still has time left, so rows are not rebound under the user's input.
        if (!activity.getIsInEdit() && activity.delayer.getRemainingDelay() <= 0) {
            super.notifyDataSetChanged();
        }
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // A checkbox without a position tag cannot be mapped to a parameter and is ignored.
        if (compoundButton.getTag() == null) {
            return;
        }
        int intValue = (Integer) compoundButton.getTag();
        if (parameters[intValue].type != 10) {
            return;
        }
        // The checked state maps to 1 or 0; if that already equals the stored value, as after
        // programmatic setChecked while binding, nothing is queued.
        if ((z ? 1 : 0) == parameters[intValue].getIntValue()) {
            return;
        }
        if (parameters[intValue].isWriteAllowed()) {
            parameters[intValue].setValue(z ? 1 : 0);
            parameters[intValue].modified = true;
            parameters[intValue].isUserChanged = true;
            activity.addParameterToRequestQueue(parameters[intValue]);
            notifyDataSetChanged();
        }
    }

    // Apply the edited text to the parameter and queue it for sending
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        Log.i("Heiphoss", "onEditorAction actionId " + i + " KeyEvent " + keyEvent + " v.tag " + textView.getTag());
        // 6 is EditorInfo.IME_ACTION_DONE and 0 is IME_NULL, which hardware Enter keys send; other
        // actions fall through to default handling.
        if ((6 != i) && (i != 0)) {
            return false;
        }
        int intValue = (Integer) textView.getTag();
        if (!parameters[intValue].isWriteAllowed()) {
            return false;
        }
        EditTextBackEvent myVal = (EditTextBackEvent) textView;
        String charSequence = myVal.getText().toString();
        // "-" is the placeholder shown for cells without data, so it is consumed without touching
        // the parameter.
        if (charSequence.equals("-")) {
            return true;
        }
        // Only text that differs from the current edit string is written and queued; in every
        // accepted case the keyboard is hidden and the in-edit flag cleared.
        if (!parameters[intValue].getEdit().equals(charSequence)) {
            parameters[intValue].setValue(charSequence);
            parameters[intValue].modified = true;
            parameters[intValue].isUserChanged = true;
            activity.addParameterToRequestQueue(parameters[intValue]);
            textView.setBackgroundColor(0xffff0000);
            notifyDataSetChanged();
        }
        ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(myVal.getWindowToken(), 0);
        activity.setIsInEdit(false);
        return true;
    }

    /**
     * Focus gain with the input method active on this view marks the activity as editing; losing
     * focus does not clear it, since that is left to onEditorAction.
     */
    public void onFocusChange(View view, boolean z) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        EditTextBackEvent ev_txt = (EditTextBackEvent) view;
        if (z && imm.isActive(view)) this.activity.setIsInEdit(true);
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // The spinner's tag is the row position, and getEnumIndex converts the spinner position
        // into the parameter's enum value.
        int intValue = (Integer) adapterView.getTag();
        if (parameters[intValue].type != 11) {
            return;
        }
        int enumIndex = parameters[intValue].getEnumIndex(i);
        if (enumIndex == parameters[intValue].getIntValue()) {
            return;
        }
        // A parameter still waiting for a refresh is only logged, and a selection within 1000 ms
        // of the activity's last root change is ignored; only otherwise is a write considered.
        if (parameters[intValue].needsRefresh) {
            Log.i("Heiphoss", "onItemSelected ENUM_T pos = " + enumIndex);
            Log.i("Heiphoss", "ENUM " + parameters[intValue].getTitle() + " get changed but still not accepted");
        } else if ((System.currentTimeMillis() - this.activity.last_root_change_time) < 1000) {
        } else {
            if (parameters[intValue].isWriteAllowed()) {
                // This one hash code is handed to apply_com_service with the chosen value instead
                // of being set and queued here.
                if (parameters[intValue].hash_code == -1882678512) {
                    this.activity.apply_com_service(parameters[intValue], enumIndex);
                } else {
                    parameters[intValue].setValue(enumIndex);
                    parameters[intValue].modified = true;
                    parameters[intValue].isUserChanged = true;
                    activity.addParameterToRequestQueue(parameters[intValue]);
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Caches the widgets of one inflated row; it is stored as the row view's tag so recycled views
     * skip findViewById.
     */
    public static class ViewHolder {
        public EditTextBackEvent valueEdit;
        public EditText chainEdit;
        public EditText chainEdit2;
        public TextView titleText;
        public CheckBox checkBox;
        public Spinner enumSpinner;
        public SeekBar seekBar;
        public TableLayout extremTable;
        public TextView umaxTitle;
        public TextView umaxValue;
        public TextView umaxIndex;
        public TextView umaxDate;
        public TextView uminTitle;
        public TextView uminValue;
        public TextView uminIndex;
        public TextView uminDate;
        public TextView tmaxTitle;
        public TextView tmaxValue;
        public TextView tmaxIndex;
        public TextView tmaxDate;
        public TextView tminTitle;
        public TextView tminValue;
        public TextView tminIndex;
        public TextView tminDate;
    }
}

/*
 * Builds one of four screens for MainActivity according to sectionNumber: a live home view with a
 * device list, a history page that flips between an errors log and a feed-in log, a browsable
 * parameter tree with firmware-update and schedule pages, and a network scan list. The host
 * activity owns the data, such as parameters, client, request queue and lists. The fragment
 * inflates layouts, attaches adapters and listeners, and then receives push calls such as
 * setParameter, notifyDataSetChanged, addLog and setUpdateProgress, most of which post their view
 * work onto the fragment's Handler. Button clicks are routed by each view's Integer tag to the
 * OnCustomButtonListener that the host must implement.
 */
package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;

import org.syvolia.heiphossil.schedule.ScheduleAdapter;

/**
 * Lint's ValidFragment check is silenced because of the constructor that takes sectionNumber.
 * newInstance also writes the section into the arguments bundle, so a fragment rebuilt through the
 * no-argument constructor can read it back in onCreateView.
 */
@SuppressLint("ValidFragment")
public class PlaceholderFragment extends Fragment implements View.OnClickListener, ListView.OnItemClickListener,
        OnNewIpAddListener{
    /**
     * Section indices handed to newInstance and switched on in onCreateView, setParameter and
     * onCreateOptionsMenu. invalidate compares FRAGMENT_ONLINE with the view pager's current item,
     * so these values also act as page positions, and FRAGMENT_COUNT is one past the last.
     */
    public static final int FRAGMENT_ONLINE = 0;
    public static final int FRAGMENT_HISTORY = 1;
    public static final int FRAGMENT_PARAMS = 2;
    public static final int FRAGMENT_SCAN = 3;
    public static final int FRAGMENT_COUNT = 4;

    public static final int PARAMETER_MPP_SETTINGS = 0;
    public static final int PARAMETER_DC_LEVELS = 1;
    public static final int PARAMETER_SWITCH_ON_SETTINGS = 2;
    public static final int PARAMETER_EXTRAS = 3;

    /**
     * Positions in textViews for the params section. addLog writes position 0 and
     * setUpdateProgress writes positions 1 and 2, matching the order in which onCreateView appends
     * the views; setText takes any of these as its index.
     */
    public static final int UPDATE_TEXT_LOG = 0;
    public static final int UPDATE_TEXT_UPD_BYTES = 1;
    public static final int UPDATE_TEXT_IN_STREAM_SPEED = 2;
    public static final int UPDATE_TEXT_UPD_FILE_PATH = 3;
    public static final int UPDATE_TEXT_ACTUAL_VERSION = 4;
    public static final int UPDATE_TEXT_PARAMETER_FILE = 5;

    /**
     * Taken from the container in onCreateView, so it stays null until a view has been created;
     * addNewIp and showParametersList depend on it.
     */
    public Context context;
    public int sectionNumber;
    /**
     * Views are appended only in the params section, and the list is cleared whenever the online
     * or params view is created. setText, addLog and setUpdateProgress index into it and do
     * nothing when the index is missing.
     */
    public ArrayList<TextView> textViews = new ArrayList<TextView>();
    /**
     * Created with the looper of the thread that constructs the fragment, so every runnable posted
     * to it, and the view changes inside those runnables, run on that thread; postDelayed on it
     * also ends the swipe-refresh animation.
     */
    public Handler handler = new Handler();
    /**
     * Row holding the refresh and flash buttons. It starts hidden, and showParametersList shows it
     * when a list contains a readable leaf parameter or when the schedule page opens.
     */
    public LinearLayout buttonLayout;
    // fault
    public HistorySelector historySelector;
    // fault
    public ErrorsLogExpandableListAdapter errorsLogAdapter = null;
    // feed-in log view
    public FeedInView feedInView = null;
    // params
    public TextView titleText;
    /**
     * Page flipper of the params screen; showParametersList appends one page per opened category
     * and displays the newest.
     */
    public ViewFlipper vf = null;
    /**
     * Adapter of the top-level parameter list; it is also the route to the activity's delayer in
     * the sub-list scroll hook, which checks it for null first.
     */
    public ParametersAdapter paramsAdapter = null;
    /**
     * Refers only to the swipe layout of the most recently opened parameter page.
     */
    public SwipeRefreshLayout swipeRefresh;
    /**
     * The host activity, cast in onAttach; attaching to an activity that does not implement
     * OnCustomButtonListener throws ClassCastException there.
     */
    public OnCustomButtonListener customButtonListener;
    /**
     * Adapter of the most recently opened sub-list. notifyDataSetChanged and updateVersionViews
     * refresh it, and it stays null until a category is opened.
     */
    public ParametersAdapter paramListAdapter;
    public Button updateBmsButton;
    public Button updateFromFileButton;
    public ProgressBar updateProgressBar;
    public TextView updateFilePathText;
    public TextView versionText;
    public TextView bmsVersionText;
    /**
     * Shown as the latest firmware. It starts out holding both versions and is narrowed in
     * setParameter to the "2." or "1." string, according to the version the device reports.
     */
    public String actualVersion = "1.3.5658 / 2.3.5658";
    public String actualBmsVersion = "5597";
    /**
     * Device-reported firmware and BMS versions; both read "?" until setParameter receives them.
     */
    public String yourVersion = "?";
    public String yourBmsVersion = "?";
    /**
     * Built in the online section over the activity's dev_list; setParameter refreshes it while
     * home_switcher shows child 2.
     */
    public DeviceAdapter deviceAdapter;
    public CheckBox updateSlavesCheckBox;
    public CheckBox updateMasterCheckBox;
    public CheckBox updateBmsCheckBox;
    public LinearLayout updateMasterLayout;
    public LinearLayout autoUpdateBmsLayout;
    /**
     * autoUpdate mirrors the boolean of parameter 1582567346. bmsAutoUpdate becomes true when the
     * number after the first dot of parameter -904534144 exceeds 59, and it decides whether the
     * slave auto-update box is shown.
     */
    public boolean autoUpdate = false;
    public boolean bmsAutoUpdate = false;
    public TextView autoUpdVersionText;
    public TextView autoUpdBmsText;

    /**
     * Stores the section both in the field, through the constructor, and in the arguments bundle
     * under "section_number", which onCreateView reads after a re-creation.
     */
    public static PlaceholderFragment newInstance(int sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment(sectionNumber);
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used when the framework re-creates the fragment. sectionNumber stays 0 until onCreateView
     * reads the arguments, and the options menu is enabled later by onResume.
     */
    public PlaceholderFragment()
    {
    }

    /**
     * Enables the options menu, so onCreateOptionsMenu is called and can add the history and scan
     * menus.
     */
    public PlaceholderFragment(int sectionNumber)
    {
        setHasOptionsMenu(true);
        this.sectionNumber = sectionNumber;
    }

    /**
     * Appends text to the log view at textViews position 0, and only in the params section. A null
     * text clears the view. Text starting with a carriage return replaces the current last line:
     * all carriage returns are dropped and the view is cut after its last newline, so "a\nb 10%"
     * plus "\rb 20%" gives "a\nb 20%". Text starting with a tab first drops the view's last
     * character, so "ab." plus "\tc" gives "abc". Any other text is appended unchanged.
     */
    public void addLog(final String text)
    {
        if (sectionNumber != FRAGMENT_PARAMS) {
            return;
        }
        try {
            // An empty list throws here, before anything is posted, and the catch below drops the
            // call.
            final TextView target = textViews.get(0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (text == null) {
                        target.setText("");
                    } else {
                        String logText = "";
                        // The current text is read inside the runnable rather than at call time,
                        // so several queued calls build on one another in the order they were
                        // posted.
                        String start = target.getText().toString();
                        if (text.startsWith("\r")) {
                            logText = text.replace("\r", "");
                            // When the view holds no newline, the whole text is kept, so a
                            // carriage-return line is appended instead of replacing anything.
                            int pos = start.lastIndexOf("\n");
                            if (pos >= 0) {
                                start = start.substring(0, pos + 1);
                            }
                        } else if(text.startsWith("\t")) {
                            logText = text.replace("\t", "");
                            // Guards an empty view, where substring would throw.
                            if (start.length() > 0) {
                                start = start.substring(0, start.length() - 1);
                            }
                        } else {
                            logText = text;
                        }
                        target.setText(start + logText);
                    }
                }
            });

        } catch (Exception exception){}
    }

    /**
     * Posts a text change to the view at index in textViews. An index past the end is ignored, and
     * a negative one throws inside the try and is swallowed.
     */
    public void setText(final String text, final int index)
    {
        if (index >= textViews.size()) {
            return;
        }
        try {
            final TextView target = textViews.get(index);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.setText(text);
                }
            });
        } catch (Exception exception){}
    }

    // scanning
    public ScanAdapter scanAdapter;
    /**
     * Set only in the scan section; notifyDataSetChanged refreshes the adapter and drives the bar
     * when the adapter exists.
     */
    public ProgressBar scanProgressBar;
    public EditText manualIpEdit;

    @Override
    public void addNewIp(EditText editText)
    {
        // Only non-blank input, after trimming, becomes a scan item; the keyboard is hidden in
        // every case, including empty input.
        String ip = editText.getText().toString().trim();
        if (!ip.equals("")) {
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.client.addScanItem(ip, "", 0, false);
            // The adapter is refreshed right away; it was built over the client's scanItems list
            // in onCreateView.
            scanAdapter.notifyDataSetChanged();
        }
        InputMethodManager imm = (InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Returns null while the fragment is not attached; a host of any other type throws
     * ClassCastException.
     */
    public MainActivity getMainActivity()
    {
        MainActivity ma = (MainActivity)getActivity();
        return ma;
    }

    /**
     * Returns null when the fragment is detached or when the activity returns no parameter for
     * that id.
     */
    public Parameter getParameterById(int id)
    {
        MainActivity ma = getMainActivity();
        if (ma == null) {
            return null;
        }
        return ma.getParameterById(id);
    }

    /**
     * Returns the children of parameter id as a new array. It returns null when the fragment is
     * detached, the id is unknown or the parameter has no child list, and an empty child list
     * yields an empty array. onCreateView seeds the top-level list from it.
     */
    public Parameter[] getParametersListById(int id)
    {
        MainActivity ma = getMainActivity();
        if (ma == null)
            return null;
        Parameter parameter = ma.getParameterById(id);
        if (parameter != null) {
            ArrayList<Parameter> children = parameter.children_array;
            if (children != null) {
                Parameter[] parameterList = new Parameter[children.size()];
                parameterList = children.toArray(parameterList);
                return parameterList;
            }
        }
        return null;
    }

    /**
     * Redraws the home view only when the pager shows the online page and home_switcher shows its
     * first child. The latest connection description and IP are pushed to the view, and the view
     * itself, a Runnable, is posted to the handler. homeView exists only in the online section, so
     * other sections return at once.
     */
    public void invalidate()
    {
        if (homeView == null) {
            return;
        }
        MainActivity mainActivity = homeView.ma;
        if (mainActivity == null) {
            return;
        }
        if (homeView != null) {
            if (MainActivity.mViewPager.getCurrentItem() == FRAGMENT_ONLINE &&
                    mainActivity.home_switcher != null && mainActivity.home_switcher.getDisplayedChild() == 0) {
                homeView.setConnectionDescription(mainActivity.getLastKnownDescription(), mainActivity.getLastKnownIp());
                handler.post(homeView);
            }
        }
    }

    /**
     * Refreshes the views this section owns after new data arrives. progress drives the scan bar:
     * above 0 shows it as indeterminate, below 0 hides it, and 0 leaves it as it is. spinnerStep
     * runs a three-step sequence for spinner4 on home_switcher. Step 0 hides the spinner and
     * queues parameter 1757152077 with isUpdated cleared. Step 1 re-queues on each call until
     * setParameter marks it updated, then shows and syncs the spinner. Step 2 idles until the
     * switcher leaves that child, which resets the sequence to 0.
     */
    public void notifyDataSetChanged(final int progress)
    {
        if (paramListAdapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    paramListAdapter.notifyDataSetChanged();
                }
            });
        }
        final MainActivity mainActivity = ((MainActivity) this.getActivity());
        // The displayed child index is compared with FRAGMENT_HISTORY, that is child 1 of
        // home_switcher.
        if (mainActivity.home_switcher.getDisplayedChild() == PlaceholderFragment.FRAGMENT_HISTORY) {
            if (spinnerStep == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Spinner spinnerView = (Spinner) mainActivity.home_switcher.findViewById(R.id.spinner4);
                        spinnerView.setVisibility(View.GONE);
                    }
                });

                // addParameterToRequestQueue returns the queued parameter, so clearing isUpdated
                // here lets step 1 tell a fresh reply from an old value.
                mainActivity.addParameterToRequestQueue(1757152077).isUpdated = false;
                ++spinnerStep;
            } else if (spinnerStep == 1) {
                final Parameter parameter = mainActivity.getParameterById(1757152077);
                if (parameter.isUpdated) {
                    final Spinner spinnerView = (Spinner) mainActivity.home_switcher.findViewById(R.id.spinner4);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spinnerView.setVisibility(View.VISIBLE);
                            // The value is read again inside the runnable, so the newest edit text
                            // is matched.
                            String displayedValue = mainActivity.getParameterById(1757152077).getEdit();
                            int count = spinnerView.getAdapter().getCount();
                            for (int i = 0; i < count; ++i) {
                                String item = (String) spinnerView.getItemAtPosition(i);
                                // Selects the first entry whose text equals the parameter's edit
                                // value, and only when that entry is not already selected; with no
                                // match the selection is left alone.
                                if (item.equals(displayedValue) && i != spinnerView.getSelectedItemPosition()) {
                                    spinnerView.setSelection(i);
                                    break;
                                }
                            }
                        }
                    });
                    ++spinnerStep;
                } else {
                    mainActivity.addParameterToRequestQueue(1757152077);
                }
            }
        } else {
            spinnerStep = 0;
        }
        // While disconnected, both history progress bars are hidden, whichever of them was
        // running.
        if (historySelector != null && !mainActivity.isConnected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (historySelector.pb_fault != null) {
                        historySelector.pb_fault.setVisibility(View.GONE);
                    }
                    if (historySelector.pb_feed_in != null) {
                        historySelector.pb_feed_in.setVisibility(View.GONE);
                    }
                }
            });
        }
        if (scanAdapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanAdapter.notifyDataSetChanged();
                    if (progress > 0) {
                        scanProgressBar.setMax(100);
                        scanProgressBar.setVisibility(View.VISIBLE);
                        scanProgressBar.setIndeterminate(true);
                        scanProgressBar.setProgress(progress);
                    } else if (progress < 0) {
                        scanProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        if (updateMasterLayout != null && autoUpdateBmsLayout != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Visibility follows the password level. At 3 or more, both auto-update rows
                    // show, and above 1 the BMS and from-file buttons show. At level 2, for
                    // example, the buttons appear but the two rows stay hidden.
                    if (mainActivity.getPasswordLevel() >= 3) {
                        updateMasterLayout.setVisibility(View.VISIBLE);
                        autoUpdateBmsLayout.setVisibility(View.VISIBLE);
                    } else {
                        updateMasterLayout.setVisibility(View.GONE);
                        autoUpdateBmsLayout.setVisibility(View.GONE);
                    }
                    if (updateBmsButton != null) {
                        if (mainActivity.getPasswordLevel() > 1) {
                            updateBmsButton.setVisibility(View.VISIBLE);
                        } else {
                            updateBmsButton.setVisibility(View.GONE);
                        }
                    }
                    if (updateFromFileButton != null) {
                        if (mainActivity.getPasswordLevel() > 1) {
                            updateFromFileButton.setVisibility(View.VISIBLE);
                        } else {
                            updateFromFileButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reacts to one parameter update identified by hashCode, and does nothing while pager page 0
     * shows home_switcher child 1. The online section refreshes the device list when the switcher
     * shows child 2. The history section handles only hash 1865971388: it refreshes the errors log
     * and shows the fault bar while that parameter needs a refresh, is user-changed or is pending.
     * The params section marks the parameter updated and, for four hashes, updates the version and
     * auto-update fields before redrawing the version views.
     */
    public void setParameter(int hashCode)
    {
        final MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity == null) {
            return;
        }
        // mViewPager is static on MainActivity, so this check is the same whichever fragment
        // instance receives the call.
        if (MainActivity.mViewPager != null && mainActivity.home_switcher != null &&
                MainActivity.mViewPager.getCurrentItem() == 0 && mainActivity.home_switcher.getDisplayedChild() == 1) {
            return;
        }
        boolean refreshVersionViews = false;
        switch (sectionNumber) {
            case FRAGMENT_ONLINE:
                if (mainActivity.home_switcher.getDisplayedChild() == 2) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case FRAGMENT_HISTORY:
                if (hashCode == 1865971388) {
                    // The parameter is looked up through the client; an unknown hash skips the
                    // refresh.
                    final Parameter param = mainActivity.client.getParameter(hashCode);
                    if (param != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (errorsLogAdapter != null) {
                                    errorsLogAdapter.notifyDataSetChanged();
                                }
                                if (historySelector != null && historySelector.pb_fault != null) {
                                    if (param.needsRefresh || param.isUserChanged || param.isPending) {
                                        historySelector.pb_fault.setVisibility(ProgressBar.VISIBLE);
                                    } else {
                                        historySelector.pb_fault.setVisibility(ProgressBar.GONE);
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            case FRAGMENT_PARAMS:
                Parameter parameter = mainActivity.client.getParameter(hashCode);
                if (parameter == null) {
                    // Unknown hashes are only logged; nothing else changes.
                    Log.i("Heiphoss", "Unknown parameter with hash code " + hashCode);
                } else {
                    // This flag is what step 1 of notifyDataSetChanged waits for.
                    parameter.isUpdated = true;
                    switch (parameter.hash_code) {
                        case -573455664:
                            yourVersion = parameter.getEdit();
                            mainActivity.client.onFirmwareVersion(yourVersion);
                            // A reported version such as "2.1.0" picks "2.3.5658" as the latest;
                            // anything else, for example "1.2.9", picks "1.3.5658".
                            if (yourVersion.startsWith("2.")) {
                                actualVersion = "2.3.5658";
                            } else {
                                actualVersion = "1.3.5658";
                            }
                            refreshVersionViews = true;
                            break;
                        case -1653055860:
                            yourBmsVersion = parameter.getEdit();
                            // A value the user has edited is not forwarded to the client as the
                            // device's BMS version.
                            if (!parameter.isUserChanged) {
                                mainActivity.client.onBmsVersion(yourBmsVersion);
                            }
                            refreshVersionViews = true;
                            break;
                        case 1582567346:
                            autoUpdate = parameter.getBoolean();
                            refreshVersionViews = true;
                            break;
                        case -904534144:
                            String version = parameter.getEdit();
                            try {
                                // Parses what follows the first dot: "x.61" gives 61 and enables
                                // BMS auto-update, while "x.59" gives 59 and disables it. With no
                                // dot, indexOf returns -1 and the whole string is parsed. A tail
                                // that is not an integer, such as "2.3" from "1.2.3", throws and
                                // leaves bmsAutoUpdate and the refresh flag untouched.
                                int index = version.indexOf('.');
                                version = version.substring(index + 1);
                                int value = Integer.parseInt(version);
                                bmsAutoUpdate = value > 59;
                                refreshVersionViews = true;

                            } catch (Exception exception){}
                            break;
                    }
                }
        }
        if (refreshVersionViews) {
            updateVersionViews();
        }
    }

    /**
     * Posts a refresh of the params version area. Each version text becomes two lines, "<actual
     * label> <actual>" and "<your label> <your>". The slave auto-update box is checked from
     * autoUpdate and shown only when bmsAutoUpdate is set and the password level is above 2. The
     * client's firmware and BMS versions are shown with their counts as "v.<version> # <count>".
     * Outside the params section the views are null, so the exception is swallowed after the list
     * adapter refresh.
     */
    public final void updateVersionViews()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (paramListAdapter != null) {
                        paramListAdapter.notifyDataSetChanged();
                    }
                    versionText.setText(String.format("%s %s\n%s %s", getString(R.string.actual_version),
                            actualVersion, getString(R.string.your_version), yourVersion));
                    bmsVersionText.setText(String.format("%s %s\n%s %s", getString(R.string.actual_version),
                            actualBmsVersion, getString(R.string.your_version), yourBmsVersion));
                    updateSlavesCheckBox.setChecked(autoUpdate);
                    if (bmsAutoUpdate && getMainActivity().getPasswordLevel() > 2) {
                        updateSlavesCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        updateSlavesCheckBox.setVisibility(View.GONE);
                    }
                    // Each auto-update label is left unchanged while the client has not yet
                    // recorded its version.
                    if (getMainActivity().client.firmwareVersion != null) {
                        autoUpdVersionText.setText("v." + getMainActivity().client.firmwareVersion +
                                " # " + getMainActivity().client.updateCount);
                    }
                    if (getMainActivity().client.bmsVersion != null) {
                        autoUpdBmsText.setText("v." + getMainActivity().client.bmsVersion +
                                " # " + getMainActivity().client.bmsDetectCount);
                    }

                } catch (Exception exception){}
            }
        });
    }

    public HomeView homeView;
    /**
     * State of the spinner4 sequence in notifyDataSetChanged: 0 means hide and request, 1 means
     * waiting for the reply, and 2 means done.
     */
    public int spinnerStep = 0;

    /**
     * Inflates and wires the layout for sectionNumber and returns it; an unknown section returns
     * null. container must not be null, because context is taken from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get context
        context = container.getContext();

        // get section number
        if (savedInstanceState != null) {
            // The arguments are read only when savedInstanceState is present; otherwise the value
            // set by the constructor stands.
            sectionNumber = this.getArguments()
                    .getInt("section_number");
        }

        View rootView = null;
        // create and set main view
        final MainActivity mainActivity = (MainActivity)getActivity();
        switch (sectionNumber) {
            case FRAGMENT_ONLINE:
                // The device list lives in home_switcher rather than in this layout, and a missing
                // list view is skipped instead of getting the adapter.
                rootView = inflater.inflate(R.layout.fragment_main, container, false);
                textViews.clear();

                homeView = (HomeView)rootView.findViewById(R.id.homeView);
                homeView.setMainActivity(mainActivity);

                mainActivity.ssm.bindListeners();

                ListView listView = (ListView)mainActivity.home_switcher.findViewById(R.id.devicesListView);
                deviceAdapter = new DeviceAdapter(context, R.layout.network_item, mainActivity.dev_list);
                if (listView != null) {
                    listView.setAdapter(deviceAdapter);
                }

                break;
            case FRAGMENT_HISTORY:
                // Two pages are added to the flipper shared with historySelector: the errors log
                // first and the feed-in log second. Each is inflated without a parent, and both
                // are wired to the same activity-wide Calendar, errors_log_date.
                rootView = inflater.inflate(R.layout.fragment_history_selector, container, false);
                historySelector = (HistorySelector)rootView.findViewById(R.id.historySelector);
                historySelector.setMainActivity(mainActivity);
                final ViewFlipper historyFlipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipper);
                historySelector.vf = historyFlipper;

                // create errors log sub-fragment
                LayoutInflater extraInflater = LayoutInflater.from(context);
                mainActivity.hs = historySelector;
                View errorsView = extraInflater.inflate(R.layout.errors_log, null);
                final TextView errorsDateText = (TextView)errorsView.findViewById(R.id.textView6);
                String dateString = DateFormat.getDateFormat(context).format(mainActivity.errors_log_date.getTime());
                errorsDateText.setText(dateString);
                errorsDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show a date picker
                        mainActivity.showDatePickerDialog(view);
                    }
                });
                // The fault progress bar is handed to historySelector, where setParameter and
                // notifyDataSetChanged toggle it.
                historySelector.pb_fault = (ProgressBar)errorsView.findViewById(R.id.progressBar);
                Button button4 = (Button)errorsView.findViewById(R.id.button4);
                // Resets the date to today while keeping the Calendar's time-of-day fields,
                // redisplays it and asks for the faults of that day.
                button4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar today = Calendar.getInstance();
                        mainActivity.errors_log_date.set(Calendar.YEAR, today.get(Calendar.YEAR));
                        mainActivity.errors_log_date.set(Calendar.MONTH, today.get(Calendar.MONTH));
                        mainActivity.errors_log_date.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
                        String dateString = DateFormat.getDateFormat(context).format(mainActivity.errors_log_date.getTime());
                        errorsDateText.setText(dateString);
                        historySelector.requestFaults();
                    }
                });
                historySelector.showPrmSwitch = (Switch)errorsView.findViewById(R.id.showPrmSwitch);
                // Flipping the switch empties the shared errors list before a new fault request is
                // made.
                historySelector.showPrmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        mainActivity.errorsList.clear();
                        historySelector.requestFaults();
                    }
                });

                ExpandableListView expandableListView =
                        (ExpandableListView)errorsView.findViewById(R.id.expandableListView);
                // The adapter is built over the activity's errorsList, the same list the switch
                // above clears.
                errorsLogAdapter = new ErrorsLogExpandableListAdapter(context, mainActivity.errorsList);
                errorsLogAdapter.setMainActivity(mainActivity);
                expandableListView.setAdapter(errorsLogAdapter);

                historyFlipper.addView(errorsView);
                // errors log sub-fragment finished

                // create feed-in log sub-fragment
                View feed_in_view = extraInflater.inflate(R.layout.feed_in_log, null);
                feedInView = (FeedInView)feed_in_view.findViewById(R.id.feed_in_view);
                feedInView.setMainActivity(mainActivity);
                historySelector.fiv = feedInView;

                // FeedInView is a Runnable; a new thread running it is started each time this view
                // is created.
                Thread feedInViewThread = new Thread(feedInView);
                feedInViewThread.start();

                // add a spinner
                Spinner spinner = (Spinner)feed_in_view.findViewById(R.id.spinner2);

                // Create an ArrayAdapter using the string array and a default spinner layout
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                        R.array.feed_in_log_modes, android.R.layout.simple_spinner_item);
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Apply the adapter to the spinner
                spinner.setAdapter(adapter);
                // The feed-in view itself receives the spinner's selection callbacks for the log
                // modes.
                spinner.setOnItemSelectedListener(feedInView);

                historySelector.spinner = spinner;

                final TextView feedDateText = (TextView)feed_in_view.findViewById(R.id.textView7);
                historySelector.dateLabel = feedDateText;
                // The feed-in page formats the same errors_log_date as the errors page, so both
                // requests share one date.
                dateString = DateFormat.getDateFormat(context).format(mainActivity.errors_log_date.getTime());
                feedDateText.setText(dateString);
                feedDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show a date picker
                        mainActivity.showDatePickerDialog(view);
                    }
                });

                Button button5 = (Button)feed_in_view.findViewById(R.id.button);
                // Does the same reset to today as on the errors page, but invalidates the feed
                // view before the new feed-in request.
                button5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar today = Calendar.getInstance();
                        mainActivity.errors_log_date.set(Calendar.YEAR, today.get(Calendar.YEAR));
                        mainActivity.errors_log_date.set(Calendar.MONTH, today.get(Calendar.MONTH));
                        mainActivity.errors_log_date.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
                        String dateString = DateFormat.getDateFormat(context).format(mainActivity.errors_log_date.getTime());
                        feedDateText.setText(dateString);
                        historySelector.fiv.invalidate();
                        historySelector.requestFeedInLog();
                    }
                });
                // screen orientation
                Configuration configuration = mainActivity.getResources().getConfiguration();
                // The selection button shows only in landscape and is hidden in portrait, though
                // its listener is set in both cases.
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    feed_in_view.findViewById(R.id.button_select).setVisibility(View.GONE);
                } else {
                    feed_in_view.findViewById(R.id.button_select).setVisibility(View.VISIBLE);
                }
                feed_in_view.findViewById(R.id.button_select).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.show_finger = false;
                        mainActivity.showFeedIn5MinutesOptionsDialog(historySelector.fiv.feed_view);
                    }
                });

                historySelector.pb_feed_in = (ProgressBar)feed_in_view.findViewById(R.id.progressBar2);
                historyFlipper.addView(feed_in_view);
                // feed-in finished

                break;
            // update_flipper holds the parameter pages at child 0, the update page at 1 and the
            // schedule page at 2, as showParametersList selects them. Each button carries an
            // Integer tag that onClick forwards to the host: 1 on prm_refresh_btn and 3 on
            // prm_flash_btn.
            case FRAGMENT_PARAMS:
                rootView = inflater.inflate(R.layout.fragment_params, container, false);
                mainActivity.update_flipper = (ViewFlipper)rootView.findViewById(R.id.viewFlipperParams);
                buttonLayout = (LinearLayout)rootView.findViewById(R.id.buttonLayout);
                buttonLayout.setVisibility(View.GONE);

                Button button1 = (Button)rootView.findViewById(R.id.prm_refresh_btn);
                button1.setOnClickListener(this);
                button1.setTag(new Integer(1));

                Button button2 = (Button)rootView.findViewById(R.id.prm_flash_btn);
                button2.setOnClickListener(this);
                button2.setTag(new Integer(3));

                ListView listView2 = (ListView)rootView.findViewById(R.id.listView2);
                // The top-level list is built from the children of parameter -771286644. That
                // parameter is also made the actual root, so onItemClick resolves row positions
                // against it.
                paramsAdapter = new ParametersAdapter(container.getContext(),
                        R.layout.listview_param_item, getParametersListById(-771286644), mainActivity);
                listView2.setAdapter(paramsAdapter);
                mainActivity.setActualParameterRoot(getParameterById(-771286644));
                listView2.setOnItemClickListener(this);

                // flipper
                vf = (ViewFlipper)rootView.findViewById(R.id.viewFlipper1);
                titleText = (TextView)rootView.findViewById(R.id.textViewParamTitle);

                // The update buttons are tagged 7, 13, 17, 19 and 10; the host decides what each
                // tag does.
                Button updateFromAppButton = (Button)rootView.findViewById(R.id.upd_from_app_btn);
                updateFromAppButton.setOnClickListener(this);
                updateFromAppButton.setTag(new Integer(7));

                Button selectUpdFileButton = (Button)rootView.findViewById(R.id.select_upd_file_btn);
                selectUpdFileButton.setOnClickListener(this);
                selectUpdFileButton.setTag(new Integer(13));

                updateBmsButton = (Button)rootView.findViewById(R.id.upd_bms_btn);
                updateBmsButton.setOnClickListener(this);
                updateBmsButton.setTag(new Integer(17));

                Button updateBmsFromAppButton = (Button)rootView.findViewById(R.id.upd_bms_from_app_btn);
                updateBmsFromAppButton.setOnClickListener(this);
                updateBmsFromAppButton.setTag(new Integer(19));

                updateFromFileButton = (Button)rootView.findViewById(R.id.upd_from_file_btn);
                updateFromFileButton.setOnClickListener(this);
                updateFromFileButton.setTag(new Integer(10));

                // Order matters: textView3 becomes position 0 for addLog, and textView4 and
                // textView5 become positions 1 and 2 for setUpdateProgress.
                textViews.clear();
                TextView tv = (TextView)rootView.findViewById(R.id.textView3);
                textViews.add(tv);

                tv = (TextView)rootView.findViewById(R.id.textView4);
                textViews.add(tv);

                tv = (TextView)rootView.findViewById(R.id.textView5);
                textViews.add(tv);

                updateProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar1);
                updateFilePathText = (TextView)rootView.findViewById(R.id.textView2);
                autoUpdVersionText = (TextView)rootView.findViewById(R.id.autoUpdVersionText);
                autoUpdBmsText = (TextView)rootView.findViewById(R.id.autoUpdBMSText);

                textViews.add(tv);
                // A previously chosen update file is shown again when the view is rebuilt;
                // setUpdateFilePath accepts only .bin paths.
                if (mainActivity.client.getUpdateUri() != null) {
                    setUpdateFilePath(mainActivity.client.getUpdateUri().getPath());
                }

                versionText = (TextView)rootView.findViewById(R.id.textViewVersion);
                textViews.add(tv);
                updateSlavesCheckBox = (CheckBox)rootView.findViewById(R.id.updateSlavesCheckBox);
                // The label comes from parameter 1582567346, which must already exist in the
                // activity or this line throws.
                updateSlavesCheckBox.setText(mainActivity.getParameterById
                        (1582567346).getTitle());
                updateMasterCheckBox = (CheckBox)rootView.findViewById(R.id.updateMasterCheckBox);
                updateBmsCheckBox = (CheckBox)rootView.findViewById(R.id.updateBMSCheckBox);
                updateMasterLayout = (LinearLayout)rootView.findViewById(R.id.updateMasterLayout);
                autoUpdateBmsLayout = (LinearLayout)rootView.findViewById(R.id.autoUpdateBMSLayout);
                // The master and BMS boxes pass their new state straight to the activity.
                updateMasterCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean checked = ((CheckBox)view).isChecked();
                        getMainActivity().setAutoUpdate(checked);
                    }
                });
                updateBmsCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean checked = ((CheckBox)view).isChecked();
                        getMainActivity().setBMSAutoUpdate(checked);
                    }
                });
                // The initial value arrives later through setParameter, which sets autoUpdate and
                // redraws the version views.
                mainActivity.addParameterToRequestQueue(1582567346);

                // Kept hidden until updateVersionViews finds BMS auto-update on and a password
                // level above 2.
                updateSlavesCheckBox.setVisibility(View.GONE);

                updateSlavesCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Parameter param = mainActivity.getParameterById(1582567346);
                        boolean checked = ((CheckBox)view).isChecked();
                        // A click that matches the stored value does nothing. Otherwise the value
                        // is set, marked user-changed, and pending action 3 is requested from the
                        // client.
                        if (param.getBoolean() != checked) {
                            param.setValue(checked);
                            param.isUserChanged = true;
                            mainActivity.client.requestPendingAction(3);
                        }
                    }
                });
                tv = (TextView)rootView.findViewById(R.id.textView19);
                textViews.add(tv);
                bmsVersionText = (TextView)rootView.findViewById(R.id.textViewBMSVersion);
                textViews.add(bmsVersionText);
                // First fill with the default "?" versions, before any reply from the device.
                updateVersionViews();

                Button import_button = (Button)rootView.findViewById(R.id.prm_import_btn);
                // The import and export buttons carry tags 15 and 14.
                import_button.setTag(new Integer(15));
                import_button.setOnClickListener(this);
                Button export_button = (Button)rootView.findViewById(R.id.prm_export_btn);
                export_button.setTag(new Integer(14));
                export_button.setOnClickListener(this);
                RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.schedule_recycler_view);
                LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
                recyclerView.setLayoutManager(layoutManager);
                // A new ScheduleAdapter over the activity's scheduleDataByParameter replaces
                // mainActivity.sa each time this view is built; the floating button adds rows
                // through it.
                mainActivity.sa = new ScheduleAdapter(mainActivity.scheduleDataByParameter);
                mainActivity.sa.setParent(mainActivity, recyclerView);
                recyclerView.setAdapter(mainActivity.sa);
                recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                FloatingActionButton floatingActionButton = (FloatingActionButton)rootView.findViewById(R.id.fab);
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.sa.addItem();
                    }
                });

                break;
            case FRAGMENT_SCAN:
                rootView = inflater.inflate(R.layout.fragment_scan, container, false);
                Button button6 = (Button)rootView.findViewById(R.id.scanButton);
                button6.setOnClickListener(this);
                button6.setTag(new Integer(9));
                ListView scanListView = (ListView)rootView.findViewById(R.id.extrasListView);
                ImageButton imageButtonPlus = (ImageButton)rootView.findViewById(R.id.imageButtonPlus);
                manualIpEdit = (EditText)rootView.findViewById(R.id.manualIPEditText);
                // A local reference to the field, used inside the listeners below.
                EditText ipEdit = manualIpEdit;
                imageButtonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addNewIp(ipEdit);
                    }
                });
                manualIpEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                        // Only the Done action adds an address; returning false leaves the
                        // editor's default handling in place for every action.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            addNewIp(ipEdit);
                        }
                        return false;
                    }
                });
                // The list shows the client's scanItems directly, and the scan button, tag 9, goes
                // through onClick.
                scanAdapter = new ScanAdapter(container.getContext(), R.layout.listview_scan_item,
                        mainActivity.client.scanItems);
                scanListView.setAdapter(scanAdapter);
                scanProgressBar = (ProgressBar)rootView.findViewById(R.id.scanProgressBar);
                scanAdapter.setEditText(manualIpEdit);
                break;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Enabling the menu here covers fragments made with the no-argument constructor, which
        // does not call setHasOptionsMenu.
        super.onResume();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // This cast is the only place the button listener is set, so onClick and the swipe refresh
        // rely on attachment having happened.
        customButtonListener = (OnCustomButtonListener)context;
    }

    /**
     * Forwards the clicked view's tag to the host. When the scan field exists, its text is then
     * passed as the additional scan IP base. Finally the views are refreshed with progress 0 in
     * the scan section, which leaves the bar unchanged, and with -1 elsewhere. A
     * NullPointerException from the refresh, for example while detached, is swallowed.
     */
    @Override
    public void onClick(final View view) {
        int command = (Integer)view.getTag();
        customButtonListener.onCustomButtonClick((Integer)view.getTag());
        if (manualIpEdit != null) {
            customButtonListener.setAdditionalScanIPBase(manualIpEdit.getText().toString());
        }
        try
        {
            if (sectionNumber == FRAGMENT_SCAN) {
                notifyDataSetChanged(0);
            } else {
                notifyDataSetChanged(-1);
            }
        } catch (NullPointerException exception) {}
    }

    public void updateTitle(Parameter p) {
        // titleText is found only in the params section.
        titleText.setText(p.getTitle());
    }

    /**
     * Only a path ending in ".bin" is shown; null or any other path shows the choose-version
     * prompt instead. This call sets the text directly, not through the handler.
     */
    public void setUpdateFilePath(String path) {
        if (path != null && path.endsWith(".bin")) {
            updateFilePathText.setText(path);
        } else {
            updateFilePathText.setText(getString(R.string.update_choose_version));
        }
    }

    /**
     * In the params section only, posts the status and progress texts to textViews positions 1 and
     * 2 and moves the update bar. A textViews list that is too short throws before posting, and
     * the call is dropped.
     */
    public void setUpdateProgress(final int progress, final String status_text, final String progres_text) {
        if (sectionNumber != FRAGMENT_PARAMS) {
            return;
        }
        try {
            final TextView statusText = textViews.get(1);
            final TextView progressText = textViews.get(2);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(status_text);
                    progressText.setText(progres_text);
                    updateProgressBar.setProgress(progress);
                }
            });

        } catch (Exception exception){}
    }

    /**
     * Handles row taps for the top-level list and for every sub-list, since showParametersList
     * registers this fragment on each one. The row position is resolved against the activity's
     * current root. Writable parameters with one of three hashes open the date-time dialog, the
     * third of them with 235210164 as its second argument. After that, only type 8 entries open a
     * nested list and enable the up arrow.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("Heiphoss", "category " + position + " selected");
        MainActivity mainActivity = getMainActivity();
        Parameter parent_root = mainActivity.getActualParameterRoot();
        Parameter parameter = mainActivity.getParameterByIndex((int)position, parent_root.children_array);
        if (parameter == null) {
            return;
        }
        if (parameter.isWriteAllowed()) {
            switch (parameter.hash_code) {
                case -1235077624:
                    mainActivity.showDateTimeDialog(parameter.hash_code, parameter.hash_code);
                    break;
                case -1208049143:
                    mainActivity.showDateTimeDialog(parameter.hash_code, parameter.hash_code);
                    break;
                case -781788851:
                    mainActivity.showDateTimeDialog(parameter.hash_code, 235210164);
                    break;
            }
        }
        if(parameter.type != 8) {
            return;
        }
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showParametersList(parameter);
    }

    /**
     * Opens root in the params screen. Two injected ids switch update_flipper to the update or
     * schedule page, queue their requests and return. Any other readable root gets a list page of
     * its readable children; their values are queued, root becomes the current root, and the page
     * is appended to vf. A root cells_battery0 or cells_battery1 queues per-stack data for seven
     * stacks. A root whose parent is one of those is a stack showing one cells parameter and its
     * resistance, and the 1 variants use battery_placeholder[0] paths.
     */
    public void showParametersList(Parameter root)
    {
        final MainActivity mainActivity = getMainActivity();
        boolean batteryMode = false;
        boolean batteryPlaceholderMode = false;
        boolean batteryStack = false;
        // A single slot, used only in stack mode; other roots replace the array with their
        // children.
        Parameter[] children = new Parameter[1];
        if (root.id.equals("cells_battery0")) {
            batteryMode = true;
        }
        if (root.id.equals("cells_battery1")) {
            batteryMode = true;
            batteryPlaceholderMode = true;
        }
        // The stack flags come from the parent's id, so a stack under cells_battery1 uses
        // placeholder paths even though its own id matched neither battery id.
        if (root.root != null) {
            if (root.root.id.equals("cells_battery0")) {
                batteryStack = true;
                batteryPlaceholderMode = false;
            }
            if (root.root.id.equals("cells_battery1")) {
                batteryStack = true;
                batteryPlaceholderMode = true;
            }
        }
        // Update page: the four version and auto-update parameters are requested so setParameter
        // can fill the version views, and the BMS section shows only for two of the inverter
        // classes.
        if (root.id.equals("injected_update_node")) {
            mainActivity.update_flipper.setDisplayedChild(1);
            mainActivity.addParameterToRequestQueue(-573455664);
            mainActivity.addParameterToRequestQueue(1757152077);
            mainActivity.addParameterToRequestQueue(-1653055860);
            mainActivity.addParameterToRequestQueue(1582567346);
            // BMS updating
            View flipperView = mainActivity.update_flipper.getCurrentView();
            LinearLayout bmsUpdateLayout = (LinearLayout)flipperView.findViewById(R.id.bms_update_layout);
            if (mainActivity.inverterClass == MainActivity.INVERTER_CLASS.heiphoss ||
                    mainActivity.inverterClass == MainActivity.INVERTER_CLASS.ac) {
                bmsUpdateLayout.setVisibility(View.VISIBLE);
            } else {
                bmsUpdateLayout.setVisibility(View.GONE);
            }

            return;
        } else if (root.id.equals("injected_time_table_node")) {
            mainActivity.update_flipper.setDisplayedChild(2);
            buttonLayout.setVisibility(View.VISIBLE);
            titleText.setText(root.getTitle());

            // Schedule page: the ten entries schedule[0] to schedule[9] are queued, with the
            // button row and title shown.
            mainActivity.addParameterToRequestQueue("power_mng.schedule[0]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[1]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[2]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[3]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[4]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[5]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[6]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[7]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[8]");
            mainActivity.addParameterToRequestQueue("power_mng.schedule[9]");
            return;
        } else {
            mainActivity.update_flipper.setDisplayedChild(0);
        }
        // An unreadable root opens nothing once the flipper is back on page 0.
        if (!root.isReadAllowed()) {
            return;
        }
        View paramsView = LayoutInflater.from(context).inflate(R.layout.params_view_dc, null);
        final ArrayList<Parameter> filteredChildren = new ArrayList<Parameter>();
        boolean needsButtons = false;
        // For a stack, a trailing "cells_stackN" in the id picks index N, from 0 to 6; with no
        // match, index 0 stays. For example, a stack id ending "cells_stack3" under cells_battery0
        // maps to "battery.cells[3]" and "battery.cells_resist[3]".
        if (batteryStack) {
            String node_path = "";
            String resist_node_path = "";
            if (batteryPlaceholderMode) {
                node_path = "battery_placeholder[0].cells[0]";
                resist_node_path = "battery_placeholder[0].cells_resist[0]";
            } else {
                node_path = "battery.cells[0]";
                resist_node_path = "battery.cells_resist[0]";
            }
            for (int i = 0; i < 7; ++i) {
                if (root.id.endsWith("cells_stack" + i)) {
                    if (!batteryPlaceholderMode) {
                        node_path = "battery.cells[" + i + "]";
                        resist_node_path = "battery.cells_resist[" + i + "]";
                    } else {
                        node_path = "battery_placeholder[0].cells[" + i + "]";
                        resist_node_path = "battery_placeholder[0].cells_resist[" + i + "]";
                    }
                    break;
                }
            }
            // The cells parameter must exist. It gets the battery node as its root and a fresh
            // child list holding only its resistance parameter, replacing any list it had; the
            // page then gets 24 entries that all point to that one parameter.
            children[0] = mainActivity.getParameterById(node_path);
            children[0].root = root.root;
            children[0].children_array = new ArrayList<Parameter>();
            children[0].children_array.add(mainActivity.getParameterById(resist_node_path));
            for (int i = 0; i < 24; ++i) {
                filteredChildren.add(children[0]);
            }
        } else {
            // Each child's root is set to this node before filtering, whether or not it is
            // readable. Readable children are listed, and any readable child not of type 8 makes
            // the button row appear. Two particular hashes are reset to 0, with their user-changed
            // flag cleared, whenever the list opens.
            children = (Parameter[]) root.children_array.toArray(new Parameter[root.children_array.size()]);
            // keep only readable children
            for (int i = 0; i < children.length; ++i) {
                children[i].root = root;
                if (!children[i].isReadAllowed()) {
                    continue;
                }
                filteredChildren.add(children[i]);
                if (children[i].type != 8) {
                    needsButtons = true;
                    if (children[i].hash_code == -1882678512 || children[i].hash_code == 1139896190) {
                        children[i].isUserChanged = false;
                        children[i].setValue(0);
                    }
                }
            }
        }
        // if any of the child parameters can be changed, then show buttons
        if (needsButtons) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
        Parameter[] filteredChildrenArray = new Parameter[filteredChildren.size()];
        for (int i = 0; i < filteredChildren.size(); ++i) {
            filteredChildrenArray[i] = filteredChildren.get(i);
        }

        // The previous queue is dropped and every entry of children is queued, unreadable ones
        // included; in stack mode that is the single cells parameter, followed by its resistance.
        mainActivity.clearRequestQueue();
        mainActivity.addParameterToRequestQueue(children);
        if (batteryStack) {
            mainActivity.addParameterToRequestQueue(children[0].children_array.get(0));
        }
        if (batteryMode) {
            // Battery mode adds four requests per stack for stacks 0 to 6, 28 in all, from the
            // battery or battery_placeholder[0] paths.
            for (int i = 0; i < 7; ++i) {
                if (!batteryPlaceholderMode) {
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery.module_sn[" + i + "]"));
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery.cells_stat[" + i + "]"));
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery.stack_software_version[" + i + "]"));
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery.stack_cycles[" + i + "]"));
                } else {
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery_placeholder[0].module_sn[" + i + "]"));
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery_placeholder[0].cells_stat[" + i + "]"));
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery_placeholder[0].stack_software_version[" + i + "]"));
                    mainActivity.addParameterToRequestQueue(mainActivity.getParameterById("battery_placeholder[0].stack_cycles[" + i + "]"));
                }
            }
        }
        // From here on, onItemClick resolves row positions against this root.
        mainActivity.setActualParameterRoot(root);
        paramListAdapter = new ParametersAdapter(context, R.layout.listview_param_item, filteredChildrenArray, mainActivity);
        ListView listView = (ListView)paramsView.findViewById(R.id.paramListView);

        listView.setAdapter(paramListAdapter);
        listView.setOnItemClickListener(this);
        listView.setFocusable(true);
        // Any scroll of the sub-list sets the activity's delayer remaining delay to 1000. The
        // delayer is reached through the top-level adapter, so nothing happens when that adapter
        // is null.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if (paramsAdapter != null) {
                    paramsAdapter.activity.delayer.setRemainingDelay(1000);
                }
            }
        });
        swipeRefresh
                = (SwipeRefreshLayout) paramsView.findViewById(R.id.swiperefresh);
        // Pull-to-refresh sends command 1, the same tag as the refresh button, and stops the
        // spinner after 1000 ms whether or not data came back.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                customButtonListener.onCustomButtonClick(1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }

                }, 1000);
            }
        });
        swipeRefresh
                .setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
        // Each call appends a page and jumps to it, so vf grows by one page per opened category.
        vf.addView(paramsView);
        vf.setDisplayedChild(vf.getChildCount() - 1);
        titleText.setText(root.getTitle());
    }

    /**
     * The history section gets the charts menu. The scan section gets its menu, with add-to-group
     * and remove shown only while some device is selected. Other sections add nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (sectionNumber == FRAGMENT_HISTORY) {
            inflater.inflate(R.menu.fragment_charts_menu, menu);
        } else if (sectionNumber == FRAGMENT_SCAN) {
            inflater.inflate(R.menu.fragment_scan_menu, menu);
            if (getMainActivity().is_some_device_selected()) {
                menu.findItem(R.id.action_add_to_group).setVisible(true);
                menu.findItem(R.id.action_remove_selected_item).setVisible(true);
            } else {
                menu.findItem(R.id.action_add_to_group).setVisible(false);
                menu.findItem(R.id.action_remove_selected_item).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each action is delegated to the activity; the select-log item needs feedInView, which only
     * the history section creates. The result is the superclass's, so the item is not reported as
     * consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_export_log_data) {
            getMainActivity().saveDataLog();
        } else if (id == R.id.action_select_log_data) {
            if (feedInView != null) {
                getMainActivity().showFeedIn5MinutesOptionsDialog(feedInView.feed_view);
            }
        } else if (id == R.id.action_add_to_group) {
            getMainActivity().showAddToGroupDialog();
        } else if (id == R.id.action_remove_selected_item) {
            getMainActivity().showRemoveItemsDialog();
        }

        return super.onOptionsItemSelected(item);
    }
}

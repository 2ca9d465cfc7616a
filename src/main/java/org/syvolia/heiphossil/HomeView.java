/*
 * Draws a live Android view of power flows between device icons, with values in W and V, plus
 * several detail pages, and turns touches and D-pad keys into page changes. A background thread
 * started in init walks ma.client.requestQueue one entry every 100 ms and hands each Parameter to
 * setParameter. setParameter turns values into display strings, paint colours and signed dash
 * speeds kept in fields. onDraw reads those fields on the UI thread and dispatches on
 * ma.home_details to drawOverviewPage, drawParameterList or drawGeneratorPage. The show*Page
 * methods switch home_details, clear the request queue and parameterList, and register the
 * parameters the next page needs, so the polling thread starts delivering them.
 */
package org.syvolia.heiphossil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementing Runnable lets the view itself be posted to a Handler; run only calls invalidate, so
 * each post schedules one redraw. Most fields are public and are written both by setParameter on
 * the polling thread and by the drawing methods on the UI thread, with no locking between them.
 */
public class HomeView extends View implements Runnable {
    /**
     * Milliseconds since the previous onDraw, capped at 60. Every dash offset advances by its flow
     * factor times this value, so flow factors are in pixels per millisecond, not per frame.
     */
    public long timeDiff;
    /**
     * Drawing size in pixels, taken from the canvas clip bounds at the start of each onDraw;
     * rowTop, rowBottom, columnLeft and columnRight all divide these.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Canvas of the onDraw call in progress; the draw methods use this field instead of a
     * parameter, so they only work while onDraw is running.
     */
    public Canvas currentCanvas;
    /**
     * Flow line colours: normalColor for magnitudes under 10, pressedColor and negativeColor for
     * the two directions (which sign gets which differs per connector), offline_color while
     * ma.isConnected is false.
     */
    public int normalColor;
    public int pressedColor;
    public int negativeColor;
    public int offline_color;
    public int text_color;
    public int text_color_light;
    /**
     * Background fill for the placer matching focusState; every other placer background gets
     * buttonColor.
     */
    public int focusHighlighColor;
    public int buttonColor;
    /**
     * Image slots of the diagram. All are null until the first drawOverviewPage frame, and again
     * after onDetachedFromWindow. drawGeneratorPage re-positions and reuses several of them, so it
     * relies on an earlier overview frame having created them.
     */
    public ImagePlacer battery_placer, solar_placer, dom_placer, heiphoss_logo_placer, battery_level_placer, lep_placer,
            bolt_placer, logo_placer, generator_placer, switch_placer, warning_placer;
    /**
     * Dash speed and accumulated dash phase of the animated bus segment on the generator page,
     * both derived from grid_power.
     */
    public float grid_flow_factor;
    public float grid_path_offset;
    /**
     * Configuration orientation read every frame; portrait and landscape use transposed grids on
     * both drawing pages.
     */
    public int orientation;
    public String[] wifi_node_mode_name;
    public String[] wifi_board_model_name;
    public float fStroke;
    /**
     * Integer value of the parameter that also supplies fault_string; isStatusVisible compares it
     * with 13.
     */
    public int inverter_status;
    public String ssid_string;
    public String connection_string;
    /**
     * Height used for the last layout. If lastHeight or lastWidth differs from the current view
     * size, drawOverviewPage recomputes all bounds and paths. lastWidth starts at 1024 so
     * scale_flow has a nonzero scale before the first layout.
     */
    public float lastHeight;
    public Paint textPaint = new Paint();
    /**
     * Connector paths between placers. The overview rebuilds them only when the layout changes;
     * the generator page rebuilds them on every frame.
     */
    public Path battery_top_path = new Path(), solar_top_path = new Path(), dom_path = new Path(), battery_wr_path = new Path(),
            wr_lep_path = new Path(), wr_path = new Path(), generator_path = new Path(), switch_path = new Path();
    /**
     * One paint per connector, so each line carries its own colour and dash phase.
     */
    public Paint battery_flow_paint = new Paint(), solar_flow_paint = new Paint(), dom_flow_paint = new Paint(),
            battery_bar_flow_paint = new Paint(), lep_flow_paint = new Paint(), wr_flow_paint = new Paint(),
            generator_flow_paint = new Paint(), grid_flow_paint = new Paint();
    /**
     * Accumulated dash phases. Each grows by its flow factor × timeDiff per frame while connected,
     * and the sign of the factor decides which way the dashes travel.
     */
    public float battery_path_offset = 0, solar_path_offset = 0, dom_path_offset = 0, battery_bar_path_offset = 0,
            lep_path_offset = 0, wr_path_offset = 0, generator_path_offset = 0;
    /**
     * Display strings and the numbers behind them, filled by setParameter. onDraw overwrites them
     * with "?" and 0 on every frame of a BMS update.
     */
    public String battery_power = "0 W";
    public float battery_power_value = 0f;
    public String solar_power = "0 W";
    public float solar_power_value = 0f;
    public String l1_power_string = "0 W";
    public String generator_power_string = "0 W";
    public float generator_power_value = 0f;
    public String battery_voltage_string = "0 V", solar_voltage_string = "0 V", voltage_string = "0 V";
    public String lep_power_string = "0 W";
    public float lep_power_value = 0f;
    public String dom_power_string = "0 W";
    public float dom_power_value = 0f;
    /**
     * Set to lep_power_value minus dom_power_value whenever the dom parameter arrives; only the
     * generator page draws it.
     */
    public float grid_power = 0f;
    public String fault_string = "", soc_string = "50.0 %", target_soc_string = "", info_string = "", info2_string = "",
            battery_current_string = "0 W", battery_status_string = "idle", inverter_power_string = "0 W";
    public float inverter_power_value = 0f;
    /**
     * Flags from parameters that decide whether the battery and solar connectors are drawn at all.
     */
    public boolean is_battery_flow = true, is_solar_flow = true;
    /**
     * Signed dash speeds produced by scale_flow; zero stops the animation of that connector.
     */
    public float battery_flow_factor = 0, solar_flow_factor = 0, dom_flow_factor = 0, battery_bar_flow_factor = 0,
            lep_flow_factor = 0, wr_flow_factor = 0, inverter_flow_factor = 0;
    /**
     * Dash and gap lengths. Every layout replaces them with 0.8 % and 0.4 % of the longer view
     * side, for example 12 and 6 px for 1500 px.
     */
    public float[] dashPathEffect = { 20, 10 };
    public float lastWidth = 1024f;
    /**
     * time stamps the previous frame for timeDiff; last_time stamps the last one-second tick that
     * set refreshFlag.
     */
    public long time = System.currentTimeMillis();
    public long last_time = System.currentTimeMillis();
    /**
     * True for at most one frame per second; it gates the fault-text rotation and the blink
     * counter.
     */
    public boolean refreshFlag = false;
    public int blink_cnt = 0;
    /**
     * Reused for the clip bounds so onDraw does not allocate a Rect per frame.
     */
    public Rect clipBounds = new Rect();
    /**
     * Class the current layout was built for; when it differs from ma.inverterClass the layout is
     * rebuilt.
     */
    public MainActivity.INVERTER_CLASS inverter_class = MainActivity.INVERTER_CLASS.unknown;
    public int statusValue = 0;
    public String limitString = "";
    public int limitValue = 0;
    /**
     * Five 32-bit masks, 160 fault bits in all. check_fault maps bit index i to bit i % 32 of
     * fault[i / 32]; setParameter fills entries 0 to 3.
     */
    public Fault[] fault = new Fault[5];
    public boolean is_battery_bar_flow = false, is_calibrating = false, is_balancing = false;
    /**
     * Bit index of the fault currently named in the central logo's first title; it moves on once
     * per second.
     */
    public int faultIndex = 0;
    /**
     * Counter running 0, 1, 2, 3, stepped on every third one-second tick.
     */
    public int level_pic_index = 0;
    public MainActivity ma = null;
    public Rect textBounds = new Rect();
    /**
     * Rounded state of charge in percent, used to pick the battery level frame. drawGeneratorPage
     * overwrites it with each device's value while drawing.
     */
    public int soc_percent = 0;
    public int selected_index = -1;
    /**
     * Which overview placer is highlighted for D-pad use: 0 none, 1 battery_placer, 2
     * heiphoss_logo_placer, 3 dom_placer, 4 solar_placer, 5 battery_level_placer (generator and
     * switch share its colour for heiphoss and ac), 6 lep_placer.
     */
    public int focusState = 0;
    /**
     * Follows bit 0 of a parameter. When set, lep power is forced to 0, dom power is computed from
     * generator and inverter power, and the switch shows frame 0 or 2 instead of 1.
     */
    public boolean hide_grid_power_flag = false;
    public boolean is_battery_anim = true;
    /**
     * Rows of the current detail page in display order. Being copy-on-write, drawParameterList can
     * iterate over it while a show*Page method clears and refills it from another call path.
     */
    public CopyOnWriteArrayList<Parameter> parameterList = new CopyOnWriteArrayList<>();
    /**
     * Starts at 5, the value that hides battery_level_placer, until the real value arrives.
     */
    public int panel_mode = 5;
    /**
     * Bound to the looper of the thread that constructs the view; touch handling posts its toast
     * through it.
     */
    public Handler handler = new Handler();
    /**
     * Name saved when a device is picked on the generator page; a later tap on the generator
     * placer writes it back to ma.client.selectedItem.
     */
    public String selected_bms_name = null;
    /**
     * Font size of battery_placer's third title, reused for the combined l1 power text.
     */
    public float titleSize = 0f;
    /**
     * Number of consecutive ACTION_DOWN events that landed inside logo_placer.
     */
    public int tap_cnt = 0;

    public void run() {
        invalidate();
    }

    /**
     * All three constructors call init, so whichever one the layout inflater picks, the name
     * tables, colours and polling thread are set up once per instance.
     */
    public HomeView(Context context) {
        super(context);
        init();
    }

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Loads the name tables used by formatParameter, creates the fault masks, resolves the colours
     * and starts the polling thread. The fault masks must exist before the thread can call
     * setParameter or a frame can call check_fault.
     */
    public void init() {
        wifi_node_mode_name = getResources().getStringArray(R.array.wifi_node_modes);
        wifi_board_model_name = getResources().getStringArray(R.array.wifi_board_models);
        setFocusable(true);
        for (int i = 0; i < fault.length; i++) {
            fault[i] = new Fault();
        }
        normalColor = ContextCompat.getColor(getContext(), R.color.online_connection_neutral);
        pressedColor = ContextCompat.getColor(getContext(), R.color.online_connection_positive);
        negativeColor = ContextCompat.getColor(getContext(), R.color.online_connection_negative);
        offline_color = ContextCompat.getColor(getContext(), R.color.online_connection_offline);
        text_color = ContextCompat.getColor(getContext(), R.color.online_values_text);
        text_color_light = ContextCompat.getColor(getContext(), R.color.online_values_text_light);
        focusHighlighColor = ContextCompat.getColor(getContext(), R.color.controlHighlight);
        buttonColor = ContextCompat.getColor(getContext(), R.color.orange_button);

        // polls the request queue and feeds each parameter into the view state
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pos walks the queue one entry per 100 ms tick and wraps to 0 one tick after the
                // end, so a 20-entry queue is swept about every 2.1 s. Entries added or removed
                // meanwhile only shift what the next index reads.
                int pos = 0;
                while (!Thread.interrupted()) {
                    // ma is read once per tick; until setMainActivity has run, the thread only
                    // sleeps.
                    MainActivity activity = ma;
                    if (activity != null) {
                        if (pos < activity.client.requestQueue.size()) {
                            // Any exception from reading or applying the entry is swallowed and
                            // pos still advances, so one failing entry does not stall the sweep.
                            // setParameter therefore always runs on this thread, not the UI
                            // thread.
                            try {
                                Parameter p = ma.client.requestQueue.get(pos);
                                setParameter(p);
                            } catch (Exception ignore) {
                            }
                            pos++;
                        } else
                            pos = 0;
                    }
                    try {
                        // The sleep paces the sweep at one entry per 100 ms regardless of queue
                        // length.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Decides whether the connector from the central logo to the bolt is drawn. It returns false
     * during a BMS update, true for any class other than heiphoss, xpt and ac, and for those three
     * only when inverter_status is 13.
     */
    public boolean isStatusVisible() {
        if (ma.client.isBmsUpdating())
            return false;
        if (inverter_class != MainActivity.INVERTER_CLASS.heiphoss
                && inverter_class != MainActivity.INVERTER_CLASS.xpt
                && inverter_class != MainActivity.INVERTER_CLASS.ac)
            return true;
        return inverter_status == 13;
    }

    /**
     * ORs the isVisibilityChanged result of every placer that exists; |= does not short-circuit,
     * so every placer is queried even after one has returned true.
     */
    public final boolean is_any_placer_changed() {
        boolean check = false;
        if (logo_placer != null)
            check |= logo_placer.isVisibilityChanged();
        if (battery_placer != null)
            check |= battery_placer.isVisibilityChanged();
        if (solar_placer != null)
            check |= solar_placer.isVisibilityChanged();
        if (dom_placer != null)
            check |= dom_placer.isVisibilityChanged();
        if (heiphoss_logo_placer != null)
            check |= heiphoss_logo_placer.isVisibilityChanged();
        if (battery_level_placer != null)
            check |= battery_level_placer.isVisibilityChanged();
        if (lep_placer != null)
            check |= lep_placer.isVisibilityChanged();
        if (bolt_placer != null)
            check |= bolt_placer.isVisibilityChanged();
        if (generator_placer != null)
            check |= generator_placer.isVisibilityChanged();
        if (switch_placer != null)
            check |= switch_placer.isVisibilityChanged();
        if (warning_placer != null)
            check |= warning_placer.isVisibilityChanged();
        return check;
    }

    // logarithmic speed of the dash animation for a given power
    public float scale_flow(float value) {
        // The scale grows with the longer view side so dashes cross the screen in similar time on
        // any size; a 1500 px side gives 1500 × 0.01 / 150 = 0.1.
        float factor = Math.max(lastHeight, lastWidth) * 0.01f / 150f;

        // Ratio of log(|value| + 1) to log(6000): 0 at 0 W, 0.5 at about 76.5 W, 1 at 5999 W and
        // above 1 beyond that.
        float value_dotted = (float) (Math.log(Math.abs(value) + 1) / Math.log(6000));
        // Squares the ratio and applies the scale, giving scale × r². With scale 0.1, 5999 W
        // yields 0.1 px/ms and 76.5 W yields 0.025 px/ms, so small flows move much slower than a
        // linear mapping would make them.
        value_dotted *= factor * value_dotted;

        // The sign is restored so the dash direction follows the sign of the input; callers negate
        // their value where the line should run the other way.
        if (value < 0)
            return -value_dotted;
        return value_dotted;
    }

    /**
     * Draws the main diagram into currentCanvas in four passes: placer backgrounds, bitmaps,
     * animated connectors, then titles, so text lands on lines and lines on images. The expensive
     * layout block runs only when needed; every other frame just advances dash offsets and
     * refreshes titles from the string fields.
     */
    public final void drawOverviewPage() {
        // The layout is rebuilt on first use, after a size change, when ma.inverterClass changes,
        // or when any placer reports a visibility change.
        if (battery_placer == null || lastWidth != viewWidth || lastHeight != viewHeight
                || inverter_class != ma.inverterClass || is_any_placer_changed()) {
            lastWidth = viewWidth;
            lastHeight = viewHeight;
            dashPathEffect = new float[]{Math.max(viewHeight, viewWidth) * 0.008f, Math.max(viewHeight, viewWidth) * 0.004f};
            // Placers are created only while battery_placer is null, which is also true again
            // after onDetachedFromWindow released them.
            if (battery_placer == null) {
                System.gc();
                logo_placer = new ImagePlacer(getContext(), getResources(), R.drawable.logo_web);
                battery_placer = new ImagePlacer(getContext(), getResources(), R.drawable.solar_generator);
                solar_placer = new ImagePlacer(getContext(), getResources(), R.drawable.solar_generator);
                dom_placer = new ImagePlacer(getContext(), getResources(), R.drawable.dom);
                warning_placer = new ImagePlacer(getContext(), getResources(), R.drawable.warning);
                heiphoss_logo_placer = new ImagePlacer(getContext(), getResources(), R.drawable.heiphoss);
                // Six frames, one per 20 % step; the drawing code picks among them with
                // (soc_percent + 10) / 20.
                battery_level_placer = new ImagePlacer(getContext(), getResources(), R.drawable.battery0);
                battery_level_placer.addBitmap(getResources(), R.drawable.battery20);
                battery_level_placer.addBitmap(getResources(), R.drawable.battery40);
                battery_level_placer.addBitmap(getResources(), R.drawable.battery60);
                battery_level_placer.addBitmap(getResources(), R.drawable.battery80);
                battery_level_placer.addBitmap(getResources(), R.drawable.battery100);
                lep_placer = new ImagePlacer(getContext(), getResources(), R.drawable.lep);
                bolt_placer = new ImagePlacer(getContext(), getResources(), R.drawable.black_dot);
                generator_placer = new ImagePlacer(getContext(), getResources(), R.drawable.generator);
                switch_placer = new ImagePlacer(getContext(), getResources(), R.drawable.powerswitch);
                switch_placer.addBitmap(getResources(), R.drawable.powerswitch_on);
                switch_placer.addBitmap(getResources(), R.drawable.powerswitch_short);
            }

            // On a class change the optional placers are hidden first; generator and switch stay
            // hidden until their parameters next pass through setParameter.
            if (inverter_class != ma.inverterClass) {
                inverter_class = ma.inverterClass;
                solar_placer.visible = false;
                battery_level_placer.visible = false;
                generator_placer.visible = false;
                switch_placer.visible = false;
            }

            // Class rules: ac shows only the level placer, heiphoss shows battery, solar and
            // level, xpt shows battery and solar, and any other class shows battery alone.
            if (inverter_class == MainActivity.INVERTER_CLASS.ac) {
                battery_placer.visible = false;
                solar_placer.visible = false;
                battery_level_placer.visible = true;
            } else {
                battery_placer.visible = true;
                if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss) {
                    solar_placer.visible = true;
                    battery_level_placer.visible = true;
                } else {
                    battery_level_placer.visible = false;
                    if (inverter_class == MainActivity.INVERTER_CLASS.xpt) {
                        solar_placer.visible = true;
                    } else {
                        solar_placer.visible = false;
                    }
                }
            }

            // The warning icon follows dom_power_value at layout time; setParameter also toggles
            // it when the dom value arrives.
            if (dom_power_value <= -100)
                warning_placer.visible = true;
            else
                warning_placer.visible = false;

            // panel_mode 5 overrides the class rules and hides the level placer.
            if (panel_mode == 5)
                battery_level_placer.visible = false;

            // Text size is 2 % of the longer side; fStroke is derived from it below, so all line
            // widths scale with the screen.
            textPaint.setTextSize(Math.max(viewHeight, viewWidth) * 0.02f);
            textPaint.setColor(text_color);
            textPaint.setStyle(Paint.Style.STROKE);

            fStroke = textPaint.getTextSize() * 0.8f;

            battery_flow_paint.setStrokeWidth(fStroke);
            solar_flow_paint.setStrokeWidth(fStroke);
            dom_flow_paint.setStrokeWidth(fStroke);
            battery_bar_flow_paint.setStrokeWidth(fStroke);
            lep_flow_paint.setStrokeWidth(fStroke);
            wr_flow_paint.setStrokeWidth(fStroke);
            generator_flow_paint.setStrokeWidth(fStroke);
            grid_flow_paint.setStrokeWidth(fStroke);

            // Colours restart at offline_color on each layout and change as setParameter processes
            // values; grid_flow_paint is only coloured on the generator page.
            battery_flow_paint.setColor(offline_color);
            solar_flow_paint.setColor(offline_color);
            dom_flow_paint.setColor(offline_color);
            battery_bar_flow_paint.setColor(offline_color);
            lep_flow_paint.setColor(offline_color);
            wr_flow_paint.setColor(offline_color);
            generator_flow_paint.setColor(offline_color);

            battery_flow_paint.setStyle(Paint.Style.STROKE);
            solar_flow_paint.setStyle(Paint.Style.STROKE);
            dom_flow_paint.setStyle(Paint.Style.STROKE);
            battery_bar_flow_paint.setStyle(Paint.Style.STROKE);
            lep_flow_paint.setStyle(Paint.Style.STROKE);
            wr_flow_paint.setStyle(Paint.Style.STROKE);
            generator_flow_paint.setStyle(Paint.Style.STROKE);
            grid_flow_paint.setStyle(Paint.Style.STROKE);

            battery_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            solar_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            dom_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            battery_bar_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            lep_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            wr_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            generator_flow_paint.setStrokeJoin(Paint.Join.ROUND);
            grid_flow_paint.setStrokeJoin(Paint.Join.ROUND);

            // Portrait uses a 3 × 3 grid, or 4 rows when generator or switch is shown: sources in
            // the top row, the central logo in the second row, and dom, bolt and lep at the
            // bottom.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!generator_placer.visible && !switch_placer.visible) {
                    if (solar_placer.visible) {
                        // With both sources shown the faint logo takes the top centre between
                        // battery and solar; with only battery, battery takes the centre and the
                        // logo moves left.
                        logo_placer.setBounds(columnLeft(1, 3), rowTop(0, 3), columnRight(1, 3), rowBottom(0, 3), 1, 0f, 0f);
                        battery_placer.setBounds(columnLeft(0, 3), rowTop(0, 3), columnRight(0, 3), rowBottom(0, 3), 0.9f, 0.15f, 0.15f);
                        solar_placer.setBounds(columnLeft(2, 3), rowTop(0, 3), columnRight(2, 3), rowBottom(0, 3), 0.9f, 0.15f, 0.15f);
                    } else if (battery_placer.visible) {
                        battery_placer.setBounds(columnLeft(1, 3), rowTop(0, 3), columnRight(1, 3), rowBottom(0, 3), 0.9f, 0.15f, 0.15f);
                        logo_placer.setBounds(columnLeft(0, 3), rowTop(0, 3), columnRight(0, 3), rowBottom(0, 3), 1, 0f, 0f);
                    } else {
                        logo_placer.setBounds(columnLeft(1, 3), rowTop(0, 3), columnRight(1, 3), rowBottom(0, 3), 1, 0f, 0f);
                    }
                    if (battery_level_placer.visible) {
                        battery_level_placer.setBounds(columnLeft(2, 3), rowTop(1, 3), columnRight(2, 3), rowBottom(1, 3), 0.9f, 0.15f, 0.15f);
                        // heiphoss_logo_placer spans columns 0 to 3 of a nine-column grid when the
                        // level placer occupies the right third, otherwise columns 2 to 6,
                        // centred.
                        heiphoss_logo_placer.setBounds(columnLeft(0, 9), rowTop(1, 3), columnRight(3, 9), rowBottom(1, 3), 0.9f, 0.05f, 0.05f);
                    } else
                        heiphoss_logo_placer.setBounds(columnLeft(2, 9), rowTop(1, 3), columnRight(6, 9), rowBottom(1, 3), 0.9f, 0.1f, 0.1f);
                    dom_placer.setBounds(columnLeft(0, 3), rowTop(2, 3), columnRight(0, 3), rowBottom(2, 3), 0.7f, 0.15f, 0.15f);
                    lep_placer.setBounds(columnLeft(2, 3), rowTop(2, 3), columnRight(2, 3), rowBottom(2, 3), 0.7f, 0.15f, 0.15f);
                    bolt_placer.setBounds(columnLeft(1, 3), rowTop(2, 3), columnRight(1, 3), rowBottom(2, 3), 1f, 0.43f, 0.43f);
                } else {
                    if (solar_placer.visible) {
                        logo_placer.setBounds(columnLeft(1, 3), rowTop(0, 4), columnRight(1, 3), rowBottom(0, 4), 1, 0f, 0f);
                        battery_placer.setBounds(columnLeft(0, 3), rowTop(0, 4), columnRight(0, 3), rowBottom(0, 4), 0.9f, 0.15f, 0.15f);
                        solar_placer.setBounds(columnLeft(2, 3), rowTop(0, 4), columnRight(2, 3), rowBottom(0, 4), 0.9f, 0.15f, 0.15f);
                    } else if (battery_placer.visible) {
                        logo_placer.setBounds(columnLeft(0, 3), rowTop(1, 5), columnRight(0, 3), rowBottom(1, 5), 1, 0f, 0f);
                        battery_placer.setBounds(columnLeft(1, 3), rowTop(0, 5), columnRight(1, 3), rowBottom(0, 5), 0.9f, 0.15f, 0.15f);
                    } else {
                        logo_placer.setBounds(columnLeft(1, 3), rowTop(0, 5), columnRight(1, 3), rowBottom(0, 5), 1, 0f, 0f);
                    }

                    if (battery_level_placer.visible) {
                        battery_level_placer.setBounds(columnLeft(2, 3), rowTop(1, 4), columnRight(2, 3), rowBottom(1, 4), 0.8f, 0.15f, 0.15f);
                        heiphoss_logo_placer.setBounds(columnLeft(0, 3), rowTop(1, 4), columnRight(3, 9), rowBottom(1, 4), 0.9f, 0.11f, 0.10f);
                    } else
                        heiphoss_logo_placer.setBounds(columnLeft(2, 9), rowTop(1, 4), columnRight(6, 9), rowBottom(1, 4), 0.9f, 0.20f, 0.05f);
                    // A visible generator takes row 2 and pushes dom down to row 3; a visible
                    // switch does the same for lep, while bolt stays in row 2.
                    if (generator_placer.visible) {
                        generator_placer.setBounds(columnLeft(0, 3), rowTop(2, 4), columnRight(0, 3), rowBottom(2, 4), 0.5f, 0.15f, 0.15f);
                        dom_placer.setBounds(columnLeft(0, 3), rowTop(3, 4), columnRight(0, 3), rowBottom(3, 4), 0.7f, 0.15f, 0.15f);
                    } else {
                        dom_placer.setBounds(columnLeft(0, 3), rowTop(2, 4), columnRight(0, 3), rowBottom(2, 4), 0.7f, 0.15f, 0.15f);
                    }
                    if (switch_placer.visible) {
                        switch_placer.setBounds(columnLeft(2, 3), rowTop(2, 4), columnRight(2, 3), rowBottom(2, 4), 0.9f, 0.15f, 0.15f);
                        lep_placer.setBounds(columnLeft(2, 3), rowTop(3, 4), columnRight(2, 3), rowBottom(3, 4), 0.7f, 0.15f, 0.15f);
                    } else {
                        lep_placer.setBounds(columnLeft(2, 3), rowTop(2, 4), columnRight(2, 3), rowBottom(2, 4), 0.7f, 0.15f, 0.15f);
                    }
                    bolt_placer.setBounds(columnLeft(1, 3), rowTop(2, 4), columnRight(1, 3), rowBottom(2, 4), 1f, 0.43f, 0.43f);
                }

                // The warning icon fills the gap between dom's right edge and bolt's left edge, in
                // the upper half of dom's row.
                if (warning_placer.visible)
                    warning_placer.setBounds(dom_placer.bounds.right, dom_placer.bounds.top, bolt_placer.bounds.left, dom_placer.bounds.centerY(), 0.8f, 0f, 0f);
                // Source lines end at the logo's top edge. Without the level placer they elbow
                // halfway down to the logo's center_X_left and center_X_right points; with it the
                // battery line drops straight down.
                if (solar_placer.visible) {
                    if (battery_level_placer.visible) {
                        battery_top_path.reset();
                        battery_top_path.moveTo(battery_placer.bounds.centerX(), battery_placer.bounds.bottom);
                        battery_top_path.lineTo(battery_placer.bounds.centerX(), heiphoss_logo_placer.bounds.top);
                    } else {
                        battery_top_path.reset();
                        battery_top_path.moveTo(battery_placer.bounds.centerX(), battery_placer.bounds.bottom);
                        battery_top_path.lineTo(battery_placer.bounds.centerX(), (battery_placer.bounds.bottom + heiphoss_logo_placer.bounds.top) / 2);
                        battery_top_path.lineTo(heiphoss_logo_placer.center_X_left, (battery_placer.bounds.bottom + heiphoss_logo_placer.bounds.top) / 2);
                        battery_top_path.lineTo(heiphoss_logo_placer.center_X_left, heiphoss_logo_placer.bounds.top);
                    }
                    solar_top_path.reset();
                    solar_top_path.moveTo(solar_placer.bounds.centerX(), solar_placer.bounds.bottom);
                    solar_top_path.lineTo(solar_placer.bounds.centerX(), (solar_placer.bounds.bottom + heiphoss_logo_placer.bounds.top) / 2);
                    solar_top_path.lineTo(heiphoss_logo_placer.center_X_right, (solar_placer.bounds.bottom + heiphoss_logo_placer.bounds.top) / 2);
                    solar_top_path.lineTo(heiphoss_logo_placer.center_X_right, heiphoss_logo_placer.bounds.top);
                } else if (battery_placer.visible) {
                    battery_top_path.reset();
                    battery_top_path.moveTo(battery_placer.bounds.centerX(), battery_placer.bounds.bottom);
                    battery_top_path.lineTo(battery_placer.bounds.centerX(), heiphoss_logo_placer.bounds.top);
                }
                dom_path.reset();
                dom_path.moveTo(dom_placer.bounds.right, dom_placer.bounds.centerY());

                // A straight line when dom and bolt share a centre row (3-row grid); otherwise an
                // elbow that turns up into the bolt's bottom edge, as in the 4-row layout where
                // dom sits below bolt.
                if (dom_placer.bounds.centerY() == bolt_placer.bounds.centerY())
                    dom_path.lineTo(bolt_placer.bounds.left, bolt_placer.bounds.centerY());
                else {
                    dom_path.lineTo(bolt_placer.bounds.centerX(), dom_placer.bounds.centerY());
                    dom_path.lineTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.bottom);
                }

                wr_path.reset();
                // With the level placer shown, the inverter line leaves the logo's right side at
                // center_Y_bottom and bends down into the bolt; otherwise it runs from the logo's
                // bottom centre straight to the bolt's top.
                if (battery_level_placer.visible) {
                    wr_path.moveTo(heiphoss_logo_placer.bounds.right, heiphoss_logo_placer.center_Y_bottom);
                    wr_path.lineTo(bolt_placer.bounds.centerX(), heiphoss_logo_placer.center_Y_bottom);
                    wr_path.lineTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.top);
                } else {
                    wr_path.moveTo(heiphoss_logo_placer.bounds.centerX(), heiphoss_logo_placer.bounds.bottom);
                    wr_path.lineTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.top);
                }

                // battery_wr_path is rebuilt only when the level placer is shown; otherwise it
                // keeps its previous shape and the drawing pass skips it.
                if (battery_level_placer.visible) {
                    battery_wr_path.reset();
                    battery_wr_path.moveTo(heiphoss_logo_placer.bounds.right, heiphoss_logo_placer.bounds.centerY());
                    battery_wr_path.lineTo(battery_level_placer.bounds.left, battery_level_placer.bounds.centerY());
                }
                if (generator_placer.visible) {
                    generator_path.reset();
                    generator_path.moveTo(generator_placer.bounds.right, generator_placer.bounds.centerY());
                    generator_path.lineTo(bolt_placer.bounds.left, bolt_placer.bounds.centerY());
                }

                // With the switch shown, switch_path joins bolt to switch and lep is fed from
                // below the switch; otherwise wr_lep_path joins bolt to lep directly.
                wr_lep_path.reset();
                if (switch_placer.visible) {
                    switch_path.reset();
                    switch_path.moveTo(bolt_placer.bounds.right, bolt_placer.bounds.centerY());
                    switch_path.lineTo(switch_placer.bounds.left, switch_placer.bounds.centerY());
                    wr_lep_path.moveTo(switch_placer.bounds.centerX(), switch_placer.bounds.bottom);
                    wr_lep_path.lineTo(switch_placer.bounds.centerX(), lep_placer.bounds.top);
                } else {
                    wr_lep_path.moveTo(bolt_placer.bounds.right, bolt_placer.bounds.centerY());
                    wr_lep_path.lineTo(lep_placer.bounds.left, lep_placer.bounds.centerY());
                }
            } else {
                // Landscape transposes the layout: sources stacked in column 0, the central logo
                // in column 1, and dom, bolt and lep stacked on the right, with a four-column grid
                // when generator or switch is shown.
                if (!generator_placer.visible && !switch_placer.visible) {
                    if (solar_placer.visible) {
                        logo_placer.setBounds(columnLeft(0, 3), rowTop(1, 3), columnRight(0, 3), rowBottom(1, 3), 1, 0.1f, 0.05f);
                        battery_placer.setBounds(columnLeft(0, 3), rowTop(0, 3), columnRight(0, 3), rowBottom(0, 3), 0.9f, 0.30f, 0.05f);
                        solar_placer.setBounds(columnLeft(0, 3), rowTop(2, 3), columnRight(0, 3), rowBottom(2, 3), 0.9f, 0.30f, 0.05f);
                    } else if (battery_placer.visible) {
                        logo_placer.setBounds(columnLeft(0, 3), rowTop(0, 3), columnRight(0, 3), rowBottom(0, 3), 1, 0.1f, 0.05f);
                        battery_placer.setBounds(columnLeft(0, 3), rowTop(1, 3), columnRight(0, 3), rowBottom(1, 3), 0.9f, 0.30f, 0.15f);
                    } else {
                        logo_placer.setBounds(columnLeft(0, 3), rowTop(1, 3), columnRight(0, 3), rowBottom(1, 3), 1, 0.1f, 0.05f);
                    }
                    if (battery_level_placer.visible) {
                        battery_level_placer.setBounds(columnLeft(1, 3), rowTop(2, 3), columnRight(1, 3), rowBottom(2, 3), 0.9f, 0.30f, 0.05f);
                        heiphoss_logo_placer.setBounds(columnLeft(1, 3), rowTop(0, 3), columnRight(1, 3), rowBottom(0, 3), 0.9f, 0.2f, 0.05f);
                    } else
                        heiphoss_logo_placer.setBounds(columnLeft(1, 3), rowTop(1, 3), columnRight(1, 3), rowBottom(1, 3), 0.9f, 0.2f, 0f);
                    dom_placer.setBounds(columnLeft(2, 3), rowTop(0, 3), columnRight(2, 3), rowBottom(0, 3), 0.7f, 0.3f, 0.05f);
                    lep_placer.setBounds(columnLeft(2, 3), rowTop(2, 3), columnRight(2, 3), rowBottom(2, 3), 0.7f, 0.3f, 0.05f);
                    bolt_placer.setBounds(columnLeft(2, 3), rowTop(1, 3), columnRight(2, 3), rowBottom(1, 3), 1f, 0.46f, 0.40f);
                } else {
                    if (solar_placer.visible) {
                        logo_placer.setBounds(columnLeft(0, 4), rowTop(1, 3), columnRight(0, 4), rowBottom(1, 3), 1, 0.1f, 0.05f);
                        battery_placer.setBounds(columnLeft(0, 4), rowTop(0, 3), columnRight(0, 4), rowBottom(0, 3), 0.9f, 0.15f, 0.05f);
                        solar_placer.setBounds(columnLeft(0, 4), rowTop(2, 3), columnRight(0, 4), rowBottom(2, 3), 0.9f, 0.15f, 0.05f);
                    } else if (battery_placer.visible) {
                        logo_placer.setBounds(columnLeft(0, 4), rowTop(0, 3), columnRight(0, 4), rowBottom(0, 3), 1, 0f, 0f);
                        battery_placer.setBounds(columnLeft(0, 4), rowTop(1, 3), columnRight(0, 4), rowBottom(1, 3), 0.9f, 0.15f, 0.15f);
                    } else {
                        logo_placer.setBounds(columnLeft(0, 4), rowTop(1, 3), columnRight(0, 4), rowBottom(1, 3), 1, 0f, 0f);
                    }
                    if (battery_level_placer.visible) {
                        battery_level_placer.setBounds(columnLeft(1, 4), rowTop(2, 3), columnRight(1, 4), rowBottom(2, 3), 0.9f, 0.15f, 0.05f);
                        heiphoss_logo_placer.setBounds(columnLeft(1, 4), rowTop(0, 3), columnRight(1, 4), rowBottom(0, 3), 0.9f, 0.15f, 0.05f);
                    } else
                        heiphoss_logo_placer.setBounds(columnLeft(1, 4), rowTop(1, 3), columnRight(1, 4), rowBottom(1, 3), 0.9f, 0.15f, 0f);

                    if (generator_placer.visible) {
                        generator_placer.setBounds(columnLeft(2, 4), rowTop(0, 3), columnRight(2, 4), rowBottom(0, 3), 0.5f, 0.15f, 0.05f);
                        dom_placer.setBounds(columnLeft(3, 4), rowTop(0, 3), columnRight(3, 4), rowBottom(0, 3), 0.7f, 0.15f, 0.05f);
                    } else {
                        dom_placer.setBounds(columnLeft(2, 4), rowTop(0, 3), columnRight(2, 4), rowBottom(0, 3), 0.7f, 0.15f, 0.05f);
                    }

                    if (switch_placer.visible) {
                        switch_placer.setBounds(columnLeft(2, 4), rowTop(2, 3), columnRight(2, 4), rowBottom(2, 3), 0.9f, 0.15f, 0.05f);
                        lep_placer.setBounds(columnLeft(3, 4), rowTop(2, 3), columnRight(3, 4), rowBottom(2, 3), 0.7f, 0.15f, 0.05f);
                    } else {
                        lep_placer.setBounds(columnLeft(2, 4), rowTop(2, 3), columnRight(2, 4), rowBottom(2, 3), 0.7f, 0.15f, 0.05f);
                    }
                    bolt_placer.setBounds(columnLeft(2, 4), rowTop(1, 3), columnRight(2, 4), rowBottom(1, 3), 1f, 0.46f, 0.40f);
                }

                // In landscape the warning icon sits below dom, in its left half, down to the
                // bolt's centre line.
                if (warning_placer.visible)
                    warning_placer.setBounds(dom_placer.bounds.left, dom_placer.bounds.bottom, dom_placer.bounds.centerX(), bolt_placer.bounds.centerY(), 0.8f, 0f, 0f);
                if (solar_placer.visible) {
                    if (battery_level_placer.visible) {
                        battery_top_path.reset();
                        battery_top_path.moveTo(battery_placer.bounds.right, battery_placer.bounds.centerY());
                        battery_top_path.lineTo(heiphoss_logo_placer.bounds.left, battery_placer.bounds.centerY());
                    } else {
                        battery_top_path.reset();
                        battery_top_path.moveTo(battery_placer.bounds.right, battery_placer.bounds.centerY());
                        battery_top_path.lineTo((battery_placer.bounds.right + heiphoss_logo_placer.bounds.left) / 2, battery_placer.bounds.centerY());
                        battery_top_path.lineTo((battery_placer.bounds.right + heiphoss_logo_placer.bounds.left) / 2, heiphoss_logo_placer.center_Y_top);
                        battery_top_path.lineTo(heiphoss_logo_placer.bounds.left, heiphoss_logo_placer.center_Y_top);
                    }
                    solar_top_path.reset();
                    solar_top_path.moveTo(solar_placer.bounds.right, solar_placer.bounds.centerY());
                    solar_top_path.lineTo((solar_placer.bounds.right + heiphoss_logo_placer.bounds.left) / 2, solar_placer.bounds.centerY());
                    solar_top_path.lineTo((solar_placer.bounds.right + heiphoss_logo_placer.bounds.left) / 2, heiphoss_logo_placer.center_Y_bottom);
                    solar_top_path.lineTo(heiphoss_logo_placer.bounds.left, heiphoss_logo_placer.center_Y_bottom);
                } else if (battery_placer.visible) {
                    battery_top_path.reset();
                    battery_top_path.moveTo(battery_placer.bounds.right, battery_placer.bounds.centerY());
                    battery_top_path.lineTo(heiphoss_logo_placer.bounds.left, battery_placer.bounds.centerY());
                }
                dom_path.reset();
                dom_path.moveTo(dom_placer.bounds.centerX(), dom_placer.bounds.bottom);

                // Straight down when dom and bolt share a centre column; otherwise dom's line
                // drops to the bolt's centre row and turns into its right edge.
                if (dom_placer.bounds.centerX() == bolt_placer.bounds.centerX()) {
                    dom_path.lineTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.top);
                } else {
                    dom_path.lineTo(dom_placer.bounds.centerX(), bolt_placer.bounds.centerY());
                    dom_path.lineTo(bolt_placer.bounds.right, bolt_placer.bounds.centerY());
                }

                wr_path.reset();
                // A straight line when bolt and logo share a centre row; otherwise the line leaves
                // the logo bottom at center_X_right and turns into bolt's left edge.
                if (bolt_placer.bounds.centerY() == heiphoss_logo_placer.bounds.centerY()) {
                    wr_path.moveTo(heiphoss_logo_placer.bounds.right, heiphoss_logo_placer.bounds.centerY());
                    wr_path.lineTo(bolt_placer.bounds.left, bolt_placer.bounds.centerY());
                } else {
                    wr_path.moveTo(heiphoss_logo_placer.center_X_right, heiphoss_logo_placer.bounds.bottom);
                    wr_path.lineTo(heiphoss_logo_placer.center_X_right, bolt_placer.bounds.centerY());
                    wr_path.lineTo(bolt_placer.bounds.left, bolt_placer.bounds.centerY());
                }

                if (battery_level_placer.visible) {
                    battery_wr_path.reset();
                    battery_wr_path.moveTo(heiphoss_logo_placer.bounds.centerX(), heiphoss_logo_placer.bounds.bottom);
                    battery_wr_path.lineTo(battery_level_placer.bounds.centerX(), battery_level_placer.bounds.top);
                }
                if (generator_placer.visible) {
                    generator_path.reset();
                    generator_path.moveTo(generator_placer.bounds.centerX(), generator_placer.bounds.bottom);
                    generator_path.lineTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.top);
                }
                wr_lep_path.reset();
                if (switch_placer.visible) {
                    switch_path.reset();
                    switch_path.moveTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.bottom);
                    switch_path.lineTo(switch_placer.bounds.centerX(), switch_placer.bounds.top);
                    wr_lep_path.moveTo(switch_placer.bounds.right, switch_placer.bounds.centerY());
                    wr_lep_path.lineTo(lep_placer.bounds.left, lep_placer.bounds.centerY());
                } else {
                    wr_lep_path.moveTo(bolt_placer.bounds.centerX(), bolt_placer.bounds.bottom);
                    wr_lep_path.lineTo(lep_placer.bounds.centerX(), lep_placer.bounds.top);
                }
            }
        }

        // From here the work runs every frame. Backgrounds are filled with buttonColor, or
        // focusHighlighColor for the placer matching focusState.
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (focusState == 1)
            textPaint.setColor(focusHighlighColor);
        else
            textPaint.setColor(buttonColor);

        if (battery_placer.visible)
            battery_placer.drawBackground(currentCanvas, textPaint);

        if (focusState == 3)
            textPaint.setColor(focusHighlighColor);
        else
            textPaint.setColor(buttonColor);

        dom_placer.drawBackground(currentCanvas, textPaint);

        // The inverter class, not only visibility, decides which optional backgrounds are drawn:
        // solar, level, generator and switch for heiphoss and ac, solar and generator for xpt.
        if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss || inverter_class == MainActivity.INVERTER_CLASS.ac) {
            if (focusState == 4)
                textPaint.setColor(focusHighlighColor);
            else
                textPaint.setColor(buttonColor);

            solar_placer.drawBackground(currentCanvas, textPaint);

            if (focusState == 5)
                textPaint.setColor(focusHighlighColor);
            else
                textPaint.setColor(buttonColor);

            battery_level_placer.drawBackground(currentCanvas, textPaint);
            generator_placer.drawBackground(currentCanvas, textPaint);
            switch_placer.drawBackground(currentCanvas, textPaint);
        } else if (inverter_class == MainActivity.INVERTER_CLASS.xpt) {
            if (focusState == 4)
                textPaint.setColor(focusHighlighColor);
            else
                textPaint.setColor(buttonColor);

            solar_placer.drawBackground(currentCanvas, textPaint);
            generator_placer.drawBackground(currentCanvas, textPaint);
        }

        if (focusState == 6)
            textPaint.setColor(focusHighlighColor);
        else
            textPaint.setColor(buttonColor);

        lep_placer.drawBackground(currentCanvas, textPaint);

        if (focusState == 2)
            textPaint.setColor(focusHighlighColor);
        else
            textPaint.setColor(buttonColor);

        heiphoss_logo_placer.drawBackground(currentCanvas, textPaint);

        // The logo is drawn at alpha 50 of 255, about 20 % opacity, and alpha is restored before
        // the remaining bitmaps.
        textPaint.setAlpha(50);
        logo_placer.drawFirstBitmap(currentCanvas, textPaint);
        textPaint.setAlpha(255);

        if (battery_placer.visible)
            battery_placer.drawFirstBitmap(currentCanvas, textPaint);

        dom_placer.drawFirstBitmap(currentCanvas, textPaint);

        if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss || inverter_class == MainActivity.INVERTER_CLASS.ac) {
            solar_placer.drawFirstBitmap(currentCanvas, textPaint);

            // The frame index rounds to the nearest 20 %: 49 % gives 59 / 20 = 2 and 95 % gives
            // 105 / 20 = 5, so 0 to 100 % maps onto frames 0 to 5.
            battery_level_placer.drawMotionTrail(currentCanvas, textPaint, (soc_percent + 10) / 20, ma.battery_data.getNBat(), 0.3f, 0.2f);

            generator_placer.drawFirstBitmap(currentCanvas, textPaint);

            // Switch frame: 1 while hide_grid_power_flag is clear; with the flag set, 0 while
            // is_battery_anim is true and 2 otherwise.
            if (switch_placer.visible) {
                if (hide_grid_power_flag) {
                    if (is_battery_anim)
                        switch_placer.drawFrame(currentCanvas, textPaint, 0);
                    else
                        switch_placer.drawFrame(currentCanvas, textPaint, 2);
                } else
                    switch_placer.drawFrame(currentCanvas, textPaint, 1);
            }
        } else if (inverter_class == MainActivity.INVERTER_CLASS.xpt) {
            solar_placer.drawFirstBitmap(currentCanvas, textPaint);
            generator_placer.drawFirstBitmap(currentCanvas, textPaint);
        }

        lep_placer.drawFirstBitmap(currentCanvas, textPaint);
        heiphoss_logo_placer.drawFirstBitmap(currentCanvas, textPaint);
        bolt_placer.drawFirstBitmap(currentCanvas, textPaint);

        if (warning_placer.visible)
            warning_placer.drawFirstBitmap(currentCanvas, textPaint);

        // Each offset advances only while ma.isConnected, so dashes freeze but stay visible when
        // offline. A new DashPathEffect is built every frame because its phase is fixed when it is
        // constructed.
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(text_color);
        textPaint.setStrokeWidth(2);

        if (battery_placer.visible && is_battery_flow) {
            if (ma.isConnected)
                battery_path_offset += battery_flow_factor * timeDiff;
            battery_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, battery_path_offset));
            currentCanvas.drawPath(battery_top_path, battery_flow_paint);
        }
        if (solar_placer.visible && is_solar_flow) {
            if (ma.isConnected)
                solar_path_offset += solar_flow_factor * timeDiff;
            solar_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, solar_path_offset));
            currentCanvas.drawPath(solar_top_path, solar_flow_paint);
        }
        if (ma.isConnected)
            dom_path_offset += dom_flow_factor * timeDiff;
        dom_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, dom_path_offset));
        currentCanvas.drawPath(dom_path, dom_flow_paint);

        // The inverter connector is drawn only while isStatusVisible returns true; its offset also
        // stands still while it is hidden.
        if (isStatusVisible()) {
            if (ma.isConnected)
                wr_path_offset += wr_flow_factor * timeDiff;
            wr_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, wr_path_offset));
            currentCanvas.drawPath(wr_path, wr_flow_paint);
        }

        if (battery_level_placer.visible && is_battery_bar_flow) {
            if (ma.isConnected)
                battery_bar_path_offset += battery_bar_flow_factor * timeDiff;
            battery_bar_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, battery_bar_path_offset));
            currentCanvas.drawPath(battery_wr_path, battery_bar_flow_paint);
        }

        if (ma.isConnected)
            lep_path_offset += lep_flow_factor * timeDiff;
        lep_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, lep_path_offset));
        currentCanvas.drawPath(wr_lep_path, lep_flow_paint);

        // switch_path reuses lep_flow_paint, so it shows the same colour and dash phase as
        // wr_lep_path.
        if (switch_placer.visible)
            currentCanvas.drawPath(switch_path, lep_flow_paint);

        // The generator connector moves with inverter_flow_factor, which setParameter derives from
        // the inverter power value.
        if (generator_placer.visible) {
            if (ma.isConnected)
                generator_path_offset += inverter_flow_factor * timeDiff;
            generator_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, generator_path_offset));
            currentCanvas.drawPath(generator_path, generator_flow_paint);
        }

        // Stroke width 0 makes the FILL_AND_STROKE title text use a hairline outline.
        textPaint.setStrokeWidth(0);

        // setTitle only stores texts here; the final pass draws them with drawTitles.
        if (battery_placer.visible) {
            battery_placer.setTitle(0, true, getResources().getString(R.string.input_a), textPaint, 0.9f, 0.1f);
            battery_placer.setTitle(1, true, battery_voltage_string, textPaint, 0.5f, 0.1f);
            battery_placer.setTitle(2, false, battery_power, textPaint, 0.5f, 0.1f);
        }
        if (solar_placer.visible) {
            solar_placer.setTitle(0, true, getResources().getString(R.string.input_b), textPaint, 0.9f, 0.1f);
            solar_placer.setTitle(1, true, solar_voltage_string, textPaint, 0.5f, 0.1f);
            solar_placer.setTitle(2, false, solar_power, textPaint, 0.5f, 0.1f);
        }

        // The combined l1 figure, battery plus solar, appears only when both sources are shown.
        // titleSize is read from battery_placer.titles[2], so the battery setTitle calls above
        // must run first.
        if (battery_placer.visible && solar_placer.visible) {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            titleSize = battery_placer.titles[2].fontSize;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                textPaint.setTextSize(titleSize * 0.8f);
                // Portrait: centred between the logo's two input points and raised half a title
                // height above its top edge.
                float x = (heiphoss_logo_placer.center_X_left + heiphoss_logo_placer.center_X_right - measureTextWidth(l1_power_string)) * 0.5f + fStroke;
                currentCanvas.drawText(l1_power_string, x, heiphoss_logo_placer.bounds.top - titleSize * 0.5f, textPaint);
            } else if (battery_level_placer.visible) {
                textPaint.setTextSize(titleSize);
                // Landscape: right-aligned to the logo's left edge with fStroke of padding, on the
                // upper input line when the level placer is shown, else on the logo's centre line.
                float x = heiphoss_logo_placer.bounds.left - measureTextWidth(l1_power_string) - fStroke;
                currentCanvas.drawText(l1_power_string, x, heiphoss_logo_placer.center_Y_top, textPaint);
            } else {
                textPaint.setTextSize(titleSize);
                float x = heiphoss_logo_placer.bounds.left - measureTextWidth(l1_power_string) - fStroke;
                currentCanvas.drawText(l1_power_string, x, heiphoss_logo_placer.bounds.centerY(), textPaint);
            }
        }

        heiphoss_logo_placer.setTitle(1, false, generator_power_string, textPaint, 0.5f, 0.1f);

        if (refreshFlag) {
            // cycles through the active fault bits once per second
            faultText:
            {
                // Each pass walks faultIndex up to the next set bit. With 160 faults and bits 3
                // and 40 set, successive seconds show 3, 40, then fault_string at index 160, then
                // 161 wraps to 0 and the walk reaches 3 again. The repeated any_show_fault check
                // ends the walk if the polling thread clears all bits meanwhile.
                if (any_show_fault()) {
                    do {
                        if (!any_show_fault())
                            break faultText;
                        faultIndex++;
                        // The index equal to the fault count is an extra slot that shows
                        // fault_string, so the general status text appears once per cycle.
                        if (faultIndex == ma.getFaultsCount()) {
                            heiphoss_logo_placer.setTitle(0, true, fault_string, textPaint, 0.9f, 0.1f);
                            break faultText;
                        }
                        if (faultIndex > ma.getFaultsCount()) {
                            faultIndex = 0;
                        }
                    } while (!check_fault(faultIndex));
                    heiphoss_logo_placer.setTitle(0, true, ma.getFaultStringFromIndex(faultIndex), textPaint, 0.9f, 0.1f);
                } else
                    heiphoss_logo_placer.setTitle(0, true, fault_string, textPaint, 0.9f, 0.1f);
            }

            // level_pic_index steps once every three one-second ticks and wraps after 3.
            blink_cnt++;
            if (blink_cnt == 3) {
                blink_cnt = 0;
                level_pic_index++;
                if (level_pic_index == 4)
                    level_pic_index = 0;
            }
        }
        // A positive limitValue adds a "lim:" title; null clears the slot when there is no limit.
        if (limitValue > 0)
            heiphoss_logo_placer.setTitle(2, false, "lim: " + limitString, textPaint, 0.9f, 0.1f);
        else
            heiphoss_logo_placer.setTitle(2, false, null, textPaint, 0.9f, 0.1f);

        // In landscape with the level placer, title slots 1 and 2 of the logo trade places.
        if (battery_level_placer.visible && orientation == Configuration.ORIENTATION_LANDSCAPE)
            heiphoss_logo_placer.swapTexts(1, 2);

        if (battery_level_placer.visible) {
            battery_level_placer.setTitle(0, true, voltage_string, textPaint, 0.5f, 0.1f);
            battery_level_placer.setTitle(1, true, soc_string + " => " + target_soc_string, textPaint, 0.9f, 0.1f);
            // During a BMS update the level placer's third title shows the updater's progress in
            // percent instead of the battery status.
            if (ma.client.isBmsUpdating()) {
                battery_level_placer.setTitle(2, false, String.format("BMS update %d %%", ma.client.bmsUpdater.getProgress()),
                        textPaint, 0.9f, 0.1f);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait splits status and current over titles 2 and 3; landscape joins them in
                // title 2. Calibration takes precedence over balancing in the suffix.
                if (is_calibrating)
                    battery_level_placer.setTitle(2, false, battery_status_string + " (calib.)", textPaint, 0.9f, 0.1f);
                else if (is_balancing)
                    battery_level_placer.setTitle(2, false, battery_status_string + " (balance)", textPaint, 0.9f, 0.1f);
                else
                    battery_level_placer.setTitle(2, false, battery_status_string, textPaint, 0.9f, 0.1f);

                battery_level_placer.setTitle(3, false, battery_current_string, textPaint, 0.5f, 0.1f);
            } else if (is_calibrating)
                battery_level_placer.setTitle(2, false, battery_current_string + " " + battery_status_string + " (calib.)",
                        textPaint, 0.9f, 0.1f);
            else if (is_balancing)
                battery_level_placer.setTitle(2, false, battery_current_string + " " + battery_status_string + " (balance)",
                        textPaint, 0.9f, 0.1f);
            else
                battery_level_placer.setTitle(2, false, battery_current_string + " " + battery_status_string,
                        textPaint, 0.9f, 0.1f);
        }
        dom_placer.setTitle(0, false, dom_power_string, textPaint, 0.5f, 0.1f);
        lep_placer.setTitle(0, false, lep_power_string, textPaint, 0.5f, 0.1f);
        if (generator_placer.visible) {
            generator_placer.setTitle(0, false, inverter_power_string, textPaint, 0.5f, 0.1f);
        }
        // Final pass: all stored titles are drawn in text_color_light on top of bitmaps and
        // connectors.
        textPaint.setColor(text_color_light);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (battery_placer.visible) {
            battery_placer.drawTitles(currentCanvas, textPaint);
        }
        solar_placer.drawTitles(currentCanvas, textPaint);
        battery_level_placer.drawTitles(currentCanvas, textPaint);
        dom_placer.drawTitles(currentCanvas, textPaint);
        lep_placer.drawTitles(currentCanvas, textPaint);
        generator_placer.drawTitles(currentCanvas, textPaint);
        heiphoss_logo_placer.drawTitles(currentCanvas, textPaint);
    }

    /**
     * Draws parameterList as a two-column table: titles left of a vertical divider, values right
     * of it, with chained parameters sharing one row in slots. A first loop measures every text at
     * size 10; the second loop draws at a size scaled so the widest row and tallest text fit.
     */
    public final void drawParameterList() {
        // Fewer than three rows draws nothing, which also keeps line_height away from a division
        // by zero.
        if (parameterList.size() < 3)
            return;

        // Each row gets an equal share of the height in integer pixels, for example 800 / 9 = 88.
        float line_height = viewHeight / parameterList.size();
        textPaint.setColor(text_color);
        Rect r = new Rect();
        float total_char_size_y = 0f, total_char_size_x = 0f, value_size_x = 0f;

        for (Parameter p : parameterList) {
            textPaint.setTextSize(10f);
            textPaint.getTextBounds(p.getTitle(), 0, p.getTitle().length(), r);
            float title_height = Math.max(total_char_size_y, r.height());
            total_char_size_x = Math.max(total_char_size_x, r.width());
            String value_text = formatParameter(p);
            textPaint.getTextBounds(value_text, 0, value_text.length(), r);
            total_char_size_y = Math.max(title_height, r.height());
            float size_x = r.width();
            // The widths of all chained values are added to the head's value width, because they
            // are drawn side by side in the same row.
            for (Parameter current_p = p.chain; current_p != null; current_p = current_p.chain) {
                String edit = current_p.getEdit();
                textPaint.getTextBounds(edit, 0, edit.length(), r);
                size_x += (float) r.width();
            }
            value_size_x = Math.max(value_size_x, size_x);
        }
        // At password level 3 and above each parameter takes two lines, the second showing its id,
        // so the per-line height halves.
        if (ma.getPasswordLevel() >= 3)
            line_height /= 2f;

        float total_width = value_size_x + total_char_size_x;
        // Font size is the scale that makes both limits fit. A measured total width of 200 at size
        // 10 on a 1000 px view gives 45; a line height of 80 with text 8 high gives 90; the
        // smaller, 45, is used.
        float font_size = Math.min(viewWidth * 0.9f * 10f / total_width, 0.9f * line_height * 10f / total_char_size_y);
        // The divider splits the width in the measured ratio of title width to total width.
        float divider_x = viewWidth * total_char_size_x / total_width;
        float text_space_x = viewWidth - divider_x;

        currentCanvas.drawLine(divider_x, 0, divider_x, viewHeight, textPaint);
        textPaint.setTextSize(font_size);

        // row_y is the bottom of the current line; the first row's line ends at line_height.
        float row_y = line_height;
        for (Parameter p : parameterList) {
            Parameter current_p = p.chain;
            // extra_chain_offset is the slot count: view_offset + 1 for each parameter in the
            // chain. A head with view_offset 1 and one chained entry with offset 0 gives 3 slots,
            // drawn in slots 1 and 2 with slot 0 free.
            int extra_chain_offset = p.view_offset + 1;
            int parameter_chain = 1;
            for (; current_p != null; current_p = current_p.chain) {
                parameter_chain++;
                extra_chain_offset += current_p.view_offset + 1;
            }

            String view_param_text = p.getTitle();
            // Rows with a chain name all phases at once, so "phase1" becomes "phase" and " 1" is
            // removed from the title.
            if (parameter_chain > 1)
                view_param_text = view_param_text.replace("phase1", "phase").replace(" 1", "");
            float text_x = 0.05f * divider_x;
            // Places the baseline at row_y − line_height / 2 + font_size / 2, roughly centring the
            // text in the line that ends at row_y.
            float text_offset = (font_size - line_height) * 0.5f;
            float text_y = row_y + text_offset;
            currentCanvas.drawText(view_param_text, text_x, text_y, textPaint);

            String text = formatParameter(p);
            if (p.hash_code == 195127824 && p.getIntValue() >= 0 && p.getIntValue() < wifi_node_mode_name.length)
                text = wifi_node_mode_name[p.getIntValue()];

            float row_bottom;
            if (ma.getPasswordLevel() >= 3) {
                row_bottom = row_y + line_height;
                currentCanvas.drawText("(" + p.id + ")", text_x, row_bottom + text_offset, textPaint);
            } else {
                row_bottom = row_y;
            }

            // off is the slot index of the value being drawn, starting at the head's view_offset.
            int off = p.view_offset;
            current_p = p;
            for (int chain = 0; chain < parameter_chain; chain++) {
                textPaint.getTextBounds(text, 0, text.length(), r);
                float slots = extra_chain_offset;
                float slot_width = text_space_x / slots;
                // Each value is centred in its slot: the slot is text_space_x / slots wide and
                // starts off slots to the right of the divider.
                float text_left = (slot_width - r.width()) / 2f + divider_x;
                float slot_offset = off * text_space_x / slots;
                currentCanvas.drawText(text, text_left + slot_offset, text_y, textPaint);
                // For the parameter under -1785122625 drawn in slot 1,
                // ma.battery_data.formatAverage() fills the free slot 0.
                if (p.hash_code == -1785122625 && off == 1) {
                    currentCanvas.drawText(ma.battery_data.formatAverage(), divider_x + (slot_width - r.width()) / 2f, text_y, textPaint);
                }
                // A vertical separator is drawn at the left edge of every slot except the first,
                // spanning the row's full height.
                if (off > 0) {
                    float line_x = divider_x + slot_offset;
                    currentCanvas.drawLine(line_x, row_y - line_height, line_x, row_bottom, textPaint);
                }
                // Moves to the next chained parameter, skipping its view_offset extra slots, and
                // uses its raw getEdit text; values under 168086143 get a leading minus.
                if (chain < parameter_chain - 1) {
                    current_p = current_p.chain;
                    off += current_p.view_offset + 1;
                    text = current_p.getEdit();
                    if (current_p.hash_code == 168086143)
                        text = "-" + text;
                }
            }
            // The horizontal rule closes the row, and the next row's line ends one line_height
            // below it.
            currentCanvas.drawLine(0, row_bottom, viewWidth, row_bottom, textPaint);
            row_y = row_bottom + line_height;
        }
    }

    /**
     * Width of the tight ink bounds at the current textPaint size via getTextBounds, into the
     * shared textBounds; unlike measureText it leaves out the glyphs' side bearings.
     */
    public float measureTextWidth(String s) {
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        return textBounds.width();
    }

    /**
     * Grid helpers multiply before dividing so integer rounding never accumulates and
     * rowBottom(rows − 1, rows) equals viewHeight. With a height of 800 and 3 rows the bands are
     * 0–266, 266–533 and 533–800.
     */
    public int rowTop(int r, int rows) {
        return r * viewHeight / rows;
    }

    public int rowBottom(int r, int rows) {
        return (r + 1) * viewHeight / rows;
    }

    /**
     * Same integer scheme for columns: a width of 1000 split in 3 gives 0–333, 333–666 and
     * 666–1000.
     */
    public int columnLeft(int c, int cols) {
        return c * viewWidth / cols;
    }

    public int columnRight(int c, int cols) {
        return (c + 1) * viewWidth / cols;
    }

    /**
     * Index 37 reads fault[1] bit 5; indices 0 to 159 address the five masks.
     */
    public boolean check_fault(int index) {
        int fault_index = index / 32;
        int fault_offset = index % 32;

        return ((fault[fault_index].count & (1 << fault_offset)) != 0);
    }

    /**
     * True when any of the 160 fault bits is set.
     */
    public boolean any_show_fault() {
        return (fault[0].count | fault[1].count | fault[2].count |
                fault[3].count | fault[4].count) != 0;
    }

    /**
     * Display text for a parameter. For the parameter under 195127824 an in-range value becomes
     * its wifi_node_modes name. For wifi.board_model an in-range value shows its wifi_board_models
     * name once isUpdated is set and the table's last entry before that. dc_conv.last_rescan shows
     * nothing for 0. Everything else, including negative or out-of-range indices, falls back to
     * getEdit.
     */
    public final String formatParameter(Parameter p) {
        if (p.hash_code == 195127824 && p.getIntValue() >= 0) {
            if (p.getIntValue() < wifi_node_mode_name.length)
                return wifi_node_mode_name[p.getIntValue()];
        }
        if (p.id.equals("wifi.board_model") && p.getIntValue() >= 0) {
            if (p.getIntValue() < wifi_board_model_name.length) {
                if (p.isUpdated)
                    return wifi_board_model_name[p.getIntValue()];
                return wifi_board_model_name[wifi_board_model_name.length - 1];
            }
        }
        if (p.id.equals("dc_conv.last_rescan") && p.getIntValue() == 0)
            return "";
        return p.getEdit();
    }

    /**
     * Draws every device in ma.dev_list on a shared bus. Bounds and paths are rebuilt on every
     * frame because the device count can change. Devices are paired: portrait puts them left and
     * right of a vertical bus at viewWidth / 2, landscape above and below a horizontal bus at
     * viewHeight / 2, with dom and lep at the far end. The reused placers are re-positioned and
     * drawn per device, so each device must be fully drawn before the next moves them.
     */
    public final void drawGeneratorPage() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait row count: the devices, two rows for dom and lep, plus one to make an odd
            // count even. Three devices give 3 + 2 + 1 = 6 rows; two give 4.
            int vertical = ma.dev_list.size() + 2 + (ma.dev_list.size() % 2);
            // Column count, rounded up to even: 6 rows give 6 / 5 + 9 = 10; 4 rows give 9, rounded
            // to 10.
            int horizontal = vertical / 5 + 9;
            horizontal += horizontal % 2;

            battery_level_placer.clearTexts();
            battery_level_placer.visible = true;
            heiphoss_logo_placer.clearTexts();
            dom_placer.clearTexts();
            lep_placer.clearTexts();
            generator_placer.clearTexts();
            float fy = 0, gy = 0;
            for (int idx = 0; idx < ma.dev_list.size(); idx++) {
                // Pair k uses rows 2k and 2k + 1; even indices go left and odd indices right, both
                // starting at row idx − side.
                int side = idx % 2;
                int row = idx - side;
                int next_row = row + 1;
                DeviceItem obat = ma.dev_list.get(idx);

                // soc_percent is overwritten with this device's value and later selects its
                // battery frame.
                soc_percent = Math.round(obat.soc * 100f);

                // Per-device dash phases live on the DeviceItem, so each device animates
                // independently even though the paints are shared.
                obat.ac_change = scale_flow(-obat.p_ac);
                obat.ac_phase += obat.ac_change * timeDiff;
                if (!ma.isConnected) {
                    wr_flow_paint.setColor(offline_color);
                } else if (Math.abs(obat.p_ac) < 10) {
                    wr_flow_paint.setColor(normalColor);
                } else if (obat.p_ac > 0) {
                    wr_flow_paint.setColor(pressedColor);
                } else {
                    wr_flow_paint.setColor(negativeColor);
                }

                // Battery colours are reversed relative to the inverter line: positive battery
                // power is drawn in negativeColor.
                obat.bat_change = scale_flow(-obat.p_bat);
                obat.bat_phase += obat.bat_change * timeDiff;
                if (!ma.isConnected) {
                    battery_bar_flow_paint.setColor(offline_color);
                } else if (Math.abs(obat.p_bat) < 10.0) {
                    battery_bar_flow_paint.setColor(normalColor);
                } else if (obat.p_bat > 0) {
                    battery_bar_flow_paint.setColor(negativeColor);
                } else {
                    battery_bar_flow_paint.setColor(pressedColor);
                }

                // Generator power is passed to scale_flow without negation, so its dashes run the
                // opposite way to an equal inverter or battery value.
                obat.gen_change = scale_flow(obat.p_s0);
                obat.gen_phase += obat.gen_change * timeDiff;
                if (!ma.isConnected) {
                    generator_flow_paint.setColor(offline_color);
                } else if (Math.abs(obat.p_s0) < 10.0) {
                    generator_flow_paint.setColor(normalColor);
                } else if (obat.p_s0 > 0) {
                    generator_flow_paint.setColor(pressedColor);
                } else {
                    generator_flow_paint.setColor(negativeColor);
                }

                wr_path.reset();
                textPaint.setTextSize(Math.max(viewHeight, viewWidth) * 0.02f);
                textPaint.setColor(text_color);
                textPaint.setStyle(Paint.Style.STROKE);

                float text_size = textPaint.getTextSize();
                // Left device: logo over columns 1–2 and both rows of the pair; gy starts at its
                // centre.
                if (side == 0) {
                    heiphoss_logo_placer.setBounds(columnLeft(1, horizontal), rowTop(row, vertical), columnRight(2, horizontal), rowBottom(next_row, vertical), 0.9f, 0.05f, 0.05f);
                    gy = heiphoss_logo_placer.bounds.centerY();
                    // Bit 1 of bit_mask adds a battery in column 0 of the pair's upper row, linked
                    // into the logo's left side at center_Y_bottom, with the absolute battery
                    // power printed below the link.
                    if ((obat.bit_mask & 1) != 0) {
                        battery_level_placer.setBounds(columnLeft(0, horizontal), rowTop(row, vertical), columnRight(0, horizontal), rowBottom(row, vertical), 0.9f, 0.15f, 0.1f);
                        battery_wr_path.reset();
                        battery_wr_path.moveTo(battery_level_placer.bounds.centerX(), battery_level_placer.bounds.bottom);
                        battery_wr_path.lineTo(battery_level_placer.bounds.centerX(), heiphoss_logo_placer.center_Y_bottom);
                        battery_wr_path.lineTo(heiphoss_logo_placer.bounds.left, heiphoss_logo_placer.center_Y_bottom);
                        battery_bar_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.bat_phase));
                        currentCanvas.drawPath(battery_wr_path, battery_bar_flow_paint);
                        String s = String.format("%3.0fW", Math.abs(obat.p_bat));
                        float w = textPaint.measureText(s);
                        currentCanvas.drawText(s, heiphoss_logo_placer.bounds.left / 2f - w / 2f,
                                heiphoss_logo_placer.center_Y_bottom + text_size * 1.5f, textPaint);
                    }
                    // fy records the first device's centre, the upper end of the bus.
                    if (idx == 0)
                        fy = heiphoss_logo_placer.bounds.centerY();

                    // The inverter line starts at the logo's right edge; it is completed and drawn
                    // only after the bitmaps, further down.
                    wr_path.moveTo(heiphoss_logo_placer.bounds.right, heiphoss_logo_placer.bounds.centerY());
                    String line = String.format("%3.0fW", obat.p_ac);
                    float w = textPaint.measureText(line);
                    float text_y_offset = text_size * 0.7f;
                    currentCanvas.drawText(line, (heiphoss_logo_placer.bounds.right + viewWidth / 2) / 2f - w / 2f,
                            heiphoss_logo_placer.bounds.centerY() - text_y_offset, textPaint);

                    // Bit 8 of bit_mask adds a generator in column 3 of the pair's lower row,
                    // linked to the bus.
                    if ((obat.bit_mask & 8) != 0) {
                        generator_placer.setBounds(columnLeft(3, horizontal), rowTop(next_row, vertical), columnRight(3, horizontal), rowBottom(next_row, vertical), 0.9f, 0.15f, 0.1f);
                        generator_path.reset();
                        generator_path.moveTo(viewWidth / 2, generator_placer.bounds.centerY());
                        generator_path.lineTo(generator_placer.bounds.right, generator_placer.bounds.centerY());
                        generator_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.gen_phase));
                        currentCanvas.drawPath(generator_path, generator_flow_paint);
                        String s = String.format("%3.0fW", obat.p_s0);
                        float gw = textPaint.measureText(s);
                        currentCanvas.drawText(s, (generator_placer.bounds.right + viewWidth / 2) / 2f - gw / 2f,
                                generator_placer.bounds.centerY() - text_y_offset, textPaint);
                    }
                } else {
                    // Right device: logo over the third- and second-last columns, mirrored; gy
                    // keeps the lower of the two centres.
                    heiphoss_logo_placer.setBounds(columnLeft(horizontal - 3, horizontal), rowTop(row, vertical), columnRight(horizontal - 2, horizontal), rowBottom(next_row, vertical), 0.9f, 0.05f, 0.05f);
                    gy = gy < heiphoss_logo_placer.bounds.centerY() ? heiphoss_logo_placer.bounds.centerY() : gy;
                    if ((obat.bit_mask & 1) != 0) {
                        battery_level_placer.setBounds(columnLeft(horizontal - 1, horizontal), rowTop(row, vertical), columnRight(horizontal - 1, horizontal), rowBottom(row, vertical), 0.9f, 0.15f, 0.1f);
                        battery_wr_path.reset();
                        battery_wr_path.moveTo(battery_level_placer.bounds.centerX(), battery_level_placer.bounds.bottom);
                        battery_wr_path.lineTo(battery_level_placer.bounds.centerX(), heiphoss_logo_placer.center_Y_bottom);
                        battery_wr_path.lineTo(heiphoss_logo_placer.bounds.right, heiphoss_logo_placer.center_Y_bottom);
                        battery_bar_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.bat_phase));
                        currentCanvas.drawPath(battery_wr_path, battery_bar_flow_paint);
                        String s = String.format("%3.0fW", Math.abs(obat.p_bat));
                        float w = textPaint.measureText(s);
                        currentCanvas.drawText(s, (viewWidth + heiphoss_logo_placer.bounds.right) / 2f - w / 2f,
                                heiphoss_logo_placer.center_Y_bottom + text_size * 1.5f, textPaint);
                    }

                    wr_path.moveTo(heiphoss_logo_placer.bounds.left, heiphoss_logo_placer.bounds.centerY());
                    String line = String.format("%3.0fW", obat.p_ac);
                    float w = textPaint.measureText(line);
                    float text_y_offset = text_size * 0.7f;
                    currentCanvas.drawText(line, (heiphoss_logo_placer.bounds.left + viewWidth / 2) / 2f - w / 2f,
                            heiphoss_logo_placer.bounds.centerY() - text_y_offset, textPaint);

                    if ((obat.bit_mask & 8) != 0) {
                        generator_placer.setBounds(columnLeft(horizontal - 4, horizontal), rowTop(next_row, vertical), columnRight(horizontal - 4, horizontal), rowBottom(next_row, vertical), 0.9f, 0.15f, 0.1f);
                        generator_path.reset();
                        generator_path.moveTo(viewWidth / 2, generator_placer.bounds.centerY());
                        generator_path.lineTo(generator_placer.bounds.left, generator_placer.bounds.centerY());
                        generator_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.gen_phase));
                        currentCanvas.drawPath(generator_path, generator_flow_paint);
                        String s = String.format("%3.0fW", obat.p_s0);
                        float gw = textPaint.measureText(s);
                        currentCanvas.drawText(s, (generator_placer.bounds.left + viewWidth / 2) / 2f - gw / 2f,
                                generator_placer.bounds.centerY() - text_y_offset, textPaint);
                    }
                }
                // The logo bounds are saved on the device so onTouchEvent can hit-test it on the
                // generator page.
                obat.draw_rect.set(heiphoss_logo_placer.bounds);

                textPaint.setColor(text_color_light);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                heiphoss_logo_placer.setTitle(0, true, obat.name, textPaint, 0.9f, 1f);
                heiphoss_logo_placer.drawBackground(currentCanvas, textPaint);
                heiphoss_logo_placer.drawFirstBitmap(currentCanvas, textPaint);
                heiphoss_logo_placer.drawTitles(currentCanvas, textPaint);

                if ((obat.bit_mask & 1) != 0) {
                    battery_level_placer.setTitle(0, true, String.format("%2.1f%%", obat.soc * 100f), textPaint, 0.9f, 0.9f);
                    battery_level_placer.drawBackground(currentCanvas, textPaint);
                    battery_level_placer.drawFrame(currentCanvas, textPaint, (soc_percent + 10) / 20);
                    battery_level_placer.drawTitles(currentCanvas, textPaint);
                }
                if ((obat.bit_mask & 8) != 0) {
                    generator_placer.drawBackground(currentCanvas, textPaint);
                    generator_placer.drawFirstBitmap(currentCanvas, textPaint);
                    gy = generator_placer.bounds.centerY();
                }
                // In portrait the inverter line to the bus is drawn only for devices whose state
                // is at least 13.
                if (obat.state >= 13) {
                    wr_path.lineTo(viewWidth / 2, heiphoss_logo_placer.bounds.centerY());
                    wr_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.ac_phase));
                    currentCanvas.drawPath(wr_path, wr_flow_paint);
                }
            }

            // dom and lep occupy the last two rows: dom over the first two columns, lep over the
            // last two, both linked horizontally to the bus.
            dom_placer.setBounds(columnLeft(0, horizontal), rowTop(vertical - 2, vertical), columnRight(1, horizontal), rowBottom(vertical - 1, vertical), 0.9f, 0.05f, 0.05f);
            dom_placer.drawBackground(currentCanvas, textPaint);
            dom_placer.drawFirstBitmap(currentCanvas, textPaint);
            lep_placer.setBounds(columnLeft(horizontal - 2, horizontal), rowTop(vertical - 2, vertical), columnRight(horizontal - 1, horizontal), rowBottom(vertical - 1, vertical), 0.9f, 0.05f, 0.05f);
            lep_placer.drawBackground(currentCanvas, textPaint);
            lep_placer.drawFirstBitmap(currentCanvas, textPaint);

            dom_path.reset();
            dom_path.moveTo(dom_placer.bounds.right, dom_placer.bounds.centerY());
            dom_path.lineTo(viewWidth / 2, dom_placer.bounds.centerY());
            if (ma.isConnected)
                dom_path_offset += dom_flow_factor * timeDiff;
            dom_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, dom_path_offset));
            currentCanvas.drawPath(dom_path, dom_flow_paint);

            wr_lep_path.reset();
            wr_lep_path.moveTo(viewWidth / 2, lep_placer.bounds.centerY());
            wr_lep_path.lineTo(lep_placer.bounds.left, lep_placer.bounds.centerY());
            if (ma.isConnected)
                lep_path_offset += lep_flow_factor * timeDiff;
            lep_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, lep_path_offset));
            currentCanvas.drawPath(wr_lep_path, lep_flow_paint);

            // static part of the grid bus between the devices
            generator_path.reset();
            generator_path.moveTo(viewWidth / 2, fy);
            generator_path.lineTo(viewWidth / 2, gy);
            // Drawn grey and undashed; setPathEffect(null) clears the dash left over from the
            // previous frame.
            grid_flow_paint.setColor(offline_color);
            grid_flow_paint.setPathEffect(null);
            currentCanvas.drawPath(generator_path, grid_flow_paint);

            // The animated part runs from gy, the lowest device or generator centre, down to dom's
            // row.
            generator_path.reset();
            generator_path.moveTo(viewWidth / 2, gy);
            generator_path.lineTo(viewWidth / 2, dom_placer.bounds.centerY());

            // The bus colour is normalColor under 10 in magnitude and pressedColor otherwise; the
            // sign only changes dash direction.
            grid_flow_factor = scale_flow(grid_power);
            boolean isConnected = ma.isConnected;
            if (isConnected)
                grid_path_offset += grid_flow_factor * timeDiff;
            if (!isConnected) {
                grid_flow_paint.setColor(offline_color);
            } else if (Math.abs(grid_power) < 10) {
                grid_flow_paint.setColor(normalColor);
            } else {
                grid_flow_paint.setColor(pressedColor);
            }
            grid_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, grid_path_offset));
            currentCanvas.drawPath(generator_path, grid_flow_paint);

            // A bolt is drawn per pair spanning its two rows, and another per generator centred on
            // its row.
            for (int jdx = 0; jdx < ma.dev_list.size(); jdx++) {
                DeviceItem item = ma.dev_list.get(jdx);
                int side = jdx % 2;
                int row = jdx - side;
                int next_row = row + 1;
                if (side == 0) {
                    bolt_placer.setBounds(columnLeft(1, 3), rowTop(row, vertical), columnRight(1, 3), rowBottom(next_row, vertical), 1f, 0.43f, 0.43f);
                    bolt_placer.drawFirstBitmap(currentCanvas, textPaint);
                }
                if ((item.bit_mask & 8) != 0) {
                    bolt_placer.setBounds(columnLeft(1, 3), rowTop(next_row - 1, vertical), columnRight(1, 3), rowBottom(next_row + 1, vertical), 1f, 0.43f, 0.43f);
                    bolt_placer.drawFirstBitmap(currentCanvas, textPaint);
                }
            }
            // The last bolt marks the bus at the dom and lep rows.
            bolt_placer.setBounds(columnLeft(1, 3), rowTop(vertical - 2, vertical), columnRight(1, 3), rowBottom(vertical - 1, vertical), 1f, 0.43f, 0.43f);
            bolt_placer.drawFirstBitmap(currentCanvas, textPaint);

            textPaint.setTextSize(Math.max(viewHeight, viewWidth) * 0.02f);
            textPaint.setColor(text_color);
            textPaint.setStyle(Paint.Style.STROKE);
            float text_size = textPaint.getTextSize();

            // lep power is printed negated, matching the overview's lep text.
            String s = String.format("%4.0fW", dom_power_value);
            float w = textPaint.measureText(s);
            float text_y_offset = text_size * 0.7f;
            currentCanvas.drawText(s, (dom_placer.bounds.right + viewWidth / 2) / 2f - w / 2f, dom_placer.bounds.centerY() - text_y_offset, textPaint);
            s = String.format("%4.0fW", -lep_power_value);
            w = textPaint.measureText(s);
            currentCanvas.drawText(s, (lep_placer.bounds.left + viewWidth / 2) / 2f - w / 2f, lep_placer.bounds.centerY() - text_y_offset, textPaint);
        } else {
            // Landscape column count: three per pair plus three for dom and lep. Three devices
            // give 2 × 3 + 3 = 9; row count is 9 / 5 + 9 = 10.
            int vertical = (ma.dev_list.size() / 2 + ma.dev_list.size() % 2) * 3 + 3;
            int horizontal = vertical / 5 + 9;
            horizontal += horizontal % 2;

            battery_level_placer.clearTexts();
            battery_level_placer.visible = true;
            heiphoss_logo_placer.clearTexts();
            dom_placer.clearTexts();
            lep_placer.clearTexts();
            generator_placer.clearTexts();
            float gx = 0, fx = 0;
            for (int idx = 0; idx < ma.dev_list.size(); idx++) {
                // Pair k starts at column 3k + 1 and spans two columns; the battery, when present,
                // takes the column just before.
                int start = idx / 2 * 3 + 1;
                int next = start + 1;
                DeviceItem obat = ma.dev_list.get(idx);

                soc_percent = Math.round(obat.soc * 100f);

                obat.ac_change = scale_flow(-obat.p_ac);
                obat.ac_phase += obat.ac_change * timeDiff;
                if (!ma.isConnected) {
                    wr_flow_paint.setColor(offline_color);
                } else if (Math.abs(obat.p_ac) < 10) {
                    wr_flow_paint.setColor(normalColor);
                } else if (obat.p_ac > 0) {
                    wr_flow_paint.setColor(pressedColor);
                } else {
                    wr_flow_paint.setColor(negativeColor);
                }

                obat.bat_change = scale_flow(-obat.p_bat);
                obat.bat_phase += obat.bat_change * timeDiff;
                if (!ma.isConnected) {
                    battery_bar_flow_paint.setColor(offline_color);
                } else if (Math.abs(obat.p_bat) < 10.0) {
                    battery_bar_flow_paint.setColor(normalColor);
                } else if (obat.p_bat > 0) {
                    battery_bar_flow_paint.setColor(negativeColor);
                } else {
                    battery_bar_flow_paint.setColor(pressedColor);
                }

                obat.gen_change = scale_flow(obat.p_s0);
                obat.gen_phase += obat.gen_change * timeDiff;
                if (!ma.isConnected) {
                    generator_flow_paint.setColor(offline_color);
                } else if (Math.abs(obat.p_s0) < 10.0) {
                    generator_flow_paint.setColor(normalColor);
                } else if (obat.p_s0 > 0) {
                    generator_flow_paint.setColor(pressedColor);
                } else {
                    generator_flow_paint.setColor(negativeColor);
                }

                wr_path.reset();
                textPaint.setTextSize(Math.max(viewHeight, viewWidth) * 0.02f);
                textPaint.setColor(text_color);
                textPaint.setStyle(Paint.Style.STROKE);

                float text_size = textPaint.getTextSize();
                // Even devices sit in the top three rows with the battery above-left and the
                // generator in row 3; odd devices sit in the bottom three rows mirrored.
                if (idx % 2 == 0) {
                    heiphoss_logo_placer.setBounds(columnLeft(start, vertical), rowTop(0, horizontal), columnRight(next, vertical), rowBottom(2, horizontal), 0.9f, 0.05f, 0.05f);
                    gx = heiphoss_logo_placer.bounds.centerX();
                    if ((obat.bit_mask & 1) != 0) {
                        start--;
                        battery_level_placer.setBounds(columnLeft(start, vertical), rowTop(0, horizontal), columnRight(start, vertical), rowBottom(1, horizontal), 0.9f, 0.15f, 0.1f);
                        battery_wr_path.reset();
                        battery_wr_path.moveTo(battery_level_placer.bounds.centerX(), battery_level_placer.bounds.bottom);
                        battery_wr_path.lineTo(battery_level_placer.bounds.centerX(), heiphoss_logo_placer.center_Y_bottom);
                        battery_wr_path.lineTo(heiphoss_logo_placer.bounds.left, heiphoss_logo_placer.center_Y_bottom);
                        battery_bar_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.bat_phase));
                        currentCanvas.drawPath(battery_wr_path, battery_bar_flow_paint);
                        String s = String.format("%3.0fW", Math.abs(obat.p_bat));
                        float w = textPaint.measureText(s);
                        currentCanvas.drawText(s, (battery_level_placer.bounds.left + heiphoss_logo_placer.bounds.left) / 2f - w / 2f,
                                heiphoss_logo_placer.center_Y_bottom + text_size * 1.5f, textPaint);
                    }
                    // fx records the first device's centre column, the left end of the bus.
                    if (idx == 0)
                        fx = heiphoss_logo_placer.bounds.centerX();

                    wr_path.moveTo(heiphoss_logo_placer.bounds.centerX(), heiphoss_logo_placer.bounds.bottom);
                    String s = String.format("%3.0fW", obat.p_ac);
                    float w = textPaint.measureText(s);
                    currentCanvas.drawText(s, heiphoss_logo_placer.bounds.centerX() - w - text_size,
                            (heiphoss_logo_placer.bounds.bottom + viewHeight / 2) / 2f, textPaint);

                    if ((obat.bit_mask & 8) != 0) {
                        generator_placer.setBounds(columnLeft(next, vertical), rowTop(3, horizontal), columnRight(next, vertical), rowBottom(3, horizontal), 0.9f, 0.15f, 0.1f);
                        generator_path.reset();
                        generator_path.moveTo(generator_placer.bounds.centerX(), viewHeight / 2);
                        generator_path.lineTo(generator_placer.bounds.centerX(), generator_placer.bounds.bottom);
                        generator_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.gen_phase));
                        currentCanvas.drawPath(generator_path, generator_flow_paint);
                        String gs = String.format("%3.0fW", obat.p_s0);
                        textPaint.measureText(gs);
                        currentCanvas.drawText(gs, generator_placer.bounds.centerX() + text_size * 0.5f,
                                (generator_placer.bounds.bottom + viewHeight / 2) / 2f, textPaint);
                    }
                } else {
                    heiphoss_logo_placer.setBounds(columnLeft(start, vertical), rowTop(horizontal - 3, horizontal), columnRight(next, vertical), rowBottom(horizontal - 1, horizontal), 0.9f, 0.05f, 0.05f);
                    if (gx < heiphoss_logo_placer.bounds.centerY())
                        gx = heiphoss_logo_placer.bounds.centerY();
                    if ((obat.bit_mask & 1) != 0) {
                        start--;
                        battery_level_placer.setBounds(columnLeft(start, vertical), rowTop(horizontal - 2, horizontal), columnRight(start, vertical), rowBottom(horizontal - 1, horizontal), 0.9f, 0.15f, 0.1f);
                        battery_wr_path.reset();
                        battery_wr_path.moveTo(battery_level_placer.bounds.centerX(), battery_level_placer.bounds.bottom);
                        battery_wr_path.lineTo(battery_level_placer.bounds.centerX(), heiphoss_logo_placer.center_Y_top);
                        battery_wr_path.lineTo(heiphoss_logo_placer.bounds.right, heiphoss_logo_placer.center_Y_top);
                        battery_bar_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.bat_phase));
                        currentCanvas.drawPath(battery_wr_path, battery_bar_flow_paint);
                        String s = String.format("%3.0fW", Math.abs(obat.p_bat));
                        float w = textPaint.measureText(s);
                        currentCanvas.drawText(s, (battery_level_placer.bounds.left + heiphoss_logo_placer.bounds.left) / 2f - w / 2f,
                                heiphoss_logo_placer.center_Y_top - text_size * 0.7f, textPaint);
                    }

                    wr_path.moveTo(heiphoss_logo_placer.bounds.centerX(), heiphoss_logo_placer.bounds.top);
                    String s = String.format("%3.0fW", obat.p_ac);
                    float w = textPaint.measureText(s);
                    currentCanvas.drawText(s, heiphoss_logo_placer.bounds.centerX() - w - text_size,
                            (heiphoss_logo_placer.bounds.top + viewHeight / 2) / 2f, textPaint);

                    if ((obat.bit_mask & 8) != 0) {
                        generator_placer.setBounds(columnLeft(next, vertical), rowTop(horizontal - 4, horizontal), columnRight(next, vertical), rowBottom(horizontal - 4, horizontal), 0.9f, 0.15f, 0.1f);
                        generator_path.reset();
                        generator_path.moveTo(generator_placer.bounds.centerX(), viewHeight / 2);
                        generator_path.lineTo(generator_placer.bounds.centerX(), generator_placer.bounds.top);
                        generator_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.gen_phase));
                        currentCanvas.drawPath(generator_path, generator_flow_paint);
                        String gs = String.format("%3.0fW", obat.p_s0);
                        textPaint.measureText(gs);
                        currentCanvas.drawText(gs, generator_placer.bounds.centerX() + text_size * 0.5f,
                                (generator_placer.bounds.top + viewHeight / 2) / 2f, textPaint);
                    }
                }
                // The logo bounds are saved on the device for touch hit-testing.
                obat.draw_rect.set(heiphoss_logo_placer.bounds);

                textPaint.setColor(text_color_light);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                heiphoss_logo_placer.setTitle(0, true, obat.name, textPaint, 0.9f, 1f);
                heiphoss_logo_placer.drawBackground(currentCanvas, textPaint);
                heiphoss_logo_placer.drawFirstBitmap(currentCanvas, textPaint);
                heiphoss_logo_placer.drawTitles(currentCanvas, textPaint);

                if ((obat.bit_mask & 1) != 0) {
                    battery_level_placer.setTitle(0, true, String.format("%2.1f%%", obat.soc * 100f), textPaint, 0.9f, 0.9f);
                    battery_level_placer.drawBackground(currentCanvas, textPaint);
                    battery_level_placer.drawFrame(currentCanvas, textPaint, (soc_percent + 10) / 20);
                    battery_level_placer.drawTitles(currentCanvas, textPaint);
                }
                if ((obat.bit_mask & 8) != 0) {
                    generator_placer.drawBackground(currentCanvas, textPaint);
                    generator_placer.drawFirstBitmap(currentCanvas, textPaint);
                    gx = generator_placer.bounds.centerX();
                }
                // In landscape every device's inverter line to the bus is drawn, with no state
                // check.
                wr_path.lineTo(heiphoss_logo_placer.bounds.centerX(), viewHeight / 2);
                wr_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, obat.ac_phase));
                currentCanvas.drawPath(wr_path, wr_flow_paint);
            }

            // dom and lep take the last two columns, dom at the top and lep at the bottom, each
            // linked vertically to the bus.
            dom_placer.setBounds(columnLeft(vertical - 2, vertical), rowTop(0, horizontal), columnRight(vertical - 1, vertical), rowBottom(2, horizontal), 0.9f, 0.05f, 0.05f);
            dom_placer.drawBackground(currentCanvas, textPaint);
            dom_placer.drawFirstBitmap(currentCanvas, textPaint);
            lep_placer.setBounds(columnLeft(vertical - 2, vertical), rowTop(horizontal - 3, horizontal), columnRight(vertical - 1, vertical), rowBottom(horizontal - 1, horizontal), 0.9f, 0.05f, 0.05f);
            lep_placer.drawBackground(currentCanvas, textPaint);
            lep_placer.drawFirstBitmap(currentCanvas, textPaint);

            dom_path.reset();
            dom_path.moveTo(dom_placer.bounds.centerX(), dom_placer.bounds.bottom);
            dom_path.lineTo(dom_placer.bounds.centerX(), viewHeight / 2);
            if (ma.isConnected)
                dom_path_offset += dom_flow_factor * timeDiff;
            dom_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, dom_path_offset));
            currentCanvas.drawPath(dom_path, dom_flow_paint);

            wr_lep_path.reset();
            wr_lep_path.moveTo(lep_placer.bounds.centerX(), viewHeight / 2);
            wr_lep_path.lineTo(lep_placer.bounds.centerX(), lep_placer.bounds.top);
            if (ma.isConnected)
                lep_path_offset += lep_flow_factor * timeDiff;
            lep_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, lep_path_offset));
            currentCanvas.drawPath(wr_lep_path, lep_flow_paint);

            // static part of the grid bus between the devices
            generator_path.reset();
            // The grey static part runs from the first device's column fx to gx.
            generator_path.moveTo(fx, viewHeight / 2);
            generator_path.lineTo(gx, viewHeight / 2);
            grid_flow_paint.setColor(offline_color);
            grid_flow_paint.setPathEffect(null);
            currentCanvas.drawPath(generator_path, grid_flow_paint);

            generator_path.reset();
            generator_path.moveTo(gx, viewHeight / 2);
            generator_path.lineTo(dom_placer.bounds.centerX(), viewHeight / 2);

            grid_flow_factor = scale_flow(grid_power);
            boolean isConnected = ma.isConnected;
            if (isConnected)
                grid_path_offset += grid_flow_factor * timeDiff;
            if (!isConnected) {
                grid_flow_paint.setColor(offline_color);
            } else if (Math.abs(grid_power) < 10) {
                grid_flow_paint.setColor(normalColor);
            } else {
                grid_flow_paint.setColor(pressedColor);
            }
            grid_flow_paint.setPathEffect(new DashPathEffect(dashPathEffect, grid_path_offset));
            currentCanvas.drawPath(generator_path, grid_flow_paint);

            // Bolts sit on the middle third of the height: one per pair across its two columns,
            // one per generator centred on its column.
            for (int jdx = 0; jdx < ma.dev_list.size(); jdx++) {
                DeviceItem item = ma.dev_list.get(jdx);
                int base = jdx / 2 * 3 + 1;
                int next = base + 1;
                if (jdx % 2 == 0) {
                    bolt_placer.setBounds(columnLeft(base, vertical), rowTop(1, 3), columnRight(next, vertical), rowBottom(1, 3), 1f, 0.43f, 0.43f);
                    bolt_placer.drawFirstBitmap(currentCanvas, textPaint);
                }
                if ((item.bit_mask & 8) != 0) {
                    bolt_placer.setBounds(columnLeft(next - 1, vertical), rowTop(1, 3), columnRight(next + 1, vertical), rowBottom(1, 3), 1f, 0.43f, 0.43f);
                    bolt_placer.drawFirstBitmap(currentCanvas, textPaint);
                }
            }
            bolt_placer.setBounds(columnLeft(vertical - 2, vertical), rowTop(1, 3), columnRight(vertical - 1, vertical), rowBottom(1, 3), 1f, 0.43f, 0.43f);
            bolt_placer.drawFirstBitmap(currentCanvas, textPaint);

            textPaint.setTextSize(Math.max(viewHeight, viewWidth) * 0.02f);
            textPaint.setColor(text_color);
            textPaint.setStyle(Paint.Style.STROKE);
            float text_size = textPaint.getTextSize();

            String s = String.format("%4.0fW", dom_power_value);
            float w = textPaint.measureText(s);
            currentCanvas.drawText(s, dom_placer.bounds.centerX() - w - text_size, (dom_placer.bounds.bottom + viewHeight / 2) / 2f, textPaint);
            s = String.format("%4.0fW", -lep_power_value);
            w = textPaint.measureText(s);
            currentCanvas.drawText(s, lep_placer.bounds.centerX() - w - text_size, (lep_placer.bounds.top + viewHeight / 2) / 2f, textPaint);
        }
        heiphoss_logo_placer.ensureRedraw();
    }

    /**
     * Frame entry point: updates timing, size and orientation, blanks values during a BMS update,
     * then dispatches on ma.home_details. Nothing is drawn until setMainActivity has supplied ma.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (ma == null)
            return;

        currentCanvas = canvas;
        super.onDraw(canvas);

        canvas.getClipBounds(clipBounds);

        // After a 2 s pause the offsets move by 60 ms worth instead of 2000, so dashes do not
        // jump.
        timeDiff = Math.min(60, System.currentTimeMillis() - time);
        time = System.currentTimeMillis();
        orientation = getResources().getConfiguration().orientation;

        // Cleared on every frame and set only when a full second has passed since last_time.
        refreshFlag = false;
        if (System.currentTimeMillis() - last_time >= 1000) {
            last_time = System.currentTimeMillis();
            refreshFlag = true;
        }
        viewWidth = clipBounds.width();
        viewHeight = clipBounds.height();

        // values are not valid while the BMS is being updated
        if (ma.client.isBmsUpdating()) {
            // Values and factors are zeroed on every frame of the update, so dashes stop; whatever
            // the polling thread sets between frames is overwritten again on the next frame.
            lep_power_string = "?";
            lep_power_value = 0;
            lep_flow_factor = 0;
            lep_flow_paint.setColor(normalColor);
            inverter_power_string = "?";
            inverter_power_value = 0;
            inverter_flow_factor = 0;
            generator_flow_paint.setColor(normalColor);
            dom_power_string = "?";
            dom_power_value = 0;
            dom_flow_factor = 0;
            dom_flow_paint.setColor(normalColor);
            warning_placer.visible = false;
            grid_power = 0;
            fault_string = "BMS update";
            generator_power_string = "?";
            generator_power_value = 0;
            wr_flow_factor = 0;
            wr_flow_paint.setColor(normalColor);
            l1_power_string = "?";
            battery_power = "?";
            battery_power_value = 0;
            battery_flow_factor = 0;
            battery_flow_paint.setColor(normalColor);
            solar_power = "?";
            solar_power_value = 0;
            solar_flow_factor = 0;
            solar_flow_paint.setColor(normalColor);
            battery_current_string = "?";
            battery_status_string = "?";
            battery_bar_flow_paint.setColor(normalColor);
        }

        // The overview and generator pages have their own drawing methods; every other detail page
        // is the parameter table.
        switch (ma.home_details) {
            case OVERVIEW:
                drawOverviewPage();
                break;

            case PANEL1:
            case PANEL2:
            case HOME:
            case INVERTER:
            case LEP:
            case POWERSWITCH:
            case LOGO:
                drawParameterList();
                break;

            case BATTERY:
                // The battery page binds its power parameters through ChainBuilder on every frame
                // before the table is drawn.
                ChainBuilder.bindPowerParameters(ma);
                drawParameterList();
                break;

            case GENERATOR:
                drawGeneratorPage();
                break;

            default:
                break;
        }
    }

    /**
     * Releases the placer bitmaps and drops the placers. Because battery_placer becomes null, the
     * next overview frame recreates all of them.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (battery_placer != null) {
            battery_placer.recycleBitmaps();
        }
        battery_placer = null;

        if (solar_placer != null) {
            solar_placer.recycleBitmaps();
        }
        solar_placer = null;

        if (dom_placer != null) {
            dom_placer.recycleBitmaps();
        }
        dom_placer = null;

        if (heiphoss_logo_placer != null) {
            heiphoss_logo_placer.recycleBitmaps();
        }
        heiphoss_logo_placer = null;

        if (battery_level_placer != null) {
            battery_level_placer.recycleBitmaps();
        }
        battery_level_placer = null;

        if (lep_placer != null) {
            lep_placer.recycleBitmaps();
        }
        lep_placer = null;

        if (bolt_placer != null) {
            bolt_placer.recycleBitmaps();
        }
        bolt_placer = null;

        if (logo_placer != null) {
            logo_placer.recycleBitmaps();
        }
        logo_placer = null;

        if (generator_placer != null) {
            generator_placer.recycleBitmaps();
        }
        generator_placer = null;

        if (switch_placer != null) {
            switch_placer.recycleBitmaps();
        }
        switch_placer = null;

        if (warning_placer != null) {
            warning_placer.recycleBitmaps();
        }
        warning_placer = null;
    }

    /**
     * Gaining focus highlights the central logo as state 2; losing it clears the highlight. Both
     * cases redraw.
     */
    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus)
            focusState = 2;
        else
            focusState = 0;
        invalidate();
    }

    /**
     * Moves the D-pad highlight between overview placers and opens the matching page on the centre
     * key. It consumes every key except up from the top row, which goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean callSuper = false;
        // On any detail page, any key returns to the overview and is consumed.
        if (ma.home_details != HOME_DETAILS.OVERVIEW) {
            ma.home_details = HOME_DETAILS.OVERVIEW;
            invalidate();
            return true;
        }

        // Codes are the Android D-pad constants: 19 up, 20 down, 21 left, 22 right, 23 centre.
        // States form a grid: 1, 2, 3 on top and 4, 5, 6 below, with 5 reachable only for
        // INVERTER_CLASS.heiphoss; without it, moves into 5 land on 2.
        switch (focusState) {
            case 1:
                if (keyCode == 23) {
                    showPanel1Page();
                } else if (keyCode == 22) {
                    focusState = 2;
                } else if (keyCode == 19) {
                    // Up from the top row is handed to super instead of changing focusState.
                    callSuper = true;
                } else if (keyCode == 20) {
                    focusState = 4;
                }
                break;
            case 2:
                if (keyCode == 23) {
                    showInverterPage();
                } else if (keyCode == 21) {
                    focusState = 1;
                } else if (keyCode == 22) {
                    focusState = 3;
                } else if (keyCode == 19) {
                    callSuper = true;
                } else if (keyCode == 20) {
                    if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss)
                        focusState = 5;
                }
                break;
            case 3:
                if (keyCode == 23) {
                    showHomePage();
                } else if (keyCode == 21) {
                    focusState = 2;
                } else if (keyCode == 19) {
                    callSuper = true;
                } else if (keyCode == 20) {
                    focusState = 6;
                }
                break;
            case 4:
                if (keyCode == 23) {
                    showPanel2Page();
                } else if (keyCode == 22) {
                    if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss)
                        focusState = 5;
                    else
                        focusState = 2;
                } else if (keyCode == 19) {
                    focusState = 1;
                }
                break;
            case 5:
                if (keyCode == 23) {
                    showBatteryPage();
                } else if (keyCode == 21) {
                    focusState = 4;
                } else if (keyCode == 22) {
                    focusState = 6;
                } else if (keyCode == 19) {
                    focusState = 2;
                }
                break;
            case 6:
                if (keyCode == 23) {
                    showLepPage();
                } else if (keyCode == 21) {
                    if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss)
                        focusState = 5;
                    else
                        focusState = 2;
                } else if (keyCode == 19) {
                    focusState = 3;
                }
                break;
            default:
                break;
        }
        // Keys that changed nothing still redraw and return true.
        if (callSuper)
            return super.onKeyDown(keyCode, event);
        invalidate();
        return true;
    }

    /**
     * Hidden page reached by seven logo taps. Like every show*Page method it switches
     * home_details, clears the previous queue and rows, then adds rows in display order, skipping
     * parameters that are missing or not readable.
     */
    public void showLogoPage() {
        ma.home_details = HOME_DETAILS.LOGO;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterById(1597188174);
        addParameterById(-1005758840);
        addParameterById(1889709903);
        addParameterById(233034253);
        addParameterById(-637930661);
        addParameterById(-597264040);
        addParameterById(-222425956);
        addParameterById(669811847);
        addParameterByName("inv_struct.dsd_select_strobe_fix");
        addParameterByName("inv_struct.dsd_select_i_fix");
        addParameterByName("wifi.status");
    }

    /**
     * Maps one polled parameter onto view state by hash_code; other codes are ignored. It runs on
     * the polling thread, and several cases combine the new value with values stored by earlier
     * calls, so results depend on the order in which the queue delivers parameters.
     */
    public void setParameter(Parameter parameter) {
        if (parameter == null)
            return;
        switch (parameter.hash_code) {
            case -1957961368:
            case -1785122625:
                // Both codes ignore their own value and use the battery average: 0.4567 gives
                // soc_percent 46 and "45.7 %".
                soc_percent = Math.round(ma.battery_data.computeAverage() * 100f);
                soc_string = String.format("%2.1f %%", ma.battery_data.computeAverage() * 100f);
                break;

            case -1952452600:
                target_soc_string = String.format("%2.1f %%", parameter.getFloatValue() * 100f);
                break;

            case -1855882152:
                lep_power_value = parameter.getFloatValue();
                // With hide_grid_power_flag set, lep power counts as zero for text, flow and the
                // later dom and grid computation.
                if (hide_grid_power_flag)
                    lep_power_value = 0;
                // The text shows the negated value: −250 becomes "250 W", is coloured pressedColor
                // because it is negative, and flows with scale_flow(−250).
                lep_power_string = String.format("%1.0f W", -lep_power_value);
                lep_flow_factor = scale_flow(lep_power_value);
                if (!ma.isConnected) {
                    lep_flow_paint.setColor(offline_color);
                } else if (Math.abs(lep_power_value) < 10) {
                    lep_flow_paint.setColor(normalColor);
                } else if (lep_power_value < 0) {
                    lep_flow_paint.setColor(pressedColor);
                } else {
                    lep_flow_paint.setColor(negativeColor);
                }
                break;

            case -1712420405:
                limitString = parameter.getEdit();
                limitValue = parameter.getIntValue();
                break;

            case -1476764579:
                voltage_string = String.format("%1.1f V", parameter.getFloatValue());
                break;

            case -1341910649:
                solar_voltage_string = parameter.getRoundEdit() + " V";
                break;

            case -1252285746:
                battery_voltage_string = parameter.getRoundEdit() + " V";
                break;

            case -619608741:
                battery_power_value = parameter.getFloatValue();
                battery_power = parameter.getRoundEdit() + " W";
                // l1 adds the new battery value to the last stored solar value: 300 and 450 give
                // "750 W".
                l1_power_string = String.format("%1.0f W", battery_power_value + solar_power_value);
                battery_flow_factor = scale_flow(-parameter.getFloatValue());
                if (!ma.isConnected) {
                    battery_flow_paint.setColor(offline_color);
                } else if (Math.abs(parameter.getFloatValue()) < 10) {
                    battery_flow_paint.setColor(normalColor);
                } else {
                    battery_flow_paint.setColor(pressedColor);
                }
                break;

            case -617780818:
                // generator_power_value is assigned inside the format call, so the string and
                // wr_flow_factor use the same value.
                generator_power_string = String.format("%1.0f W", generator_power_value = parameter.getFloatValue());
                wr_flow_factor = scale_flow(-generator_power_value);
                if (!ma.isConnected) {
                    wr_flow_paint.setColor(offline_color);
                } else if (Math.abs(generator_power_value) < 10) {
                    wr_flow_paint.setColor(normalColor);
                } else {
                    wr_flow_paint.setColor(pressedColor);
                }
                break;

            case -597264040:
                statusValue = parameter.getValue();
                break;

            case -378595260:
                inverter_power_string = parameter.getRoundEdit() + " W";
                inverter_flow_factor = scale_flow(-(inverter_power_value = parameter.getFloatValue()));
                // A value of exactly 0 leaves the generator line's colour as it was.
                if (parameter.getFloatValue() != 0) {
                    if (!ma.isConnected) {
                        generator_flow_paint.setColor(offline_color);
                    } else if (Math.abs(parameter.getFloatValue()) < 10) {
                        generator_flow_paint.setColor(normalColor);
                    } else {
                        generator_flow_paint.setColor(pressedColor);
                    }
                }
                break;

            case -19588142:
                is_solar_flow = parameter.getBoolean();
                break;

            case 213242395:
                solar_power_value = parameter.getFloatValue();
                solar_power = parameter.getRoundEdit() + " W";
                solar_flow_factor = scale_flow(-parameter.getFloatValue());
                if (!ma.isConnected) {
                    solar_flow_paint.setColor(offline_color);
                } else if (Math.abs(parameter.getFloatValue()) < 10) {
                    solar_flow_paint.setColor(normalColor);
                } else {
                    solar_flow_paint.setColor(pressedColor);
                }
                break;

            case 449346208:
                // dom power is this value plus the last inverter power, or generator plus inverter
                // power when hide_grid_power_flag is set. With a value of 500 and inverter power
                // 200, dom is 700.
                if (hide_grid_power_flag) {
                    dom_power_value = generator_power_value + inverter_power_value;
                } else {
                    dom_power_value = parameter.getFloatValue() + inverter_power_value;
                    if (dom_power_value <= -100.0f)
                        warning_placer.visible = true;
                    else
                        warning_placer.visible = false;
                }
                // grid_power = lep − dom; with dom 700 and lep −300 it is −1000.
                grid_power = -dom_power_value + lep_power_value;
                dom_power_string = String.format("%1.0f W", dom_power_value);
                dom_flow_factor = scale_flow(dom_power_value);
                if (!ma.isConnected) {
                    dom_flow_paint.setColor(offline_color);
                } else if (Math.abs(dom_power_value) < 10) {
                    dom_flow_paint.setColor(normalColor);
                } else if (lep_power_value > generator_power_value + inverter_power_value && dom_power_value > 0) {
                    dom_flow_paint.setColor(negativeColor);
                } else {
                    dom_flow_paint.setColor(pressedColor);
                }
                break;

            case 592135990:
                fault[1].count = parameter.getIntValue();
                break;

            case 908318762:
                // Only bit 0 of the value matters.
                if ((parameter.getIntValue() & 1) == 0)
                    hide_grid_power_flag = false;
                else
                    hide_grid_power_flag = true;
                break;

            case 917105062:
                // The generator is shown when the value is 1 or inverter power is not near zero.
                // Before the first overview frame creates the placers, this throws and the polling
                // loop skips it until a later sweep.
                if (parameter.getIntValue() != 1 && !(Math.abs(inverter_power_value) > 0.001f))
                    generator_placer.visible = false;
                else
                    generator_placer.visible = true;
                break;

            case 939120074:
                fault[0].count = parameter.getIntValue();
                break;

            case 998231367:
                fault[2].count = parameter.getIntValue();
                break;

            case 1074725211:
                float f = parameter.getFloatValue();
                // Magnitudes under 1 are treated as 0 so tiny readings show "0 W" and stop the
                // dashes.
                if (Math.abs(f) < 1)
                    f = 0;
                battery_current_string = String.format("%1.0f W", Math.abs(f));
                // The status text changes only while connected: under 10 "idle", positive
                // "discharge" in negativeColor, negative "charge" in pressedColor. −350 gives "350
                // W", "charge".
                if (!ma.isConnected)
                    battery_bar_flow_paint.setColor(offline_color);
                else if (Math.abs(f) < 10.0) {
                    battery_status_string = "idle";
                    battery_bar_flow_paint.setColor(normalColor);
                } else if (f > 0) {
                    battery_status_string = "discharge";
                    battery_bar_flow_paint.setColor(negativeColor);
                } else {
                    battery_status_string = "charge";
                    battery_bar_flow_paint.setColor(pressedColor);
                }
                battery_bar_flow_factor = scale_flow(f);
                break;

            case 1132167458:
                // The switch is only ever shown for INVERTER_CLASS.heiphoss.
                if (inverter_class == MainActivity.INVERTER_CLASS.heiphoss)
                    switch_placer.visible = parameter.getBoolean();
                else
                    switch_placer.visible = false;
                break;

            case 1312602104:
                if (parameter.getIntValue() == 0)
                    is_battery_anim = false;
                else
                    is_battery_anim = true;
                break;

            case 1597188174:
                fault_string = parameter.getEdit();
                // The same parameter feeds the fault text and inverter_status, which
                // isStatusVisible compares with 13.
                inverter_status = parameter.getIntValue();
                break;

            case 1747770785:
                panel_mode = parameter.getIntValue();
                // The null check allows this value to arrive before the placers exist;
                // drawOverviewPage applies the same rule on its next layout.
                if (battery_level_placer != null) {
                    if (panel_mode == 5)
                        battery_level_placer.visible = false;
                    else
                        battery_level_placer.visible = true;
                }
                break;

            case 1880753282:
                is_battery_flow = parameter.getBoolean();
                break;

            case 1889709903:
                // Three flags from one value. 0x409 gives bar flow off (bit 0 set), calibrating on
                // (0x408 overlaps), balancing off (0x800 clear).
                if ((parameter.getValue() & 0x1) == 0)
                    is_battery_bar_flow = true;
                else
                    is_battery_bar_flow = false;

                if ((parameter.getValue() & 0x408) == 0)
                    is_calibrating = false;
                else
                    is_calibrating = true;

                if ((parameter.getValue() & 0x800) == 0)
                    is_balancing = false;
                else
                    is_balancing = true;
                break;

            case 2139176307:
                fault[3].count = parameter.getIntValue();
                break;

            default:
                break;
        }
    }

    /**
     * Page selector stored in ma.home_details. OVERVIEW and GENERATOR have their own drawing
     * methods, BATTERY binds chains before the table, and the rest share drawParameterList.
     */
    public enum HOME_DETAILS {
        OVERVIEW,
        INVERTER,
        PANEL1,
        PANEL2,
        HOME,
        BATTERY,
        LEP,
        POWERSWITCH,
        LOGO,
        GENERATOR
    }

    /**
     * Lookups by hash code or by name both go through addParameter, so the same readability filter
     * applies.
     */
    public Parameter addParameterById(int index) {
        return addParameter(ma.getParameterById(index));
    }

    public Parameter addParameterByName(String id) {
        return addParameter(ma.getParameterById(id));
    }

    /**
     * Parameters that are null or not readable are skipped but still returned. An accepted one
     * becomes a table row and is queued, so the polling thread will feed it to setParameter.
     */
    public Parameter addParameter(Parameter p) {
        if (p != null && p.isReadAllowed()) {
            Log.i("Heiphoss", String.format("%s %s", "addParameterToTable:", p.getTitle()));
            parameterList.add(p);
            ma.addParameterToRequestQueue(p);
        }
        return p;
    }

    /**
     * Each appendChain puts the next phase into the same row, giving three value slots for the
     * grid and inverter readings.
     */
    public void showPowerSwitchPage() {
        ma.home_details = HOME_DETAILS.POWERSWITCH;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterByName("rb485.u_l_grid[0]").appendChain("rb485.u_l_grid[1]").appendChain("rb485.u_l_grid[2]");
        addParameterByName("rb485.f_grid[0]").appendChain("rb485.f_grid[1]").appendChain("rb485.f_grid[2]");
        addParameterByName("rb485.f_wr[0]").appendChain("rb485.f_wr[1]").appendChain("rb485.f_wr[2]");
        addParameterById(660934626);
        addParameterById(389906916);
    }

    /**
     * Lists the lep power first, then three-phase power and voltage rows.
     */
    public void showLepPage() {
        ma.home_details = HOME_DETAILS.LEP;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterById(-1855882152);
        addParameterByName("g_sync.p_ac_sc[0]").appendChain("g_sync.p_ac_sc[1]").appendChain("g_sync.p_ac_sc[2]");
        addParameterByName("g_sync.u_l_rms[0]").appendChain("g_sync.u_l_rms[1]").appendChain("g_sync.u_l_rms[2]");
        addParameterById(474637919);
        addParameterByName("g_sync.u_ptp_rms[0]").appendChain("g_sync.u_ptp_rms[1]").appendChain("g_sync.u_ptp_rms[2]");
        addParameterById(-1704501235);
        addParameterById(-230663482);
    }

    /**
     * Acts only when ma.home_switcher exists. It leaves home_details unchanged, clears dev_list,
     * queues the single parameter under -1062795441 and shows child 2.
     */
    public void showTabularPage() {
        if (ma.home_switcher != null) {
            ma.clearRequestQueue();
            ma.dev_list.clear();
            addParameterById(-1062795441);
            ma.home_switcher.setDisplayedChild(2);
        }
    }

    /**
     * Leaves parameterList untouched, since drawGeneratorPage reads ma.dev_list. It resets the
     * selection to 0 and queues the dom, inverter and lep parameters so setParameter keeps the bus
     * values current.
     */
    public void showGeneratorPage() {
        ma.home_details = HOME_DETAILS.GENERATOR;
        ma.clearRequestQueue();
        ma.dev_list.clear();
        ma.selected_bms_network_id = 0;
        addParameterById(-1062795441);
        addParameterById(449346208);
        addParameterById(-378595260);
        addParameterById(-1855882152);
    }

    /**
     * Page for the first source: voltage, target, step and power rows for index [0] of
     * dc_conv_struct.
     */
    public void showPanel1Page() {
        ma.home_details = HOME_DETAILS.PANEL1;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterById(-1252285746);
        addParameterByName("dc_conv.dc_conv_struct[0].u_target");
        addParameterByName("dc_conv.dc_conv_struct[0].mpp.mpp_step");
        addParameterById(-619608741);
        addParameterById(1685497910);
        addParameterById(-1642428171);
        addParameterById(-126211554);
        addParameterById(-616191024);
        addParameterById(-257934816);
    }

    /**
     * Same layout as showPanel1Page for index [1]; -126211554 and -257934816 appear on both pages.
     */
    public void showPanel2Page() {
        ma.home_details = HOME_DETAILS.PANEL2;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterById(-1341910649);
        addParameterByName("dc_conv.dc_conv_struct[1].u_target");
        addParameterByName("dc_conv.dc_conv_struct[1].mpp.mpp_step");
        addParameterById(213242395);
        addParameterById(-1915631832);
        addParameterById(1586768994);
        addParameterById(-126211554);
        addParameterById(-1204374260);
        addParameterById(-257934816);
    }

    /**
     * Long status list; the u_zk and i_dr_eff rows are three-value chains.
     */
    public void showInverterPage() {
        ma.home_details = HOME_DETAILS.INVERTER;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterById(-339335369);
        addParameterById(2032446425);
        addParameterById(115357525);
        addParameterByName("wifi.sockb_protocol");
        addParameterByName("wifi.board_model");
        addParameterById(1757152077);
        addParameterById(-573455664);
        addParameterByName("g_sync.u_zk_sum_avg").appendChain("g_sync.u_zk_n_avg").appendChain("g_sync.u_zk_p_avg");
        addParameterByName("g_sync.i_dr_eff[0]").appendChain("g_sync.i_dr_eff[1]").appendChain("g_sync.i_dr_eff[2]");
        addParameterByName("inv_struct.cosinus_phi");
        addParameterById(-954740229);
        addParameterById(-484472041);
        addParameterById(-140688935);
        addParameterById(1332960528);
        addParameterById(-1118465953);
        addParameterById(278335133);
        addParameterById(-1060339274);
        addParameterById(-1309710386);
    }

    /**
     * Rows using setViewOffset(1) start in slot 1, leaving slot 0 free; drawParameterList fills it
     * with the battery average for the parameter under -1785122625.
     */
    public void showBatteryPage() {
        ma.home_details = HOME_DETAILS.BATTERY;
        ma.clearRequestQueue();
        parameterList.clear();

        addParameterById(1747770785);
        addParameterById(1074725211);
        addParameterByName("battery.soc").setViewOffset(1).appendChain("battery_placeholder[0].soc").chain = null;
        addParameterByName("battery.soc_target");

        addParameterById(-244795576);
        addParameterByName("power_mng.maximum_charge_voltage").appendChain("battery.maximum_charge_voltage_constant_u").appendChain("battery_placeholder[0].maximum_charge_voltage_constant_u").chain = null;
        addParameterByName("power_mng.u_acc_mix_lp").appendChain("battery.voltage").appendChain("battery_placeholder[0].voltage").chain = null;

        addParameterById(-1202725639);
        addParameterByName("power_mng.minimum_discharge_voltage").appendChain("battery.minimum_discharge_voltage_constant_u").appendChain("battery_placeholder[0].minimum_discharge_voltage_constant_u").chain = null;
        addParameterByName("battery.maximum_discharge_current").setViewOffset(1).appendChain("battery_placeholder[0].maximum_discharge_current").chain = null;
        addParameterByName("acc_conv.i_acc_lp_fast").appendChain("battery.current").appendChain("battery_placeholder[0].current").chain = null;
        addParameterByName("battery.maximum_charge_current").setViewOffset(1).appendChain("battery_placeholder[0].maximum_charge_current").chain = null;

        addParameterByName("battery.temperature").setViewOffset(1).appendChain("battery_placeholder[0].temperature").chain = null;
        addParameterById(-2054656466);
        addParameterById(1417844563);

        addParameterByName("battery.bat_status").appendChain("battery.status2").appendChain("battery_placeholder[0].status2").chain = null;
        addParameterById(-407837038);

        // These three are queued for polling only; they get no table row.
        ma.addParameterToRequestQueue("battery.soc_update_since");
        ma.addParameterToRequestQueue("battery_placeholder[0].soc_update_since");
        ma.addParameterToRequestQueue("power_mng.n_batteries");
    }

    /**
     * Must run before the view receives keys or touches; onDraw draws nothing until then.
     */
    public void setMainActivity(MainActivity ma) {
        this.ma = ma;
    }

    /**
     * On the overview a press opens the page of the first placer hit, checked in a fixed order. On
     * the generator page, at password level 3 and above, a press inside a device picks it and
     * returns to the overview. The event is always passed on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        HOME_DETAILS home_details = ma.home_details;
        if (home_details == HOME_DETAILS.OVERVIEW) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (heiphoss_logo_placer != null && heiphoss_logo_placer.containsPoint(event.getX(), event.getY())) {
                    showInverterPage();
                } else if (battery_placer != null && battery_placer.containsPoint(event.getX(), event.getY())) {
                    showPanel1Page();
                } else if (solar_placer != null && solar_placer.containsPoint(event.getX(), event.getY())) {
                    showPanel2Page();
                } else if (dom_placer != null && dom_placer.containsPoint(event.getX(), event.getY())) {
                    showHomePage();
                } else if (battery_level_placer != null && battery_level_placer.containsPoint(event.getX(), event.getY())) {
                    showBatteryPage();
                } else if (lep_placer != null && lep_placer.containsPoint(event.getX(), event.getY())) {
                    showLepPage();
                } else if (switch_placer != null && switch_placer.containsPoint(event.getX(), event.getY())) {
                    showPowerSwitchPage();
                } else if (generator_placer != null && generator_placer.containsPoint(event.getX(), event.getY())) {
                    // With a device already selected, the generator tap opens the generator page
                    // directly and restores the saved name; otherwise a dialog offers the graphic
                    // or tabular view.
                    if (ma.selected_bms_network_id != 0) {
                        showGeneratorPage();
                        ma.client.selectedItem.name = selected_bms_name;
                    } else {
                        // The dialog is built inside a Runnable posted to ma.mHandler, since
                        // AlertDialog needs the activity's thread.
                        ma.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ma)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.choose_visualization_title)
                                        .setMessage(R.string.visualization_message)
                                        .setNegativeButton(R.string.vis_sel_graphic, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                showGeneratorPage();
                                            }
                                        })
                                        .setPositiveButton(R.string.vis_sel_tabular, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                showTabularPage();
                                            }
                                        })
                                        .setNeutralButton(android.R.string.cancel, null).show();
                            }
                        });
                    }
                } else if (warning_placer != null && warning_placer.containsPoint(event.getX(), event.getY())) {
                    ma.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(ma)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.warning_title)
                                    .setMessage(R.string.warning_message)
                                    .setNeutralButton(android.R.string.ok, null).show();
                        }
                    });
                }
                // seven taps on the logo open the hidden info page
                if (logo_placer != null && logo_placer.containsPoint(event.getX(), event.getY())) {
                    // The logo check runs after the chain above, so a press on the logo can also
                    // open another page if the areas overlap.
                    tap_cnt++;
                    if (tap_cnt >= 7) {
                        tap_cnt = 0;
                        showLogoPage();
                    }
                } else {
                    // A press anywhere outside the logo breaks the series, so the seven taps must
                    // be consecutive.
                    tap_cnt = 0;
                }
            }
        } else if (home_details == HOME_DETAILS.GENERATOR && ma.getPasswordLevel() >= 3) {
            // Hit test against draw_rect with strict inequalities, so a press exactly on an edge
            // misses.
            for (DeviceItem item : ma.dev_list) {
                if (item.draw_rect.left < event.getX() && item.draw_rect.right > event.getX()
                        && item.draw_rect.top < event.getY() && item.draw_rect.bottom > event.getY() && ma != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ma.getApplicationContext(), item.name + " selected", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Pressing the device whose name equals selected_bms_name clears the
                    // selection. Otherwise its id is selected, and the client's previous selected
                    // name is kept in selected_bms_name.
                    if (item.name.equals(selected_bms_name)) {
                        ma.selected_bms_network_id = 0;
                    } else {
                        ma.selected_bms_network_id = item.id;
                        selected_bms_name = ma.client.selectedItem.name;
                    }
                    ma.client.selectedItem.name = item.name;
                    ma.client.clearLogs();

                    // Returns to the overview and asks ma to rebuild its home parameters for the
                    // new selection.
                    ma.home_details = HOME_DETAILS.OVERVIEW;
                    ma.chooseHomeParameters();
                    invalidate();
                    break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Page for dom power: the three-phase load chain, then mode and sensor settings.
     */
    public void showHomePage() {
        ma.home_details = HOME_DETAILS.HOME;
        ma.clearRequestQueue();
        parameterList.clear();
        addParameterById(449346208);
        addParameterByName("g_sync.p_ac_load[0]").appendChain("g_sync.p_ac_load[1]").appendChain("g_sync.p_ac_load[2]");
        addParameterById(-1863244806);
        addParameterById(1328745992);
        addParameterByName("modbus.mode");
        addParameterById(-1012666256);
        addParameterById(654550897);
        addParameterByName("current_sensor_max");
        addParameterById(-2054656466);
    }

    public void setConnectionDescription(String ssid, String connection) {
        this.ssid_string = ssid;
        this.connection_string = connection;
    }
}

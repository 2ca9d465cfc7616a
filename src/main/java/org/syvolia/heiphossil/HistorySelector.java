/*
 * Draws a two-panel selector (a chart panel and an info panel) and uses it to switch a ViewFlipper
 * between child 0 (this selector), child 1 (fault log) and child 2 (feed-in chart). A touch, or a
 * D-pad centre press, opens a child and starts its request. For child 1 that is requestFaults; for
 * child 2 it is requestFeedInLog, which goes through requestLog and requestPar. Each request
 * queues device parameters on mainActivity, using an end-of-day timestamp taken from
 * mainActivity.errors_log_date. State shared with mainActivity includes swap_pages_enabled,
 * errors_log_date, array_5min_select and array_extras, so setMainActivity and the public view
 * fields must be assigned before drawing or input. Saving and restoring instance state keeps the
 * displayed child, the date and the selection flags in a Bundle.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class HistorySelector extends View {

    public Paint paint;
    public Rect clipBounds = new Rect();
    /**
     * Which panel is highlighted: 0 means none, 1 means the chart panel and 2 means the info
     * panel. onDraw uses it for colours, and a D-pad centre press uses it to pick the child to
     * open.
     */
    public int selectedPanel;
    /**
     * Both placers are null until the first onDraw and are rebuilt there whenever the drawn size
     * changes.
     */
    public ImagePlacer infoPlacer;
    public ImagePlacer chartPlacer;

    /**
     * Clip size from the last layout pass, compared in onDraw to detect a resize.
     */
    public float viewWidth, viewHeight;
    public MainActivity mainActivity;
    public TextView dateLabel;
    public Spinner spinner;
    public Switch showPrmSwitch;
    /**
     * These stay null until the owner assigns them; requestFaults checks pb_fault and
     * notifyDataChanged checks fiv before use.
     */
    public ProgressBar pb_fault = null;
    public ProgressBar pb_feed_in = null;
    public FeedInView fiv = null;
    public ViewFlipper vf;
    /**
     * Posts view updates to the looper of the thread that created this view.
     */
    public Handler handler = new Handler();
    public int orientation;

    public HistorySelector(Context context) {
        super(context);
        paint=new Paint();
        selectedPanel = 0;
    }

    /**
     * Keeps page swiping disabled while the chart child is shown; it never re-enables swiping.
     */
    public void actualizeView() {
        if(vf.getDisplayedChild() == 2){
            mainActivity.swap_pages_enabled = false;
        }
    }

    /**
     * Moves the date to 23:59:59 of its UTC day and returns epoch seconds cast to int.
     * Milliseconds are left in place but dropped by the division. For example, a Date of 0 ms
     * gives 86399.
     */
    public int toEndOfDaySeconds(Date date){

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return (int) (calendar.getTimeInMillis()/1000);
    }

    /**
     * Swiping is re-enabled on every call. The method returns true only when it has moved from a
     * detail child back to the selector, so the caller can treat the back press as consumed.
     */
    public boolean doBack() {
        mainActivity.swap_pages_enabled = true;
        if(vf.getDisplayedChild() != 0){
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            vf.setDisplayedChild(0);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Acts only while the chart child is shown. The invalidate call and the progress bar change
     * are posted through handler, so they run on the handler's thread rather than the caller's.
     */
    public void notifyDataChanged(){
        if(vf.getDisplayedChild() == 2) {
            System.out.println("notifyDataChanged: redraw charts");
            if(fiv!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fiv.invalidate();
                    }
                });
                // The feed-in progress bar is hidden once the 5-minute request reports done, and
                // shown otherwise.
                if(mainActivity.isFeedIn5MinRequestDone()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb_feed_in.setVisibility(GONE);
                        }
                    });
                }else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb_feed_in.setVisibility(VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Formats the date with the device's locale date format, then re-requests the log for
     * whichever detail child is showing. Nothing is requested while the selector itself is shown.
     */
    public void notifyDateChange(){

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mainActivity.getApplicationContext());
        dateLabel.setText(dateFormat.format(mainActivity.errors_log_date.getTime()));

        if(vf.getDisplayedChild() == 1) {
            requestFaults();
        }else if(vf.getDisplayedChild() == 2) {
            requestFeedInLog();
        }
    }

    /**
     * Placers are rebuilt only on the first draw or after a size change. In portrait the chart
     * takes the top half and info the bottom half; in landscape the chart takes the left half and
     * info the right half. For example, a 1080x1920 portrait clip puts the chart at y 0..960 and
     * info at y 960..1920.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(clipBounds);
        float W = (float)clipBounds.width();
        float H = (float)clipBounds.height();
        if(infoPlacer==null || viewWidth!=W || viewHeight!=H) {
            viewWidth = W;
            viewHeight = H;
            orientation = getResources().getConfiguration().orientation;

            infoPlacer = new ImagePlacer(getContext(), getResources(), R.drawable.info);
            chartPlacer = new ImagePlacer(getContext(), getResources(), R.drawable.chart);
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                chartPlacer.setBounds(0.0f, 0.f, W, H/2f, 0.7f, 0.1f, 0.1f);
                infoPlacer.setBounds(0.0f, H/2f, W, H, 0.7f, 0.1f, 0.1f);
            }else{
                chartPlacer.setBounds(0.0f, 0.0f, W/2.0f, H, 0.7f, 0.1f, 0.1f);
                infoPlacer.setBounds(W/2.0f, 0.0f,  W, H, 0.7f, 0.1f, 0.1f);
            }
        }

        // Each panel background uses the highlight colour when it is selected and the orange
        // colour otherwise: info is highlighted at 2 and chart at 1.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if(selectedPanel == 2){
            paint.setColor(ContextCompat.getColor(getContext(), R.color.controlHighlight));
        }else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.orange_button));
        }
        paint.setStrokeWidth(2);
        infoPlacer.drawBackground(canvas, paint);

        if(selectedPanel == 1){
            paint.setColor(ContextCompat.getColor(getContext(), R.color.controlHighlight));
        }else{
            paint.setColor(ContextCompat.getColor(getContext(), R.color.orange_button));
        }
        chartPlacer.drawBackground(canvas, paint);
        // The icons are drawn after both backgrounds so they sit on top, each using the first
        // bitmap of its placer.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.orange_button));
        canvas.drawBitmap(infoPlacer.bitmaps.get(0), infoPlacer.srcRect, infoPlacer.destRect, paint);
        canvas.drawBitmap(chartPlacer.bitmaps.get(0), chartPlacer.srcRect, chartPlacer.destRect, paint);
    }

    /**
     * Gaining focus selects the chart panel and losing it clears the selection, followed by a
     * redraw.
     */
    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(gainFocus){
            selectedPanel = 1;
        }else{
            selectedPanel = 0;
        }
        invalidate();
    }

    /**
     * Left selects the chart panel and right selects the info panel, and centre opens the selected
     * one. Down is consumed with no change. Handled keys trigger a redraw and return true; any
     * other key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
            selectedPanel = 1;
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            selectedPanel = 2;
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
            // Only selection 1 opens the chart child and disables swiping. Selection 2, and also 0
            // (nothing selected), opens the fault list.
            if(selectedPanel==1){
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                vf.setDisplayedChild(2);
                mainActivity.swap_pages_enabled = false;
                requestFeedInLog();
            }else{
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                vf.setDisplayedChild(1);
                requestFaults();
            }
        }else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
            // consumed without action
        }else{
            return super.onKeyDown(keyCode, event);
        }

        invalidate();
        return true;
    }

    /**
     * Expects the Bundle built by onSaveInstanceState, so the key names must match. Flags are read
     * back by index over the current array lengths, and missing keys default to false. A missing
     * date keeps the current value.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle)state;
        final int displayedChild = bundle.getInt("displayed_child", 0);
        for(int i=0; i<mainActivity.array_5min_select.length; ++i)
            mainActivity.array_5min_select[i].selected = bundle.getBoolean("selected_" + i, false);
        for(int i=0; i<mainActivity.array_extras.length; ++i)
            mainActivity.array_extras[i].selected = bundle.getBoolean("extra_" + i, false);


        mainActivity.errors_log_date.setTimeInMillis(bundle.getLong("show_date", mainActivity.errors_log_date.getTimeInMillis()));
        // The child is applied twice. After 100 ms only the flipper and the action bar are
        // restored. After 2000 ms they are set again and the matching log request is issued.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vf.setDisplayedChild(displayedChild);
                if(vf.getDisplayedChild() == 2){
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    mainActivity.swap_pages_enabled = false;
                }else if(vf.getDisplayedChild() == 1) {
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                }
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                vf.setDisplayedChild(displayedChild);
                if(vf.getDisplayedChild() == 2){
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    mainActivity.swap_pages_enabled = false;
                    requestFeedInLog();
                }else if(vf.getDisplayedChild() == 1) {
                    mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    requestFaults();
                }
            }
        }, 2000);
        // The parent view's state is stored as a nested parcelable under "superState".
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("displayed_child", vf.getDisplayedChild());
        bundle.putLong("show_date", mainActivity.errors_log_date.getTimeInMillis());
        for(int i=0; i<mainActivity.array_5min_select.length; ++i)
            bundle.putBoolean("selected_" + i, mainActivity.array_5min_select[i].selected);
        for(int i=0; i<mainActivity.array_extras.length; ++i)
            bundle.putBoolean("extra_" + i, mainActivity.array_extras[i].selected);
        return bundle;
    }

    /**
     * Runs on every motion event, not just on release. Any event whose point lies inside a panel
     * opens that panel's child and starts its request. The return value still comes from super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (infoPlacer.containsPoint(event.getX(), event.getY())) {
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            vf.setDisplayedChild(1);
            requestFaults();
        } else if (chartPlacer.containsPoint(event.getX(), event.getY())) {
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            vf.setDisplayedChild(2);
            mainActivity.swap_pages_enabled = false;
            requestFeedInLog();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps a selected index to the array_5min_select entries whose parameter types are requested.
     * Some indices request a fixed pair and some request four entries. For example, index 20
     * requests entries 19 and 24, index 33 requests 29, 36, 31 and 28, and an index with no
     * branch, such as 5, requests only entry 5.
     */
    public void requestLog(int log_idx, int end_time_in_s){
        if(log_idx == 2) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[0].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[1].type), end_time_in_s);
        }
        else if(log_idx == 27) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[25].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[26].type), end_time_in_s);
        }
        else if(log_idx == 39) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[37].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[38].type), end_time_in_s);
        }
        else if(log_idx == 51) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[49].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[50].type), end_time_in_s);
        }

        else if(log_idx == 23) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[21].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[22].type), end_time_in_s);
        }
        else if(log_idx == 20) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[19].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[24].type), end_time_in_s);
        }

        else if(log_idx == 30) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[29].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[36].type), end_time_in_s);
        }
        else if(log_idx == 33){
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[29].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[36].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[31].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[28].type), end_time_in_s);
        }

        else if(log_idx == 42) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[41].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[48].type), end_time_in_s);
        }
        else if(log_idx == 45){
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[41].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[48].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[43].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[40].type), end_time_in_s);
        }

        else if(log_idx == 54) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[53].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[60].type), end_time_in_s);
        }

        else if(log_idx == 57) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[53].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[60].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[55].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[52].type), end_time_in_s);
        }

        else if(log_idx == 34) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[31].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[28].type), end_time_in_s);
        }

        else if(log_idx == 35) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[31].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[28].type), end_time_in_s);
        }
        else if(log_idx == 46) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[43].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[40].type), end_time_in_s);
        }
        else if(log_idx == 47) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[43].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[40].type), end_time_in_s);
        }

        else if(log_idx == 58) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[55].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[52].type), end_time_in_s);
        }
        else if(log_idx == 59) {
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[55].type), end_time_in_s);
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[52].type), end_time_in_s);
        }

        else
            requestPar(mainActivity.getParameterById(mainActivity.array_5min_select[log_idx].type), end_time_in_s);
    }

    /**
     * Null parameters are skipped. Otherwise the parameter is queued, given the end time as its
     * value, and flagged as requested and user-changed before being registered with dle.
     */
    public void requestPar(Parameter parameter, int end_time_in_s){
        if(parameter != null){
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            mainActivity.addParameterToRequestQueue(parameter);
            parameter.setValue(end_time_in_s);
            parameter.requested = true;
            parameter.isUserChanged = true;    //to send to device
            mainActivity.dle.incRequestedParameter(parameter);
        }
    }

    /**
     * Refreshes the selectable elements from fiv.feed_view, notifies, and requests the forecast.
     * It then calls requestLog for each entry that is both selected and enabled, and shows the
     * feed-in progress bar. fiv must be non-null.
     */
    public void requestFeedInLog(int end_time_in_s){
        mainActivity.actualizeSelectableElements(fiv.feed_view);
        mainActivity.notifyDataSetChanged(0);
        mainActivity.request_forecast();
        for(int i=0; i < mainActivity.array_5min_select.length; ++i) {
            if(mainActivity.array_5min_select[i].selected && mainActivity.array_5min_select[i].enabled) {
                requestLog(i, end_time_in_s);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                pb_feed_in.setVisibility(VISIBLE);
            }
        });
    }

    public int getDisplayedChild(){
        return vf.getDisplayedChild();
    }

    /**
     * Uses the last second of the chosen day, in UTC, as the end of the requested range.
     */
    public void requestFeedInLog(){
        Date calDate = mainActivity.errors_log_date.getTime();
        int lastSec = toEndOfDaySeconds(calDate);
        requestFeedInLog(lastSec);
    }

    /**
     * Requests the fault log ending at 23:59:59 of errors_log_date, in that calendar's own time
     * zone. A clone is used so that the shared date is not changed.
     */
    public void requestFaults(){
        mainActivity.notifyDataSetChanged(0);
        Parameter cp = mainActivity.getParameterById(1865971388);
        Calendar calendar = (Calendar)mainActivity.errors_log_date.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        mainActivity.addParameterToRequestQueue(cp);
        cp.setValue((int) (calendar.getTimeInMillis()/1000));
        // If the newest listed fault lies after the requested day's end, the list belongs to a
        // later day and is cleared before new data arrives.
        if(mainActivity.errorsList.size() > 0) {
            if (mainActivity.errorsList.get(0).timestamp > cp.getIntValue()) {
                mainActivity.errorsList.clear();
            }
        }
        cp.requested = true;
        cp.isUserChanged = true;    //to send to device
        if(pb_fault != null){
            pb_fault.setVisibility(VISIBLE);
        }
    }

    /**
     * Must be called before any method that reads mainActivity, including onDraw's callers and the
     * input handlers.
     */
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Only this constructor, the one used for layout inflation, makes the view focusable, which
     * D-pad input needs.
     */
    public HistorySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint=new Paint();
        setFocusable(true);
    }

    public HistorySelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint=new Paint();
    }
}

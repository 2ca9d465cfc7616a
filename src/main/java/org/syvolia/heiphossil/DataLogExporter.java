/*
 * Exports selected log channels to a semicolon-separated text file in the app's external cache,
 * working on a background thread. startExport widens the chosen date range to a window and starts
 * run. run writes the header, then repeatedly asks activity.hs for older data, one bucket per
 * round, until every channel has reached the window start. Each round waits for notifyDataReceived
 * to empty requestedParameters, or for 30 seconds without a response. Finally it writes one row
 * per bucket from the array matching activity.hs.fiv.feed_view. Progress is read from the public
 * fields and from getRestSeconds and formatRestTime while the worker updates them.
 */
package org.syvolia.heiphossil;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Only startExport should start run, because run relies on the window and read_date that
 * startExport prepares.
 */
public class DataLogExporter implements Runnable {
    /**
     * The user's chosen range. Only the calendar day (or month/year) is used for the window, but
     * getProgressSeconds, getRemainingSeconds and getTotalSeconds use these exact instants.
     */
    public Calendar export_begin_date;
    public Calendar export_end_date;
    /**
     * The export range widened to whole units by startExport. Requests and written rows stop at
     * window_begin_date.
     */
    public Calendar window_begin_date;
    public Calendar window_end_date;
    /**
     * Starts at window_end_date and is then set, each round, to the newest timestamp received.
     * Because reading moves backward in time, it falls toward the window start as the export
     * proceeds.
     */
    public Calendar read_date;
    /**
     * False while run is working; set back to true when run finishes or catches one of its three
     * handled exceptions.
     */
    public boolean isReady;
    /**
     * Setting this to true from another thread ends the request loop after its current pass; the
     * rows gathered so far are still written to the file.
     */
    public boolean stopRead;
    public int readTimeout;
    public String lastMessage;
    public File outputFile;
    /**
     * Set by notifyDataReceived once every pending parameter has answered, or forced by the
     * 30-second timeout in run; it opens the next request round.
     */
    public boolean requestsDone;
    /**
     * Number of data rows (not counting the header) written by the last run, counted only after
     * the request loop ends.
     */
    public int exportedRowCount;
    public long startTimeMillis;
    /**
     * Parameters still awaited in the current round; contains no duplicates because
     * incRequestedParameter checks before adding.
     */
    public Vector<Parameter> requestedParameters;
    /**
     * Formats the Date column; run sets it to UTC so row times match the UTC ids.
     */
    public SimpleDateFormat dateTimeFormat;
    public MainActivity activity;
    public int stateCode = 1200; // setup state of the export screen, restored by saveDataLog

    /**
     * All calendars use UTC, so the hour, day and month fields set in startExport describe UTC
     * days and match the UTC formatters used for labels and rows.
     */
    public DataLogExporter(MainActivity activity){
        export_begin_date = Calendar.getInstance();
        export_end_date = Calendar.getInstance();
        window_begin_date = Calendar.getInstance();
        window_end_date = Calendar.getInstance();
        read_date = Calendar.getInstance();
        isReady = true;
        stopRead = false;
        readTimeout = 1200;
        lastMessage = "";
        requestsDone = false;
        exportedRowCount = 0;
        requestedParameters = new Vector<>();
        dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        this.activity = activity;
        export_begin_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        export_end_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        window_begin_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        window_end_date.setTimeZone(TimeZone.getTimeZone("UTC"));
        read_date.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    /**
     * Returns the number of items loaded so far for the current view: 0 uses feedInArray, 1 and 2
     * use dayArray, 3 uses monthArray and 4 uses yearArray. Any other view returns 0.
     */
    public int countFeedViewItems(){

        // Any exception while reading the activity's state, such as a missing hs or fiv, yields 0
        // instead of propagating.
        try{
            switch (activity.hs.fiv.feed_view) {
                case 0:
                    return activity.feedInArray.size();
                // View 1 deliberately shares view 2's day array.
                case 1:

                case 2:
                    return activity.dayArray.size();
                case 3:
                    return activity.monthArray.size();
                case 4:
                    return activity.yearArray.size();
                default:
                    return 0;
            }
        }catch (Exception e){

        }
        return 0;

    }

    // Combined channels report the latest timestamp of their sources, or 0 while any source has none.
    public int computeSelectMax(int index)
    {
        // For example, at index 2 with sources [0]=1000 and [1]=1300 the result is 1300, but if
        // [1] is still 0 the result is 0. Indexes 34 and 35 share the same three sources, as do
        // 46/47 and 58/59.
        switch (index) {
            case 2: return maxNonZeroPair(activity.array_5min_select[0].receivedTimestamp,activity.array_5min_select[1].receivedTimestamp);
            case 20: return maxNonZeroPair(activity.array_5min_select[19].receivedTimestamp,activity.array_5min_select[24].receivedTimestamp);
            case 23: return maxNonZeroPair(activity.array_5min_select[22].receivedTimestamp,activity.array_5min_select[21].receivedTimestamp);
            case 27: return maxNonZeroPair(activity.array_5min_select[25].receivedTimestamp,activity.array_5min_select[26].receivedTimestamp);
            case 30: return maxNonZeroPair(activity.array_5min_select[29].receivedTimestamp,activity.array_5min_select[36].receivedTimestamp);
            case 33: return maxOfFour(
                    activity.array_5min_select[30].receivedTimestamp,
                    activity.array_5min_select[28].receivedTimestamp,
                    activity.array_5min_select[36].receivedTimestamp,
                    activity.array_5min_select[31].receivedTimestamp);
            case 34:
            case 35: return maxOfThree(
                    activity.array_5min_select[28].receivedTimestamp,
                    activity.array_5min_select[36].receivedTimestamp,
                    activity.array_5min_select[31].receivedTimestamp);
            case 39: return maxNonZeroPair(activity.array_5min_select[37].receivedTimestamp,activity.array_5min_select[38].receivedTimestamp);
            case 42: return maxNonZeroPair(activity.array_5min_select[41].receivedTimestamp,activity.array_5min_select[48].receivedTimestamp);
            case 45: return maxOfFour(
                    activity.array_5min_select[42].receivedTimestamp,
                    activity.array_5min_select[40].receivedTimestamp,
                    activity.array_5min_select[48].receivedTimestamp,
                    activity.array_5min_select[43].receivedTimestamp);
            case 46:
            case 47: return maxOfThree(
                    activity.array_5min_select[40].receivedTimestamp,
                    activity.array_5min_select[48].receivedTimestamp,
                    activity.array_5min_select[43].receivedTimestamp);
            case 51: return maxNonZeroPair(activity.array_5min_select[49].receivedTimestamp,activity.array_5min_select[50].receivedTimestamp);
            case 54: return maxNonZeroPair(activity.array_5min_select[53].receivedTimestamp,activity.array_5min_select[60].receivedTimestamp);
            case 57: return maxOfFour(
                    activity.array_5min_select[54].receivedTimestamp,
                    activity.array_5min_select[52].receivedTimestamp,
                    activity.array_5min_select[60].receivedTimestamp,
                    activity.array_5min_select[55].receivedTimestamp);
            case 58:
            case 59: return maxOfThree(
                    activity.array_5min_select[52].receivedTimestamp,
                    activity.array_5min_select[60].receivedTimestamp,
                    activity.array_5min_select[55].receivedTimestamp);
            default:
                return activity.array_5min_select[index].receivedTimestamp;
        }
    }

    /**
     * Returns the label of the highest-indexed item of the current view's array whose id (in
     * seconds) lies at or after the window start. The format is chosen by granularity. Returns ""
     * when no item qualifies or the view is unknown.
     */
    public String formatWindowStartLabel()
    {
        switch (activity.hs.fiv.feed_view) {
            case 3:
                for (int i = activity.monthArray.size() - 1; i >= 0; i--) {
                    FeedInObject temp_fiobj = activity.monthArray.get(i);
                    // window_begin_date is in milliseconds and ids are in seconds, so the window
                    // start is divided by 1000 before comparing.
                    if (temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                        SimpleDateFormat loc_dateFormat = new SimpleDateFormat("MM.yyyy");
                        loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                    }
                }
                break;
            case 4:
                for (int i = activity.yearArray.size() - 1; i >= 0; i--) {
                    FeedInObject temp_fiobj = activity.yearArray.get(i);
                    if (temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                        SimpleDateFormat loc_dateFormat = new SimpleDateFormat("yyyy");
                        loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                    }
                }
                break;
            case 1:
            case 2:
                for (int i = activity.dayArray.size() - 1; i >= 0; i--) {
                    FeedInObject temp_fiobj = activity.dayArray.get(i);
                    if (temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                        SimpleDateFormat loc_dateFormat = new SimpleDateFormat("dd.MM.yy");
                        loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                    }
                }
                break;
            case 0:
                for (int i = activity.feedInArray.size() - 1; i >= 0; i--) {
                    FeedInObject temp_fiobj = activity.feedInArray.get(i);
                    if (temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                        SimpleDateFormat loc_dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
                        loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                    }
                }
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Returns the label of the item at index 0 of the current view's array, using the same
     * per-view formats as formatWindowStartLabel. Returns "" for an empty array or an unknown
     * view.
     */
    public String formatFirstItemLabel()
    {
        switch (activity.hs.fiv.feed_view) {
            case 0:
                if(activity.feedInArray.size() > 0) {
                    FeedInObject temp_fiobj = activity.feedInArray.get(0);
                    SimpleDateFormat loc_dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
                    loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                }
                break;
            case 1:
            case 2:
                if(activity.dayArray.size() > 0) {
                    FeedInObject temp_fiobj = activity.dayArray.get(0);
                    SimpleDateFormat loc_dateFormat = new SimpleDateFormat("dd.MM.yy");
                    loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                }
                break;
            case 3:
                if(activity.monthArray.size() > 0) {
                    FeedInObject temp_fiobj = activity.monthArray.get(0);
                    SimpleDateFormat loc_dateFormat = new SimpleDateFormat("MM.yyyy");
                    loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                }
                break;
            case 4:
                if(activity.yearArray.size() > 0) {
                    FeedInObject temp_fiobj = activity.yearArray.get(0);
                    SimpleDateFormat loc_dateFormat = new SimpleDateFormat("yyyy");
                    loc_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return loc_dateFormat.format(new Date(temp_fiobj.id * 1000L));
                }
                break;
            default: break;
        }
        return "";
    }

    /**
     * Registers a parameter whose answer the current round must wait for; adding it twice has no
     * effect.
     */
    public void incRequestedParameter(Parameter parameter){
        if(!requestedParameters.contains(parameter))requestedParameters.add(parameter);
    }

    /**
     * Estimates the seconds still needed: the buckets between read_date and export_begin_date,
     * times the average elapsed seconds per item received so far. Returns -1 before any item has
     * arrived, which also avoids dividing by zero.
     */
    public int getRestSeconds(){
        if(countFeedViewItems() == 0) return -1;
        // Bucket length in seconds: 300 for view 0 and unknown views, one day for views 1 and 2,
        // 30 days for view 3, and 365 days for view 4.
        int fvd = 300;
        switch (activity.hs.fiv.feed_view){
            case 3 : fvd = 30*24*3600;break;
            case 4 : fvd = 365*24*3600;break;
            case 1 :

            case 2 : fvd = 24*3600;
            default: break;
        }
        // Integer arithmetic, left to right. In view 0, 86400 progress seconds give 288 buckets;
        // with 60 seconds elapsed and 144 items the result is 288*60/144 = 120.
        return (getProgressSeconds()/fvd)*getElapsedSeconds()/countFeedViewItems();
    }

    /**
     * Turns getRestSeconds into text. A negative value gives the unknown string, under 60 seconds
     * the less-than-a-minute string, under an hour minutes with their unit string, under a day "h
     * m", and otherwise "d h".
     */
    public String formatRestTime(Context context)
    {
        int secs = getRestSeconds();
        if(secs < 0) return context.getString(R.string.unknown_rest_time);
        if(secs < 60) return context.getString(R.string.less_1_min_rest_time);
        int mins = secs/60;
        if(mins < 60){
            return String.format("%d %s",mins,context.getString(R.string.rest_time_m));
        }
        // For example, 90061 seconds give 1501 minutes, so 1 minute and 25 hours, which becomes "1
        // d 1 h".
        int min = mins % 60;
        int hours = mins/60;
        if(hours <24){
            return String.format("%d h %d m",hours,min);
        }
        int horus = hours % 24;
        int days = hours/24;
        return String.format("%d d %d h",days,horus);

    }

    /**
     * Called as each answer arrives. When no parameter is left pending, the round is marked done;
     * this also happens if the list was already empty.
     */
    public void notifyDataReceived(Parameter parameter){
        if(requestedParameters.contains(parameter))requestedParameters.remove(parameter);
        if(requestedParameters.isEmpty())requestsDone = true;
    }

    /**
     * Starts a new round with nothing pending. It must run before new requests, or requestsDone
     * left over from an earlier round would skip the wait.
     */
    public final void resetRequests(){
        requestsDone = false;
        requestedParameters.clear();
    }

    /**
     * Stores value as the received timestamp of the channel and of every source channel that
     * computeSelectMax reads for it. Run writes 0 here before each request, so a combined channel
     * reports 0 until all of its sources have answered again.
     */
    public void setSelectValue(int index,int value)
    {
        switch (index) {
            case 2:
                activity.array_5min_select[2].receivedTimestamp = value;
                activity.array_5min_select[0].receivedTimestamp = value;
                activity.array_5min_select[1].receivedTimestamp = value;
                break;

            case 20:
                activity.array_5min_select[20].receivedTimestamp = value;
                activity.array_5min_select[19].receivedTimestamp = value;
                activity.array_5min_select[24].receivedTimestamp = value;
                break;

            case 23:
                activity.array_5min_select[23].receivedTimestamp = value;
                activity.array_5min_select[22].receivedTimestamp = value;
                activity.array_5min_select[21].receivedTimestamp = value;
                break;

            case 27:
                activity.array_5min_select[27].receivedTimestamp = value;
                activity.array_5min_select[25].receivedTimestamp = value;
                activity.array_5min_select[26].receivedTimestamp = value;
                break;

            // Because of the fall-through, index 30 also sets 33 and 33's sources 28 and 31,
            // besides its own sources 29 and 36.
            case 30:
                activity.array_5min_select[30].receivedTimestamp = value;
                activity.array_5min_select[29].receivedTimestamp = value;
                activity.array_5min_select[36].receivedTimestamp = value;
                // falls through to 33
            case 33:
                activity.array_5min_select[33].receivedTimestamp = value;
                activity.array_5min_select[30].receivedTimestamp = value;
                activity.array_5min_select[28].receivedTimestamp = value;
                activity.array_5min_select[36].receivedTimestamp = value;
                activity.array_5min_select[31].receivedTimestamp = value;
                break;

            case 34:
            case 35:
                activity.array_5min_select[34].receivedTimestamp = value;
                activity.array_5min_select[35].receivedTimestamp = value;
                activity.array_5min_select[28].receivedTimestamp = value;
                activity.array_5min_select[36].receivedTimestamp = value;
                activity.array_5min_select[31].receivedTimestamp = value;
                break;

            case 39:
                activity.array_5min_select[39].receivedTimestamp = value;
                activity.array_5min_select[37].receivedTimestamp = value;
                activity.array_5min_select[38].receivedTimestamp = value;
                break;

            case 42:
                activity.array_5min_select[42].receivedTimestamp = value;
                activity.array_5min_select[41].receivedTimestamp = value;
                activity.array_5min_select[48].receivedTimestamp = value;
                break;

            case 45:
                activity.array_5min_select[45].receivedTimestamp = value;
                activity.array_5min_select[42].receivedTimestamp = value;
                activity.array_5min_select[40].receivedTimestamp = value;
                activity.array_5min_select[48].receivedTimestamp = value;
                activity.array_5min_select[43].receivedTimestamp = value;
                break;

            case 46:
            case 47:
                activity.array_5min_select[46].receivedTimestamp = value;
                activity.array_5min_select[47].receivedTimestamp = value;
                activity.array_5min_select[40].receivedTimestamp = value;
                activity.array_5min_select[48].receivedTimestamp = value;
                activity.array_5min_select[43].receivedTimestamp = value;
                break;

            case 51:
                activity.array_5min_select[51].receivedTimestamp = value;
                activity.array_5min_select[49].receivedTimestamp = value;
                activity.array_5min_select[50].receivedTimestamp = value;
                break;

            case 54:
                activity.array_5min_select[54].receivedTimestamp = value;
                activity.array_5min_select[53].receivedTimestamp = value;
                activity.array_5min_select[60].receivedTimestamp = value;
                break;

            case 57:
                activity.array_5min_select[57].receivedTimestamp = value;
                activity.array_5min_select[54].receivedTimestamp = value;
                activity.array_5min_select[52].receivedTimestamp = value;
                activity.array_5min_select[60].receivedTimestamp = value;
                activity.array_5min_select[55].receivedTimestamp = value;
                break;

            case 58:
            case 59:
                activity.array_5min_select[58].receivedTimestamp = value;
                activity.array_5min_select[59].receivedTimestamp = value;
                activity.array_5min_select[52].receivedTimestamp = value;
                activity.array_5min_select[60].receivedTimestamp = value;
                activity.array_5min_select[55].receivedTimestamp = value;
                break;
            default:
                break;
        }
        // Also covers the default case, where the channel has no sources.
        activity.array_5min_select[index].receivedTimestamp = value;
    }

    /**
     * Prepares the window and starts the worker thread. Nothing stops a second call while a
     * previous export is still running.
     */
    public void startExport(){
        window_begin_date.setTime(export_begin_date.getTime());
        // The window starts at 00:00:00 UTC of the begin day and ends at 23:59:59 UTC of the end
        // day; milliseconds are left as they were.
        window_begin_date.set(Calendar.HOUR_OF_DAY,0);
        window_begin_date.set(Calendar.MINUTE,0);
        window_begin_date.set(Calendar.SECOND,0);

        window_end_date.setTime(export_end_date.getTime());
        window_end_date.set(Calendar.HOUR_OF_DAY,23);
        window_end_date.set(Calendar.MINUTE,59);
        window_end_date.set(Calendar.SECOND,59);
        // In month view both window ends are moved to the first of their month. In year view both
        // are moved to 1 February of their year, keeping the times set above.
        switch (activity.hs.fiv.feed_view){
            case 3:
                window_begin_date.set(Calendar.DAY_OF_MONTH,1);
                window_end_date.set(Calendar.DAY_OF_MONTH,1);

                break;
            case 4:
                window_begin_date.set(Calendar.DAY_OF_MONTH,1);
                window_begin_date.set(Calendar.MONTH,Calendar.FEBRUARY);
                window_end_date.set(Calendar.DAY_OF_MONTH,1);
                window_end_date.set(Calendar.MONTH,Calendar.FEBRUARY);
                break;
            default: break;
        }
        // Reading starts at the newest end of the window and works backward.
        read_date.setTime(window_end_date.getTime());
        stopRead = false;
        Thread thread = new Thread(this);
        thread.start();

    }

    @Override
    public void run() {
        startTimeMillis = System.currentTimeMillis();
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        isReady = false;
        try {
            // The result of mkdir is not checked. FileOutputStream replaces any datalog.txt left
            // by an earlier export.
            File sharedir = new File(activity.getExternalCacheDir(),"share");
            sharedir.mkdir();
            outputFile = new File(sharedir.getPath(),"datalog.txt");
            FileOutputStream fOut = new FileOutputStream(outputFile);
            OutputStreamWriter fileOutputStreamWriter = new OutputStreamWriter(fOut);
            fileOutputStreamWriter.write("Date");
            // The first request time for every channel; its value comes from activity.hs based on
            // the window end.
            int lowest_index = activity.hs.toEndOfDaySeconds(read_date.getTime());
            for(int i = 0; i < activity.array_5min_select.length;i++){
                if(activity.array_5min_select[i].selected){
                    // The view's array is cleared before fresh data is requested. This only
                    // happens when at least one channel is selected.
                    switch (activity.hs.fiv.feed_view){
                        case 0:
                            activity.feedInArray.clear();
                            // Axis bit 0x20 marks a channel as available in view 0; 0x40, 0x80 and
                            // 0x100 serve views 1/2, 3 and 4. Channels without the bit get no
                            // column and no requests.
                            if((activity.array_5min_select[i].axis & 0x20) == 0)continue;
                            break;
                        case 1:
                        case 2:
                            activity.dayArray.clear();
                            if((activity.array_5min_select[i].axis & 0x40) == 0)continue;
                            break;
                        case 3:
                            activity.monthArray.clear();
                            if((activity.array_5min_select[i].axis & 0x80) == 0)continue;
                            break;
                        case 4:
                            activity.yearArray.clear();
                            if((activity.array_5min_select[i].axis & 0x100) == 0)continue;
                            break;
                        default:break;
                    }

                    fileOutputStreamWriter.write(";"+activity.array_5min_select[i].label);
                    // Zeroing the received timestamps makes computeSelectMax report 0 until fresh
                    // data arrives, so old values cannot count as answers.
                    activity.array_5min_select[i].requestTimestamp = lowest_index;
                    setSelectValue(i,0);
                    activity.array_5min_select[i].retryCount = 0;
                }
            }

            fileOutputStreamWriter.write("\n");
            activity.errors_log_date.setTime(read_date.getTime());
            // Pending state is cleared before the first log request is sent, so its answers are
            // counted against an empty list.
            resetRequests();
            activity.hs.requestFeedInLog();
            long read_timer = System.currentTimeMillis();
            boolean continueRead = true;
            // Each pass either waits for the current round or evaluates it and issues the next
            // requests. The loop ends when no channel needed another request, or when stopRead is
            // set.
            while(continueRead && !stopRead){
                if(!requestsDone){
                    // A round is forced complete only after 30 seconds have passed since it
                    // started and also since activity.lastDataLogResponse; channels that did not
                    // answer then go through the retry branch below.
                    if(System.currentTimeMillis() - read_timer > 30000
                            && (System.currentTimeMillis() - activity.lastDataLogResponse) > 30000){
                        requestsDone = true;
                        read_timer = System.currentTimeMillis();
                        continue;
                    }
                    try {
                        // Polls every 100 ms. An interrupt is ignored and the loop simply checks
                        // again.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // max will hold the newest timestamp received this round. continueRead stays false
                // unless some channel still needs an earlier bucket.
                int max = 0;
                requestsDone = false;
                continueRead = false;
                for(int i = 0; i < activity.array_5min_select.length;i++) {
                    if (!activity.array_5min_select[i].selected) continue;
                    int divider = 0;
                    switch (activity.hs.fiv.feed_view) {
                        case 0:
                            if ((activity.array_5min_select[i].axis & 0x20) == 0) continue;
                            // Negative step of one bucket, added to the received timestamp to
                            // request the bucket before it. Month view uses 29 days here, while
                            // getRestSeconds uses 30.
                            divider = -300;
                            break;
                        case 1:
                        case 2:
                            if ((activity.array_5min_select[i].axis & 0x40) == 0) continue;
                            divider = -24 * 3600;
                            break;
                        case 3:
                            if ((activity.array_5min_select[i].axis & 0x80) == 0) continue;
                            divider = -29*24*3600;
                            break;
                        case 4:
                            if ((activity.array_5min_select[i].axis & 0x100) == 0) continue;
                            divider = -365*24*3600;
                            break;
                        default:break;
                    }
                    int compensated_timestamp = computeSelectMax(i);
                    // An answer counts only if it is non-zero and not newer than what was
                    // requested. For example, with view 0, a request for 1000500 answered with
                    // 1000200 moves the next request to 1000200 - 300 = 999900.
                    if(compensated_timestamp != 0 && compensated_timestamp <= activity.array_5min_select[i].requestTimestamp){
                        if (max < compensated_timestamp) max = compensated_timestamp;
                        activity.array_5min_select[i].requestTimestamp = compensated_timestamp;
                        activity.array_5min_select[i].requestTimestamp += divider;
                        activity.array_5min_select[i].retryCount = 0;
                    } else {
                        // Without a valid answer the same timestamp is requested again. After more
                        // than 10 misses the channel is skipped, until a later valid answer resets
                        // the count.
                        if(++activity.array_5min_select[i].retryCount > 10){
                            continue;
                        }
                    }
                    // Requests continue only while the channel's next timestamp is still inside
                    // the window, so each channel stops on its own once it passes
                    // window_begin_date.
                    if (activity.array_5min_select[i].requestTimestamp >= (window_begin_date.getTime().getTime() / 1000)) {
                        setSelectValue(i, 0);
                        continueRead = true;
                        activity.hs.requestLog(i, activity.array_5min_select[i].requestTimestamp);

                    }
                }
                // Moves the progress point to this round's newest answer. It becomes the epoch
                // when no channel answered.
                read_date.setTime(new Date(max*1000L));
                // After the last round, read_date is pushed forward by one bucket.
                if(!continueRead)switch (activity.hs.fiv.feed_view) {
                    case 0:
                        read_date.add(Calendar.MINUTE,5);
                        break;
                    case 1:

                    case 2:
                        read_date.add(Calendar.DAY_OF_YEAR,1);
                        break;
                    case 3:
                        read_date.add(Calendar.MONTH,1);
                        break;
                    case 4:
                        read_date.add(Calendar.YEAR,1);
                        break;
                    default:break;
                }
            }
            // Writes rows from the highest array index down to 0. Columns follow channel index
            // order with the same selected and axis test as the header, so values line up with the
            // header labels.
            exportedRowCount = 0;
            switch(activity.hs.fiv.feed_view){
                case 0:
                    for (int i = activity.feedInArray.size() - 1; i >= 0 ; i--) {
                        FeedInObject temp_fiobj = activity.feedInArray.get(i);

                        // Buckets that start before the window are dropped; ids are seconds.
                        if(temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                            String entryDate = dateTimeFormat.format(new Date(temp_fiobj.id * 1000L));
                            boolean skip = false;
                            // A row is written only if every exported channel has data for that
                            // bucket. One missing value drops the whole row.
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x20) == 0)continue;
                                if(!activity.hs.fiv.isDataExists(temp_fiobj,j)){
                                    skip = true;
                                    break;
                                }
                            }
                            if(skip)continue;
                            exportedRowCount++;
                            fileOutputStreamWriter.write(entryDate);
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x20) == 0)continue;
                                // Any comma in the value text is turned into a dot, so the decimal
                                // separator cannot clash with the field separator.
                                fileOutputStreamWriter.write(";"+String.valueOf(activity.hs.fiv.combData(temp_fiobj, j)).replace(",", "."));
                            }
                            // Data rows end with CRLF.
                            fileOutputStreamWriter.write("\r\n");
                        }
                    }
                    break;
                case 1:
                case 2:
                    // Same rules as view 0, using the day array and axis bit 0x40.
                    for (int i = activity.dayArray.size() - 1; i >= 0 ; i--) {
                        FeedInObject temp_fiobj = activity.dayArray.get(i);

                        if(temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                            String entryDate = dateTimeFormat.format(new Date(temp_fiobj.id * 1000L));
                            boolean skip = false;
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x40) == 0)continue;
                                if(!activity.hs.fiv.isDataExists(temp_fiobj,j)){
                                    skip = true;
                                    break;
                                }
                            }
                            if(skip)continue;
                            exportedRowCount++;
                            fileOutputStreamWriter.write(entryDate);
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x40)== 0)continue;
                                fileOutputStreamWriter.write(";"+String.valueOf(activity.hs.fiv.combData(temp_fiobj,j)).replace(",","."));
                            }
                            fileOutputStreamWriter.write("\r\n");
                        }
                    }
                    break;
                case 3:
                    // Same rules, using the month array and axis bit 0x80.
                    for (int i = activity.monthArray.size() - 1; i >= 0 ; i--) {
                        FeedInObject temp_fiobj = activity.monthArray.get(i);

                        if(temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                            String entryDate = dateTimeFormat.format(new Date(temp_fiobj.id * 1000L));
                            boolean skip = false;
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x80) == 0)continue;
                                if(!activity.hs.fiv.isDataExists(temp_fiobj,j)){
                                    skip = true;
                                    break;
                                }
                            }
                            if(skip)continue;
                            exportedRowCount++;
                            fileOutputStreamWriter.write(entryDate);
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x80)== 0)continue;
                                fileOutputStreamWriter.write(";"+String.valueOf(activity.hs.fiv.combData(temp_fiobj,j)).replace(",","."));
                            }
                            fileOutputStreamWriter.write("\r\n");
                        }
                    }
                    break;
                case 4:
                    // Same rules, using the year array and axis bit 0x100.
                    for (int i = activity.yearArray.size() - 1; i >= 0 ; i--) {
                        FeedInObject temp_fiobj = activity.yearArray.get(i);

                        if(temp_fiobj.id >= (window_begin_date.getTime().getTime() / 1000)) {
                            String entryDate = dateTimeFormat.format(new Date(temp_fiobj.id * 1000L));
                            boolean skip = false;
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x100) == 0)continue;
                                if(!activity.hs.fiv.isDataExists(temp_fiobj,j)){
                                    skip = true;
                                    break;
                                }
                            }
                            if(skip)continue;
                            exportedRowCount++;
                            fileOutputStreamWriter.write(entryDate);
                            for(int j = 0; j < temp_fiobj.values.length;j++){
                                if(!activity.array_5min_select[j].selected || (activity.array_5min_select[j].axis & 0x100)== 0)continue;
                                fileOutputStreamWriter.write(";"+String.valueOf(activity.hs.fiv.combData(temp_fiobj,j)).replace(",","."));
                            }
                            fileOutputStreamWriter.write("\r\n");
                        }
                    }
                    break;
                default:break;
            }
            // Closing flushes the writer. It is reached only when every write succeeded.
            fileOutputStreamWriter.close();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        // Tells observers the export has ended, whether it succeeded or was stopped by a handled
        // error.
        isReady = true;
    }

    /**
     * Seconds since run began. getRestSeconds uses it as the time spent so far.
     */
    public int getElapsedSeconds(){
        return (int)((System.currentTimeMillis() - startTimeMillis) / 1000l);
    }

    /**
     * Current progress point in whole seconds since the epoch (UTC).
     */
    public int getReadDateSeconds(){
        return (int)(read_date.getTimeInMillis() / 1000l);
    }

    public int getExportedRowCount(){
        return exportedRowCount;
    }

    /**
     * Seconds from the current read point up to the exact export end; this grows as reading moves
     * backward.
     */
    public int getRemainingSeconds(){
        return (int)(export_end_date.getTimeInMillis() / 1000l - getReadDateSeconds());
    }

    /**
     * Length of the chosen range in seconds, measured on the exact instants rather than the
     * widened window.
     */
    public int getTotalSeconds(){
        return (int)((export_end_date.getTimeInMillis() - export_begin_date.getTimeInMillis())/1000);
    }

    /**
     * Seconds between the exact export begin and the read point. Because reading moves backward,
     * this shrinks toward zero (or below) as the export proceeds.
     */
    public int getProgressSeconds(){
        return (int)(getReadDateSeconds() - (export_begin_date.getTimeInMillis() / 1000l));
    }

    /**
     * Treats 0 as "no data": returns 0 if either input is 0, otherwise the larger value. For
     * example, (1000, 1300) gives 1300 and (1000, 0) gives 0.
     */
    public int maxNonZeroPair(int ai, int aj){
        if(ai == 0 || aj == 0)return 0;
        return Math.max(ai,aj);
    }

    /**
     * Chains the pairwise rule, so any zero input gives 0. For example, (5, 0, 9) becomes
     * maxNonZeroPair(0, 9), which is 0.
     */
    public int maxOfThree(int ai,int aj,int ak){
        return maxNonZeroPair(maxNonZeroPair(ai,aj),ak);
    }

    /**
     * Same chaining over four inputs: the largest value, or 0 as soon as any source has no
     * timestamp.
     */
    public int maxOfFour(int ai,int aj,int ak,int al){
        return maxNonZeroPair(maxOfThree(ai,aj,ak),al);
    }

}

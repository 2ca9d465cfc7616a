/*
 * Reads stored recordings from the device over the flash_mem parameter and shows them as
 * selectable charts. run is a state machine meant for a worker thread: it writes a request into
 * the parameter's char array, hands the parameter to the activity as a priority update, then polls
 * isUpdated until a reply arrives or 500 ms pass. A first request lists the recordings, and each
 * new one gets a BlackBoxCollection and a toggle button. The samples are then fetched block by
 * block and finally rotated by sortData. setChartView and activateChartView must run first, so
 * that cv and the button layout exist when run and the posted UI tasks use them.
 */
package org.syvolia.heiphossil.chart;

import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.syvolia.heiphossil.MainActivity;
import org.syvolia.heiphossil.Parameter;
import org.syvolia.heiphossil.R;

public class BlackBoxDB implements Runnable, ExternalDrawer {

    public boolean alive = false;
    public ChartView cv;
    public MainActivity activity;

    public Parameter flashMemParameter;

    /**
     * Keyed by the recording's UTC time stamp text, which is also the button label; a recording
     * whose text is already present is not read again.
     */
    public HashMap<String, BlackBoxCollection> collections = new HashMap<>();
    public int collectionCount = 0;
    public LinearLayout collectionLayout;
    /**
     * Kept in the order the buttons were created; index 0 is the one checkFirstButton selects.
     */
    public ArrayList<ToggleButton> collectionButtons = new ArrayList<>();

    /**
     * Created with the constructing thread's looper, so posted tasks run on that thread; run uses
     * it to touch views from the worker.
     */
    public Handler handler = new Handler();

    public String ip_address = null;

    public BlackBoxDB(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Makes the buttons act as a single choice: checking one shows its collection's charts and
     * unchecks every other button. Unchecking re-enters this listener with isChecked false, which
     * does nothing, so the calls do not cascade.
     */
    private void onCollectionToggled(CompoundButton button, boolean isChecked) {
        if (isChecked) {

            if (collections.containsKey(button.getText())) {
                Log.i("Heiphoss", "show collection: " + button.getText());
                cv.setCharts(collections.get(button.getText()).charts);
                cv.invalidate();
            }

            // uncheck all others if is checked
            for (ToggleButton b : collectionButtons) {
                if (b == button) {
                    continue;
                }
                else {
                    b.setChecked(false);
                }
            }
        }

    }

    /**
     * Runs on the handler's thread; collectionLayout is set only by activateChartView, so that
     * must have run first.
     */
    private void addCollectionButton(ToggleButton button) {
        collectionLayout.addView(button);
        cv.invalidate();
    }

    public void activateChartView() {
        cv.setExternalDrawer(this);
        collectionLayout = (LinearLayout) activity.findViewById(R.id.select_collection_layout);
    }

    /**
     * Setting alive to false ends run at its next loop check. The button views are removed later
     * on the handler thread, and only if the layout was ever looked up.
     */
    public void clear() {
        alive = false;
        collections.clear();
        collectionButtons.clear();
        cv.setCharts(null);
        if (collectionLayout != null) {
            handler.post(this::clearCollectionViews);
        }
    }

    /**
     * Decodes 32-bit word i of the reply, stored low byte first in four chars. k starts one past
     * the word and is pre-decremented, so chars 4i+3 down to 4i are shifted in and the highest
     * char becomes the most significant. For chars {32,0,0,0} at word 0 the result is 32. A
     * missing or too short array yields 0, so the command echo checks in run fail and the request
     * is repeated.
     */
    public int readArray4(int i) {
        int k = (i + 1) * 4;
        int r = 0;

        if (flashMemParameter.array == null || flashMemParameter.array.length < k) {
            return 0;
        }

        for (int j=0; j<4; j++) {
            r = (r << 8) | flashMemParameter.array[--k];
        }
        return r;
    }


    @Override
    public void run() {
        // Looked up on every start, so each run works on the activity's current flash_mem
        // parameter.
        flashMemParameter = activity.getParameterById("flash_mem");
        alive = true;

        // States: 0 asks for the list, 1 waits for it, 2 asks for a data block, 3 waits for the
        // block and stores it, 4 finishes a collection or loops back to 2.
        int state = 0;

        long timeStamp = 0;

        ArrayList<BlackBoxCollection> workCollections = new ArrayList<>();
        BlackBoxCollection currentCollection = null;
        int workCollectionIdx = 0;

        int currentCollectionPtRead = 0;
        int dataIdx = 0;

        // Track the smallest loop-counter value of the collection being read and where it
        // occurred; -1 means no sample has been seen yet.
        int minVal = 0;
        int indexOfMinimum = -1;

        alive = true;
        while (alive) {
            switch(state) {
                case 0:
                    // Command 32 fits in a single four-char word.
                    flashMemParameter.array = new char[4];
                    set_array4(0, 32);
                    // isUpdated is cleared so that state 1 waits for it to become true again,
                    // rather than reading a reply from an earlier request.
                    flashMemParameter.isUpdated = false;
                    flashMemParameter.isUserChanged = true;
                    activity.setPriorityParameter(flashMemParameter);
                    timeStamp = System.currentTimeMillis();
                    state++;
                    Log.i("Heiphoss", "request collections info");
                    break;

                case 1:
                    long deltaTimeStamp1 = System.currentTimeMillis() - timeStamp;
                    if (flashMemParameter.isUpdated) {
                        // Reply layout: word 0 echoes 32, followed by the collection count,
                        // format, channels per sample and samples per collection, then one time
                        // stamp per collection starting at word 5.
                        if (readArray4(0) == 32) {
                            collectionCount = readArray4(1);
                            int format = readArray4(2);
                            int channels = readArray4(3);
                            int samples = readArray4(4);
                            Log.i("Heiphoss", "collections: " + collectionCount);
                            Log.i("Heiphoss", "format: " + format);
                            Log.i("Heiphoss", "channels: " + channels);
                            Log.i("Heiphoss", "data points: " + samples);

                            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy kk:mm:ss");
                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                            workCollections.clear();

                            for (int i = 0; i < collectionCount; i++) {
                                long timestamp = readArray4(i + 5);
                                Log.i("Heiphoss", "timestamp: " + timestamp);

                                // Time stamps are in seconds, hence the factor 1000 for Date. The
                                // formatted UTC text is both the map key and the button label, so
                                // two recordings in the same second share one entry.
                                String formattedDate = formatter.format(new Date(timestamp * 1000));

                                if (!collections.containsKey(formattedDate)) {
                                    BlackBoxCollection collection = new BlackBoxCollection(activity, samples, channels, format, timestamp);
                                    collection.index = i;
                                    collections.put(formattedDate, collection);
                                    workCollections.add(collection);
                                    currentCollection = collection;
                                    ToggleButton button = new ToggleButton(activity);
                                    button.setTextOff(formattedDate);
                                    button.setTextOn(formattedDate);
                                    button.setAlpha(0.6f);
                                    collectionButtons.add(button);
                                    button.setOnCheckedChangeListener(this::onCollectionToggled);
                                    // Button views are added on the handler thread, not here on
                                    // the worker.
                                    handler.post(() -> addCollectionButton(button));
                                }

                            }

                            // The first newly found collection is displayed only when no charts
                            // are shown yet.
                            if (cv.getCharts() == null && workCollections.size() > 0) {
                                handler.post(() -> setFirstCharts(workCollections));
                            }

                            if (collectionButtons.size() > 0) {
                                handler.post(this::checkFirstButton);
                            }

                            // Reading restarts at the first new collection, point 0.
                            workCollectionIdx = 0;
                            currentCollectionPtRead = 0;
                            indexOfMinimum = -1;

                            state++;

                        } else {
                            // something wrong?
                            Log.i("Heiphoss", "wrong response");
                            // A reply without the 32 echo, including one that is too short,
                            // restarts from the list request.
                            state = 0;
                        }
                    } else {
                        // check for timeout and retry
                        if (deltaTimeStamp1 > 500) {
                            // After more than 500 ms without a reply, the list request is sent
                            // again.
                            Log.i("Heiphoss", "flash_mem req col info timeout");
                            state = 0;
                        }
                        // Polling interval while waiting, so about five polls fit in the timeout.
                        sleepMillis(100);
                    }
                    break;

                // Once the last work collection is done, the loop ends and run returns; picking up
                // new recordings needs another run.
                case 2:

                    // all collections read?
                    if (workCollectionIdx >= workCollections.size()) {
                        Log.i("Heiphoss", "request collection done");
                        alive = false;
                        break;
                    }

                    currentCollection = workCollections.get(workCollectionIdx);
                    // Command 33 asks, in four words, for up to n_points samples of the collection
                    // index, starting at currentCollectionPtRead.
                    flashMemParameter.array = new char[16];
                    set_array4(0, 33);
                    set_array4(1, currentCollection.index);
                    set_array4(2, currentCollectionPtRead);
                    set_array4(3, currentCollection.n_points);
                    flashMemParameter.isUpdated = false;
                    flashMemParameter.isUserChanged = true;
                    activity.setPriorityParameter(flashMemParameter);
                    timeStamp = System.currentTimeMillis();
                    state++;
                    break;

                case 3:
                    long deltaTimeStamp2 = System.currentTimeMillis() - timeStamp;

                    if (flashMemParameter.isUpdated) {

                        // The reply must echo the command, collection index and start point, so a
                        // late answer to an earlier request is rejected and the block is requested
                        // again.
                        if (readArray4(0) == 33 && readArray4(1) == currentCollection.index && readArray4(2) == currentCollectionPtRead) {
                            int len = readArray4(3);
                            // Sample data starts at word 4, stored sample by sample with
                            // n_channels words each; channel 0 is an integer loop value and the
                            // others are float bit patterns.
                            dataIdx = 4;

                            for (int i=0; i < len; i++) {
                                for (int j=0; j < currentCollection.n_channels; j++) {
                                    if (j == 0) {
                                        int v = readArray4(dataIdx++);
                                        currentCollection.appendChartPoint(j, currentCollectionPtRead + i, v);
                                        // The first sample of a collection seeds the minimum at
                                        // index 0. Later samples replace it only when strictly
                                        // smaller, so ties keep the earliest index; loop values 7,
                                        // 8, 2, 3 give indexOfMinimum 2.
                                        if (indexOfMinimum < 0) {
                                            minVal = v;
                                            indexOfMinimum = 0;
                                        } else {
                                            if (minVal > v) {
                                                minVal = v;
                                                indexOfMinimum = currentCollectionPtRead + i;
                                            }
                                        }
                                    } else {
                                        currentCollection.appendChartPoint(j, currentCollectionPtRead + i, Float.intBitsToFloat(readArray4(dataIdx++)));
                                    }
                                }
                            }

                            // trigger chart UI redraw
                            cv.invalidate();

                            // Advances by the count the device actually returned, which may be
                            // less than requested.
                            currentCollectionPtRead += len;
                            state++;
                        } else {
                            // unexpected response, request again
                            state = 2;
                        }

                    } else {
                        // check for timeout and retry
                        if (deltaTimeStamp2 > 500) {
                            state = 2;
                        }
                        sleepMillis(100);
                    }
                    break;

                case 4:
                    // Once all points are in, the series are rotated so that the smallest loop
                    // value comes first, and the next collection starts at point 0. Otherwise the
                    // next block of this collection is requested.
                    if (currentCollectionPtRead >= currentCollection.n_points) {
                        // end current collection

                        currentCollection.sortData(indexOfMinimum);

                        // prepare next read
                        workCollectionIdx++;
                        currentCollectionPtRead = 0;
                        indexOfMinimum = -1;
                    }
                    // request the next data block
                    state = 2;
                    break;
            }
        }
    }

    /**
     * Stores val as word i, low byte first, one byte per char; this is the inverse of readArray4.
     * For val 33 at i = 0, the chars become 33, 0, 0, 0. Does nothing if the array cannot hold
     * word i.
     */
    public void set_array4(int i, int val) {
        int idx = i * 4;

        if (flashMemParameter.array == null || flashMemParameter.array.length < (idx + 4)) {
            return;
        }

        for (int j=0; j <4; j++) {
            flashMemParameter.array[idx++] = (char) (val & 0xff);
            val = val >> 8;
        }
    }

    private void clearCollectionViews() {
        collectionLayout.removeAllViews();
    }

    /**
     * Shows the first collection found in this listing.
     */
    private void setFirstCharts(ArrayList workCollections) {
        cv.setCharts(((BlackBoxCollection)workCollections.get(0)).charts);
    }

    /**
     * Checking the button fires onCollectionToggled, which shows that collection and unchecks the
     * rest.
     */
    private void checkFirstButton() {
        collectionButtons.get(0).setChecked(true);
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the caller's loop simply continues.
     */
    public void sleepMillis(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            return;
        }
    }

    public void setChartView(ChartView cv) {
        this.cv = cv;
    }

    /**
     * No extra drawing is added on top of black box charts.
     */
    @Override
    public void postDrawChart(ChartView cv) {

    }
}

/*
 * Draws a chart of the main activity's series over time: a filled line for the day view and
 * side-by-side bars for the week, month, year and total views, plus dashed half-hourly forecast
 * lines in the day view. Each onDraw marks both Y axes dirty, lets updateRange and drawExtras
 * widen the value and time ranges from the data, then recalcLayout turns those ranges into margins
 * and pixel scales before the grid, axes, series and finger hint are drawn. Index 0 of the
 * per-axis arrays is the left axis and index 1 the right one; a series' count field picks its
 * axis. Touch input pans, pinch-zooms into a manual scale, or swipes to move the activity's
 * selected date, while run() animates a finger hint and posts redraws.
 */
package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.view.MotionEventCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.TimeZone;

/**
 * A chart view that also serves as a spinner listener choosing the view mode, and as a Runnable
 * whose run() loops over frames of the finger hint animation.
 */
public class FeedInView extends View implements AdapterView.OnItemSelectedListener, Runnable {
	
	public MainActivity activity = null; // Main activity providing the data arrays and series selections
	/**
	 * Canvas of the current draw pass, stored by onDraw, updateRange and drawExtras; drawChart,
	 * drawAxes, drawGridAndLabels and drawDashedSeries draw onto it, so they are only meaningful
	 * during a draw pass.
	 */
	public Canvas canvas;

	public Paint linePaint = new Paint(); // paint to draw lines 
	public Paint fillPaint = new Paint(); // paint to draw fill data 
	public Paint backgroundPaint = new Paint(); // background color of "View" 
	public Paint axisPaint = new Paint(); // paint for axis
    public Paint gridPaint = new Paint(); // Paint for grid lines
    public Paint textPaint = new Paint();

    /**
     * Refreshed from the canvas clip bounds on each draw; its width and height drive every layout
     * and coordinate conversion.
     */
    public Rect clipRect = new Rect();
    /**
     * The clip rectangle grown by a quarter of its size on every side; plotted points are clamped
     * into it so off-screen points stay at bounded coordinates while lines still run out past the
     * visible edges.
     */
    public Rect expandedRect = new Rect();

    /**
     * Axis label size in pixels, chosen in recalcLayout from a dimension resource and capped so
     * the left labels fit.
     */
    public float textSize = 16;

    /**
     * While true, the next onDraw sets up density and paints; onItemSelected sets it again, and
     * run() waits for it to be false before starting the hint.
     */
    public boolean needsSetup = true;
    public float density;

	/**
	 * Pixels per axis unit for each axis, from recalcLayout in autofit mode or from the pinch
	 * gesture in manual mode.
	 */
	public float[] yScale = new float[2];		// in pixels per axis unit
    public float[] yStep = new float[2];		// grid step in axis units
    public float[] yMin = new float[2];        // in axis units
    public float[] yMax = new float[2];        // in axis units
	/**
	 * Subtracted from yMin and yMax by getMinY and getMaxY; ACTION_UP resets it to zero in autofit
	 * mode.
	 */
	public float[] panOffsetY = {0.0f, 0.0f}; // in Y axis units

    /**
     * Multiplied by zoomX in timeToX and xToTime.
     */
    public float scaleX;		// in pixels per second
    /**
     * Captured on ACTION_DOWN in autofit mode; a pinch never sets scaleX below it, so the user
     * cannot zoom out past the fitted view.
     */
    public float minScaleX; // scaleX value at the time of our pinch gesture start
    /**
     * Captured on ACTION_DOWN in autofit mode; clampRange keeps the manual time window inside
     * them.
     */
    public long lowerTimeBound, upperTimeBound; // Time range allowed while panning or zooming
    /**
     * Reset to 0 before the series are drawn and raised by the day view in drawChart;
     * drawDashedSeries reads it afterwards, so charts must be drawn first.
     */
    public int maxSeenTime; // Latest time of the drawn day data

    public int ySteps;	// for the left axis
    /**
     * Largest and smallest order of the visible, enabled series, found in onDraw; when they differ
     * the highest-order series move to the right axis and the right axis is drawn.
     */
    public int maxSelectedN;               // right axis is displayed if maxSelectedN!=minSelectedN
    public int minSelectedN;

    public float axisRight;
	/**
	 * Height reserved under the plot for time labels, twice the label text size.
	 */
	public float bottomMargin;
	/**
	 * Set to the full clip height by recalcLayout, which makes getMaxAxisY the top edge of the
	 * view.
	 */
	public float topMargin;

    public float axisLeft;

    /**
     * Used only for the autofit drag: it shifts the visible window without touching startTime and
     * endTime, and ACTION_UP puts it back to 0 so the view springs back.
     */
    public float panOffset = 0; // in X axis units, i.e. seconds

    /**
     * Epoch seconds of the left and right ends of the plot; in autofit mode updateRange and
     * drawExtras derive them from the data, in manual mode pan and pinch move them.
     */
    public long startTime;
    public long endTime;

    /**
     * Height of the plot area, the clip height minus bottomMargin.
     */
    public float plotHeight; // Height of area where actual plot data is drawn
    public float plotWidth;

    public Rect textBounds = new Rect();

    /**
     * Index 0 holds the first finger or the smaller corner of a pinch; index 1 holds the larger
     * pinch corner.
     */
    public float[] touchX = new float[2];
    public float[] touchY = new float[2];

    /**
     * Time of the last single tap; another ACTION_UP within 300 ms in the pan state counts as a
     * double tap.
     */
    public long lastTapTime = 0;

    /**
     * Set directly from the spinner position in onItemSelected, so the spinner items must be in
     * the order of the constants below.
     */
    public int feed_view = FEED_VIEW_DAY;
    public static final int FEED_VIEW_DAY = 0;
    public static final int FEED_VIEW_WEEK = 1;
    public static final int FEED_VIEW_MONTH = 2;
    public static final int FEED_VIEW_YEAR = 3;
    public static final int FEED_VIEW_TOTAL = 4;
    
    /**
     * One of the TOUCH_STATE constants declared near the end of the class.
     */
    public int touchState = 0;
    
    /**
     * Swapped between images by run() and drawn last in onDraw while the activity's show_finger
     * flag is set.
     */
    public Drawable fingerDrawable = null;
    /**
     * Created on the constructing thread; run() posts invalidate() through it.
     */
    public Handler handler = new Handler();

	/**
	 * Set to true for both axes at the start of every onDraw; the first data point then seeds
	 * yMin, yMax and the time range instead of being compared with stale values.
	 */
	public boolean[] axisDirty = new boolean[2];			// if an min/max axis is stale/uninitialized

    /**
     * The constructors keep the context for the resource lookups in recalcLayout, onDraw and run.
     */
    public FeedInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

    public FeedInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    public FeedInView(Context context) {
	    super(context);
	    this.context = context;
    }

	/**
	 * Must be called before the view can draw anything; onDraw returns right after the super call
	 * while activity is null.
	 */
	public void setMainActivity(MainActivity a){
		activity = a;
	}

    public Paint extraPaint = new Paint();

    /**
     * Copies of zoomX and zoomY taken when a second finger touches down.
     */
    public float savedZoomX = 1.0f; // zoomX that was in force last time a finger touched view
    /**
     * Extra factor in every time/pixel conversion; none of the touch handlers shown here changes
     * it.
     */
    public float zoomX = 1.0f;

    public float savedZoomY = 1.0f;
    public float zoomY = 1.0f;

    // Set to true once the user has pinch-zoomed away from the autofit scale
    public boolean manualScale = false;

    /**
     * Autofit scale and value range saved on ACTION_DOWN; a pinch that would zoom out beyond them
     * restores these values.
     */
    public float[] savedYScale = new float[2];
    public float[] savedYMin = new float[2];
    public float[] savedYMax = new float[2];

    /**
     * Pixel shift added by valueToY; recalcLayout and the pinch set index 1 to minY0*yScale0 -
     * minY1*yScale1, which puts the value 0 of both axes on the same screen row, while index 0
     * stays 0.
     */
    public float[] yBaseOffset = {0.0f, 0.0f};

    /**
     * Despite the names, index 0 holds the smaller and index 1 the larger X and Y of the two
     * fingers when the pinch started.
     */
    public float[] pinchMinX = new float[2];
    public float[] pinchMinY = new float[2];

    /**
     * Current bounding box of the two fingers, offset by the view position, during a pinch.
     */
    public Rect pinchRect = new Rect();

    /**
     * Per axis, the data rectangle that lay under the fingers when the pinch began: left and right
     * in epoch seconds, top and bottom in axis units, with top taken from the higher finger so it
     * is the larger value.
     */
    public RectF[] axisRects = {
            new RectF(),
            new RectF()
    };

	// Convert from screen X coordinates to epoch seconds
	public float xToTime(float valueX){
        // Inverse of timeToX; with axisLeft 50, scaleX 0.01, zoomX 1 and getMinX 1000, x = 150
        // gives 100 / 0.01 + 1000 = 11000 seconds.
        return (valueX-axisLeft)/scaleX/zoomX+getMinX();
	}

    // Convert from screen Y coordinates to value of Heiphoss
	public float yToValue(float valueY, int yAxis){
		// Inverse of valueToY for the given axis, including that axis' yBaseOffset, so a pixel row
		// maps back to the same value it was drawn from.
		return -(valueY-clipRect.height()+bottomMargin-yBaseOffset[yAxis])/yScale[yAxis]/zoomY+getMinY(yAxis);
	}
	// Y coordinate of the top end of the left axis
	public float getMaxAxisY(){
        // Screen rows grow downwards, so the top of the axis is the height minus topMargin, which
        // is 0 once recalcLayout has run.
        return clipRect.height()-topMargin;
	}    
    
    public float getMaxX(){
        // Right end of the window; subtracting panOffset moves both ends together, so a positive
        // offset shows earlier times.
        return endTime-panOffset;
    }
    
    // Y coordinate of the bottom end of the left axis
    public float getMinAxisY(){
        return clipRect.height()-bottomMargin;
    }
    
    // Minimum of the X axis in epoch seconds
    public float getMinX(){
        return startTime-panOffset;
    }    

    // Number of steps drawn on Y axis for Value of Heiphoss
    // Manual scale uses twice as many steps
    public int getYSteps(){
    	// In manual scale getYStep also divides the step by the zoom multiple, giving denser grid
    	// lines.
    	return isAutoFit()?ySteps:ySteps*2;
    }

    public float getMaxY(int n){
        // Top of the visible value range of axis n, shifted by that axis' pan offset.
        return yMax[n]-panOffsetY[n];
    }

    public float getMinY(int n){
        return yMin[n]-panOffsetY[n];
    }

    public float timeToX(long epochSeconds){
        // Seconds since the window start times pixels per second, measured from axisLeft.
        return axisLeft+(epochSeconds-getMinX())*scaleX*zoomX;
    }

    public float valueToY(float valueY, int axis){
    	// Values grow upwards while rows grow downwards, so the scaled distance from the axis
    	// minimum is subtracted from the bottom of the plot area.
    	return clipRect.height()-bottomMargin-(valueY-getMinY(axis))* yScale[axis]* zoomY +yBaseOffset[axis];
	}

    public boolean isAutoFit(){
    	return !manualScale;
    }

    // Updates the axis ranges from the half-hourly forecast series of array_extras
    public int drawExtras(Canvas canvas, int seriesIndex){
    	// Each half-hour slot sets only hour and minute on today's UTC date, so seconds and
    	// milliseconds keep the values of the current clock.
    	Calendar thirty_diff = Calendar.getInstance(); // Current time, moved to each half-hour slot of the day
        thirty_diff.setTimeZone(TimeZone.getTimeZone("UTC"));
    	this.canvas = canvas;
    	canvas.getClipBounds(clipRect);
        // recalcLayout measures label widths with this 10 px size and scales them to the final
        // text size from that basis.
        axisPaint.setTextSize(10);
        // Axis index of this forecast series.
        int n = activity.array_extras[seriesIndex].count;

        // Captured before the loop because the first value clears axisDirty; it tells whether this
        // series was the one that seeded the axis.
        Boolean canary = axisDirty[n];   // Whether this axis had no data yet before this series

        // In manual scale the call reports all 48 slots; in autofit mode only the day view counts
        // slots and the other views return 0.
        int count = 48;
    	if(isAutoFit()) {
            count = 0;
            if (feed_view == FEED_VIEW_DAY) {
                for (int k = 0; k<48; k++) {
                    count++;
                    thirty_diff.set(Calendar.HOUR_OF_DAY, k/2);
                    thirty_diff.set(Calendar.MINUTE, (k%2)*30);
                    int ts = (int)(thirty_diff.getTimeInMillis()/1000);
                    float value = activity.get_forecast(activity.array_extras[seriesIndex].type, k);
                    // The first value of a dirty axis seeds the value range and collapses the time
                    // range onto its slot.
                    if (axisDirty[n]) {
                        axisDirty[n] = false;
                        yMin[n] = yMax[n] = value;
                        startTime = endTime = ts;
                    } else {
                        if (yMin[n] > value) yMin[n] = value;
                        if (yMax[n] < value) yMax[n] = value;
                    }
                    if (startTime > ts) startTime = ts;
                    if (endTime < ts) endTime = ts;
                }
                // Only the series that seeded the axis rounds the window out to whole hours; see
                // the worked example in updateRange.
                if (canary) {
                    if ((startTime-startTime/3600*3600) <= 1800) {
                        startTime = startTime/3600*3600 - 3600;
                    } else {
                        startTime = startTime/3600*3600;
                    }
                    if ((endTime-endTime/3600*3600) <= 1800) {
                        endTime = endTime/3600*3600 + 3600;
                    } else {
                        endTime = endTime/3600*3600 + 2*3600;
                    }
                }
            }
            // Keeping zero inside the range lets fills and bars start from the zero line.
            if (yMin[n] > 0) yMin[n] = 0;
        }
        // Turns the new ranges into margins and scales before anything is drawn.
        recalcLayout();
        return count;
    }

    /**
     * Returns the scaled value of series from_index for one data object; a few indices are
     * composites built recursively from other indices, and any other index reads the object's
     * chart data times that series' scale. Sums and differences add the already scaled parts and
     * do not apply their own scale; indices 33, 45 and 57 return a share of a composite total, and
     * 34, 46 and 58 return one minus a ratio, each times their own scale.
     */
    public float combData(FeedInObject fobj, int from_index) {
        float fmax, fval;

        // Composite sums: each part goes back through combData, so its own scale and any nesting
        // apply.
        if (from_index == 2) {
            return combData(fobj, 0) + combData(fobj, 1);
        }
        if (from_index == 27) {
            return combData(fobj, 25) + combData(fobj, 26);
        }
        if (from_index == 39) {
            return combData(fobj, 37) + combData(fobj, 38);
        }
        if (from_index == 51) {
            return combData(fobj, 49) + combData(fobj, 50);
        }
        if (from_index == 23) {
            // The only difference among the composites: part 22 minus part 21.
            return combData(fobj, 22) - combData(fobj, 21);
        }
        if (from_index == 20) {
            return combData(fobj, 19) + combData(fobj, 24);
        }
        if (from_index == 30) {
            return combData(fobj, 29) + combData(fobj, 36);
        }
        // Share of part 30, which is itself a sum; a total below 1 or a share above the total
        // gives the full scale. For example, total 10, 28 + 36 - 31 = 4 and scale 100 give 40;
        // results never go below 0 or above the scale.
        if (from_index == 33) {
            fmax = combData(fobj, 30);
            if (fmax < 1.0f) return activity.array_5min_select[from_index].scale;
            fval = Math.max(0, combData(fobj, 28) + combData(fobj, 36) - combData(fobj, 31));
            if (fval > fmax) return activity.array_5min_select[from_index].scale;
            return fval / fmax * activity.array_5min_select[from_index].scale;
        }
        // Same pattern as index 33, on another group of indices.
        if (from_index == 42) {
            return combData(fobj, 41) + combData(fobj, 48);
        }
        if (from_index == 45) {
            fmax = combData(fobj, 42);
            if (fmax < 1.0f) return activity.array_5min_select[from_index].scale;
            fval = Math.max(0, combData(fobj, 40) + combData(fobj, 48) - combData(fobj, 43));
            if (fval > fmax) return activity.array_5min_select[from_index].scale;
            return fval / fmax * activity.array_5min_select[from_index].scale;
        }
        if (from_index == 54) {
            return combData(fobj, 53) + combData(fobj, 60);
        }
        if (from_index == 57) {
            fmax = combData(fobj, 54);
            if (fmax < 1.0f) return activity.array_5min_select[from_index].scale;
            fval = Math.max(0, combData(fobj, 52) + combData(fobj, 60) - combData(fobj, 55));
            if (fval > fmax) return activity.array_5min_select[from_index].scale;
            return fval / fmax * activity.array_5min_select[from_index].scale;
        }
        // One minus part 31 over the sum of parts 28 and 36, not below zero; a sum under 1 yields
        // the full scale, so a near-zero divisor never blows up the result.
        if (from_index == 34) {
            fval = combData(fobj, 28) + combData(fobj, 36);
            if (fval < 1.0f) return activity.array_5min_select[from_index].scale;
            return ((Math.max(0, 1.0f - combData(fobj, 31) / fval)) * activity.array_5min_select[from_index].scale);
        }
        // Sum of parts 28 and 36 minus part 31, clamped at zero before this index' scale is
        // applied.
        if (from_index == 35) {
            return (Math.max(0, combData(fobj, 28) + combData(fobj, 36) - combData(fobj, 31)) * activity.array_5min_select[from_index].scale);
        }
        if (from_index == 46) {
            fval = combData(fobj, 40) + combData(fobj, 48);
            if (fval < 1.0f) return activity.array_5min_select[from_index].scale;
            return ((Math.max(0, 1.0f - combData(fobj, 43) / fval)) * activity.array_5min_select[from_index].scale);
        }
        if (from_index == 47) {
            return (Math.max(0, combData(fobj, 40) + combData(fobj, 48) - combData(fobj, 43)) * activity.array_5min_select[from_index].scale);
        }
        if (from_index == 58) {
            fmax = combData(fobj, 52) + combData(fobj, 60);
            if (fmax < 1.0f) return activity.array_5min_select[from_index].scale;
            return (Math.max(0, 1.0f - combData(fobj, 55) / fmax))*activity.array_5min_select[from_index].scale;
        }
        if (from_index == 59) {
            fmax = combData(fobj, 52) + combData(fobj, 60);
            fval = combData(fobj, 55);
            return (Math.max(0, fmax-fval)*activity.array_5min_select[from_index].scale);
        }
        // Plain series: raw chart data times the series' scale.
        return (fobj.getChartData(from_index)*activity.array_5min_select[from_index].scale);  //  power
    }

	@SuppressLint("DefaultLocale")
	public int measureLabelWidth(int n){
		// Appending a literal 0 to the format prints one extra character on every label, so the
		// width measured includes a digit of padding.
		String labelFormat = decimalFormat(getYStep(n))+"0";
		int maxWidth = 0;
		// Tries every label the left-axis loop can print, from yMin upward, because the widest one
		// decides the space the axis needs.
		for(int i=0; i<=getYSteps(); i++){
			String label = String.format(labelFormat, yMin[n]+getYStep(n)*i);
			axisPaint.getTextBounds(label, 0, label.length(), textBounds);
			if (maxWidth<textBounds.width()) maxWidth=textBounds.width();
		}
		return maxWidth;
	}
	
    public void drawChart(SelectPair who, int selIndex, int which, int allCount, int[] selectCounter){
		// Axis this series is drawn against, set in onDraw.
		int n = activity.array_5min_select[selIndex].count;

    	// The clip is never restored inside the draw pass, so everything drawn after this call,
    	// including later series and legends, is limited to the plot area.
    	canvas.clipRect(axisLeft, getMaxAxisY(), axisRight, getMinAxisY());

        // The day view joins the 5-minute points into a line with a translucent fill down to the
        // zero line.
        if (feed_view == FEED_VIEW_DAY) {
            Path linePath = new Path();
            Path fillPath = new Path();
            // Starting at Integer.MAX_VALUE makes the first gap huge, but the first point is
            // handled by the empty-path branch anyway.
            int prevTime = Integer.MAX_VALUE;
            float xCenter = 0;
            for (FeedInObject fobj : activity.feedInArray) {
                // The break below and the gap sign both rely on feedInArray being ordered by
                // descending id (newest first); in manual scale points up to 300 s outside the
                // window still pass, so the line reaches the edges.
                if (manualScale) {
                    if (fobj.id > getMaxX() + 300) continue;
                    if (fobj.id < getMinX() - 300) break; // Stop iterating if bin count is overshoot
                } else if (!activity.isSameDayAsErrorsLog(fobj.id)) {
                    continue;
                }
                // Records the newest time that drew, for drawDashedSeries later in the same pass.
                if (maxSeenTime < fobj.id) maxSeenTime = fobj.id;
                xCenter = timeToX(fobj.id);
                float yCenter = valueToY(combData(fobj, selIndex), n);
                if (xCenter < expandedRect.left) xCenter = expandedRect.left;
                else if (xCenter > expandedRect.right) xCenter = expandedRect.right;
                if (yCenter < expandedRect.top) yCenter = expandedRect.top;
                else if (yCenter > expandedRect.bottom) yCenter = expandedRect.bottom;
                // Positive because ids descend; points 300 s apart are joined, while for example a
                // 600 s gap splits the line.
                int gap = prevTime - fobj.id;
                if (linePath.isEmpty()) {
                    linePath.moveTo(xCenter, yCenter);
                    fillPath.moveTo(xCenter, valueToY(0, n));
                    fillPath.lineTo(xCenter, yCenter);
                } else if (gap > 300) {
                    // Gap in the data: end the previous segment and start a new one
                    linePath.lineTo(timeToX(prevTime), yCenter);
                    linePath.moveTo(xCenter, yCenter);
                    fillPath.lineTo(timeToX(prevTime), valueToY(0, n));
                    fillPath.moveTo(xCenter, valueToY(0, n));
                    fillPath.lineTo(xCenter, yCenter);
                } else {
                    linePath.lineTo(xCenter, yCenter);
                    fillPath.lineTo(xCenter, yCenter);
                }
                prevTime = fobj.id;
            }
            // Closes the last fill segment down to the zero line under the final point.
            fillPath.lineTo(xCenter, valueToY(0, n));
            fillPath.close();
            linePaint.setColor(who.id);
            canvas.drawPath(linePath, linePaint);
            // Keeps the series colour's RGB and sets alpha to 0x40, a quarter opacity; for example
            // 0xFF2196F3 becomes 0x402196F3.
            fillPaint.setColor(linePaint.getColor() & 0x00FFFFFF | 0x40000000);
            canvas.drawPath(fillPath, fillPaint);
        } else if (feed_view == FEED_VIEW_WEEK || feed_view == FEED_VIEW_MONTH) {
            // Week and month draw one bar per day object, grouped so each visible series has its
            // own slot beside the others.
            int days = (feed_view == FEED_VIEW_WEEK) ? 7 : 31;
            float barSpacing = scaleX * 60000 / allCount;
            // Bars take 80% of their slot, leaving a gap between neighbouring series.
            float halfBar = 0.4f * barSpacing;
            // Centres the group on the day: with 3 series and a 30 px slot, firstOffset is 30, so
            // the bars sit at -30, 0 and +30 px.
            float firstOffset = (allCount - 1) * barSpacing / 2;
            linePaint.setColor(who.id);
            fillPaint.setColor(linePaint.getColor() & 0x00FFFFFF | 0x40000000);
            // Need to find root point
            float lowPoint = valueToY(0, n);
            for (FeedInObject fobj : activity.dayArray) {
                if (manualScale) {
                    if (fobj.id > getMaxX()) continue;
                    if (fobj.id < getMinX()) break; // Stop iterating if bin count is overshoot
                } else if (!activity.isDateWithinDays(fobj.id, days)) {
                    continue;
                }
                // which is this series' position among all drawn series, giving its slot in the
                // group.
                float xCenter = timeToX(fobj.id) + which * barSpacing - firstOffset;
                float sss = combData(fobj, selIndex);
                float yCenter = valueToY(sss, n);
                if (xCenter < expandedRect.left) xCenter = expandedRect.left;
                else if (xCenter > expandedRect.right) xCenter = expandedRect.right;
                if (yCenter < expandedRect.top) yCenter = expandedRect.top;
                else if (yCenter > expandedRect.bottom) yCenter = expandedRect.bottom;

                // Orders top and bottom so the rectangle always spans from the value to the zero
                // line; the fill is drawn first and the outline over it.
                if (yCenter < lowPoint) {
                    canvas.drawRect(xCenter - halfBar, yCenter, xCenter + halfBar, lowPoint, fillPaint);
                    canvas.drawRect(xCenter - halfBar, yCenter, xCenter + halfBar, lowPoint, linePaint);
                } else {
                    canvas.drawRect(xCenter - halfBar, lowPoint, xCenter + halfBar, yCenter, fillPaint);
                    canvas.drawRect(xCenter - halfBar, lowPoint, xCenter + halfBar, yCenter, linePaint);
                }
                // Value labels only appear when a half bar is wider than 10 dp.
                if (halfBar > density*10) {
                    String text = String.format("%1.1f", sss);
                    // Measured at size 10 first; size halfBar*20/width10 makes the text exactly as
                    // wide as the bar, since width grows linearly with size, and it is capped at
                    // 20 dp.
                    textPaint.setTextSize(10);
                    textPaint.setTextSize(Math.min(density*20, halfBar*20/textPaint.measureText(text)));
                    float textX = xCenter - textPaint.measureText(text)*0.5f;
                    // Positive bars get the label above their top; negative bars get it above the
                    // zero line.
                    if (yCenter < lowPoint) {
                        canvas.drawText(text, textX, yCenter - textPaint.getTextSize()*0.5f, textPaint);
                    } else {
                        canvas.drawText(text, textX, lowPoint - textPaint.getTextSize()*0.5f, textPaint);
                    }
                }
            }
        } else if (feed_view == FEED_VIEW_YEAR) {
            // Same bar layout as week and month, one bar per month object and a wider slot per
            // group.
            float barSpacing = scaleX * 1.8396E06f / allCount;
            float halfBar = 0.4f * barSpacing;
            float firstOffset = (allCount - 1) * barSpacing / 2;
            linePaint.setColor(who.id);
            fillPaint.setColor(linePaint.getColor() & 0x00FFFFFF | 0x40000000);
            // Need to find root point
            float lowPoint = valueToY(0, n);
            for (FeedInObject fobj : activity.monthArray) {
                if (manualScale) {
                    if (fobj.id > getMaxX()) continue;
                    if (fobj.id < getMinX()) break; // Stop iterating if bin count is overshoot
                } else if (!activity.isDateWithinDays(fobj.id, 366)) {
                    continue;
                }
                float xCenter = timeToX(fobj.id) + which * barSpacing - firstOffset;
                float sss = combData(fobj, selIndex);
                float yCenter = valueToY(sss, n);
                if (xCenter < expandedRect.left) xCenter = expandedRect.left;
                else if (xCenter > expandedRect.right) xCenter = expandedRect.right;
                if (yCenter < expandedRect.top) yCenter = expandedRect.top;
                else if (yCenter > expandedRect.bottom) yCenter = expandedRect.bottom;

                if (yCenter < lowPoint) {
                    canvas.drawRect(xCenter - halfBar, yCenter, xCenter + halfBar, lowPoint, fillPaint);
                    canvas.drawRect(xCenter - halfBar, yCenter, xCenter + halfBar, lowPoint, linePaint);
                } else {
                    canvas.drawRect(xCenter - halfBar, lowPoint, xCenter + halfBar, yCenter, fillPaint);
                    canvas.drawRect(xCenter - halfBar, lowPoint, xCenter + halfBar, yCenter, linePaint);
                }
                if (halfBar > density*10) {
                    String text = String.format("%1.1f", sss);
                    textPaint.setTextSize(10);
                    textPaint.setTextSize(Math.min(density*20, halfBar*20/textPaint.measureText(text)));
                    float textX = xCenter - textPaint.measureText(text)*0.5f;
                    if (yCenter < lowPoint) {
                        canvas.drawText(text, textX, yCenter - textPaint.getTextSize()*0.5f, textPaint);
                    } else {
                        canvas.drawText(text, textX, lowPoint - textPaint.getTextSize()*0.5f, textPaint);
                    }
                }
            }
        } else if (feed_view == FEED_VIEW_TOTAL) {
            // Same bar layout for year objects; in autofit mode no date filter is applied, so
            // every element of yearArray is drawn.
            float barSpacing = scaleX * 3.1536E07f / allCount;
            float halfBar = 0.4f * barSpacing;
            float firstOffset = (allCount - 1) * barSpacing / 2;
            linePaint.setColor(who.id);
            fillPaint.setColor(linePaint.getColor() & 0x00FFFFFF | 0x40000000);
            Calendar.getInstance().setTimeZone(TimeZone.getTimeZone("UTC"));
            // Need to find root point
            float lowPoint = valueToY(0, n);
            for (FeedInObject fobj : activity.yearArray) {
                if (manualScale) {
                    if (fobj.id > getMaxX()) continue;
                    if (fobj.id < getMinX()) break; // Stop iterating if bin count is overshoot
                }
                float xCenter = timeToX(fobj.id) + which * barSpacing - firstOffset;
                float sss = combData(fobj, selIndex);
                float yCenter = valueToY(sss, n);
                if (xCenter < expandedRect.left) xCenter = expandedRect.left;
                else if (xCenter > expandedRect.right) xCenter = expandedRect.right;
                if (yCenter < expandedRect.top) yCenter = expandedRect.top;
                else if (yCenter > expandedRect.bottom) yCenter = expandedRect.bottom;

                if (yCenter < lowPoint) {
                    canvas.drawRect(xCenter - halfBar, yCenter, xCenter + halfBar, lowPoint, fillPaint);
                    canvas.drawRect(xCenter - halfBar, yCenter, xCenter + halfBar, lowPoint, linePaint);
                } else {
                    canvas.drawRect(xCenter - halfBar, lowPoint, xCenter + halfBar, yCenter, fillPaint);
                    canvas.drawRect(xCenter - halfBar, lowPoint, xCenter + halfBar, yCenter, linePaint);
                }
                if (halfBar > density*10) {
                    String text = String.format("%1.1f", sss);
                    textPaint.setTextSize(10);
                    textPaint.setTextSize(Math.min(density*20, halfBar*20/textPaint.measureText(text)));
                    float textX = xCenter - textPaint.measureText(text)*0.5f;
                    if (yCenter < lowPoint) {
                        canvas.drawText(text, textX, yCenter - textPaint.getTextSize()*0.5f, textPaint);
                    } else {
                        canvas.drawText(text, textX, lowPoint - textPaint.getTextSize()*0.5f, textPaint);
                    }
                }
            }
        }

        // The legend label is drawn in the series colour.
        axisPaint.setColor(linePaint.getColor());
        
		axisPaint.getTextBounds(activity.array_5min_select[selIndex].label, 0, activity.array_5min_select[selIndex].label.length(), textBounds);

		// Axis-0 series stack their labels from the top left, axis-1 series right-aligned at the
		// top right; selectCounter was already raised by onDraw, so the first label sits one text
		// height down.
		if(activity.array_5min_select[selIndex].count==0){
		    canvas.drawText(activity.array_5min_select[selIndex].label, axisLeft + axisPaint.getTextSize() * 0.5f, getMaxAxisY() + selectCounter[0] * axisPaint.getTextSize(), axisPaint);
		} else {
				canvas.drawText(activity.array_5min_select[selIndex].label, axisRight - textBounds.width() - axisPaint.getTextSize() * 0.5f, getMaxAxisY() + selectCounter[1] * axisPaint.getTextSize(), axisPaint);
		}
        // Later grid and axis drawing expect axisPaint to be black.
        axisPaint.setColor(Color.BLACK); // Restore black for next round
    }
    
    /**
     * Enforces a window of at least one hour, then slides it, keeping its width, back inside the
     * bounds captured at touch-down. With bounds 1000..10000, start 500 and end 4500 become 1000
     * and 5000.
     */
    public void clampRange(){
        if(endTime-startTime<60*60) endTime = startTime+3600;
        if(startTime<lowerTimeBound) {
            endTime+=lowerTimeBound-startTime;
            startTime = lowerTimeBound;
        }
        if(endTime>upperTimeBound) {
            startTime-=endTime-upperTimeBound;
            endTime = upperTimeBound;
        }
    }

	// Recalculates the axis layout and scales from the current clipRect and value ranges.
    // Call whenever autoFit or clipRect change
    public void recalcLayout(){
        // Autofit picks a round step near a tenth of each axis range and enough steps for the
        // taller axis.
        if(isAutoFit()) {
                yStep[0] = niceStep((getMaxY(0) - getMinY(0)) / 10);
                yStep[1] = niceStep((getMaxY(1) - getMinY(1)) / 10);
            ySteps = (int) Math.max((getMaxY(0) - getMinY(0)) / getYStep(0) + 0.5, (getMaxY(1) - getMinY(1)) / getYStep(1) + 0.5);
            // Adds one step when the top line would sit less than half a step above the maximum;
            // range 43 with step 5 gives 9 steps (45), which is only 2 above, so 10 steps (50) are
            // used.
            if (ySteps * getYStep(0) - (getMaxY(0) - getMinY(0)) < getYStep(0) * 0.5f
                    || ySteps * getYStep(1) - (getMaxY(1) - getMinY(1)) < getYStep(1) * 0.5f
            ){
                ySteps += 1;
            }
        }
        // A first guess of one eighth of the width serves as the label space used to cap the text
        // size.
        axisLeft = clipRect.width()*0.125f;
        // Measured while axisPaint is at 10 px, as set by updateRange and drawExtras.
        int labelWidth = measureLabelWidth(0);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.chart_axis_font);
        // Size at which the widest label would just fill axisLeft; a label width of 0 gives
        // infinity, so the resource size is kept.
        textSize = Math.min(textSize, (axisLeft*10)/(float)labelWidth);
        axisPaint.setTextSize(textSize);
        // Final left margin: the label width rescaled to the chosen size. Width 800, labels 40 px
        // at size 10 and a 30 px resource give size min(30, 25) = 25 and axisLeft 100.
        axisLeft = labelWidth*axisPaint.getTextSize()/10f;
        bottomMargin =  2*textSize;
        axisRight = clipRect.width();
        if(maxSelectedN!=minSelectedN){
            // Measured after the final text size is set, so it is subtracted directly in pixels.
            int labelWidth1 = measureLabelWidth(1);
	        axisRight -= labelWidth1;
        }
        topMargin = clipRect.height();

        plotWidth = axisRight - axisLeft;
        plotHeight = topMargin - bottomMargin;

        if(isAutoFit()) {
            // Stretches the time window over the plot width; the guard avoids dividing by zero
            // when the range is empty, and manual mode keeps the pinch scale.
            if (getMaxX() > getMinX()) scaleX = plotWidth / (getMaxX() - getMinX());
            for (int i = 0; i < 2; i++) {
                // Both axes share the same number of steps, so their grid lines coincide.
                yScale[i] = plotHeight / (getYSteps() * getYStep(i));
            }

            // Aligns the zeros of both axes, as described at yBaseOffset.
            yBaseOffset[1] = getMinY(0)* yScale[0] - getMinY(1)* yScale[1];

            // When the offset is negative, the shortfall is converted to right-axis steps, the
            // step count grows by it and both scales shrink by the same ratio so the extra steps
            // still fit plotHeight; the compound assignment truncates the added steps to an int.
            if(yBaseOffset[1]<0) {
                float dat = -yBaseOffset[1] / yScale[1] / yStep[1];
                float ratio = ySteps / (ySteps + dat);
                yScale[0] *= ratio;
                yScale[1] *= ratio;
                ySteps += dat;
                yBaseOffset[1] = getMinY(0)* yScale[0] - getMinY(1)* yScale[1];
            }
        }
    }

    /**
     * Widens the axis' value range and the time window with every point of series selIndex that
     * belongs to the current view, and returns how many points it counted; onDraw uses the largest
     * count to decide whether to draw grid and labels.
     */
    public int updateRange(Canvas canvas, int selIndex) {
    	this.canvas = canvas;
    	canvas.getClipBounds(clipRect);
        // Same 10 px measuring basis for recalcLayout as in drawExtras.
        axisPaint.setTextSize(10);
        
        int n = activity.array_5min_select[selIndex].count;
        int count = 0;

        // Captured before the loop clears axisDirty; only the series that seeded the axis rounds
        // the time window.
        Boolean canary = axisDirty[n];   // Whether this axis had no data yet before this series

        if(feed_view == FEED_VIEW_DAY){
            for(FeedInObject fobj: activity.feedInArray){
            	// Autofit keeps only points on the selected date; manual scale keeps points in the
            	// visible window and stops at the first older one, relying on newest-first order.
            	if(isAutoFit())
            		if(activity.isSameDayAsErrorsLog(fobj.id)){
	                    float Y = combData(fobj, selIndex);
	                    if (axisDirty[n]) {
	                        axisDirty[n] = false;
	                        yMin[n] = yMax[n] = Y;
	    	                // The window starts collapsed on the selected date's timestamp and
	    	                // then stretches to cover every kept point.
	    	                startTime = endTime = activity.errors_log_date.getTime().getTime()/1000;
	                    } else {
		                    if (yMin[n] > Y) yMin[n] = Y;
		                    if (yMax[n] < Y) yMax[n] = Y;
		                }
		            if (startTime > fobj.id) startTime = fobj.id;
		            if (endTime < fobj.id) endTime = fobj.id;
            		} else continue;
            	else {
            		if(fobj.id>getMaxX()) { continue; }
            		else if(fobj.id<getMinX()) // Stop iterating if bin count is overshoot
            			break;
            	}
                count++;
            }
            // canary is the axisDirty state of this axis before this series; round the range to hours
            if (isAutoFit() && canary) {
                // Rounds out to whole hours with at least half an hour of margin: a start at 10:20
                // becomes 09:00 and 10:40 becomes 10:00, while an end at 15:20 becomes 16:00 and
                // 15:40 becomes 17:00.
                if ((startTime-startTime/3600*3600) <= 1800) {
                    startTime = startTime/3600*3600 - 3600;
                } else {
                    startTime = startTime/3600*3600;
                }
                if ((endTime-endTime/3600*3600) <= 1800) {
                    endTime = endTime/3600*3600 + 3600;
                } else {
                    endTime = endTime/3600*3600 + 2*3600;
                }
            }
        }else if(feed_view == FEED_VIEW_WEEK){
            // Week and month use the same day objects, with 7 and 31 days as the window around the
            // selected date.
            for(FeedInObject fobj: activity.dayArray) {
            	if(isAutoFit())
            		if(activity.isDateWithinDays(fobj.id, 7)) {
		                float Y = combData(fobj, selIndex);
		                if (axisDirty[n]) {
		                    axisDirty[n] = false;
	                        yMin[n] = yMax[n] = Y;
		                    // Half a day on each side of a day id leaves room for the bars centred
		                    // on it.
		                    startTime = activity.errors_log_date.getTime().getTime()/1000 - 12L*3600L;
		                    endTime = startTime + 12L*3600L + 12L*3600L;
		                } else {
		                    if (yMin[n] > Y) yMin[n] = Y;
		                    if (yMax[n] < Y) yMax[n] = Y;
                        }
                        // Each point widens the window by half a day on both sides.
                        if (startTime > fobj.id-12*3600l) startTime = fobj.id-12*3600l;
                        if (endTime < fobj.id+12*3600l) endTime = fobj.id+12*3600l;
            		} else continue;
            	else {
            		if(fobj.id>getMaxX()) { continue; }
            		else if(fobj.id<getMinX()) // Stop iterating if bin count is overshoot
            			break;
            	}
                count++;
            }
            
        }else if(feed_view == FEED_VIEW_MONTH){
            for(FeedInObject fobj: activity.dayArray) {
            	if(isAutoFit())
            		if(activity.isDateWithinDays(fobj.id, 31)) {
		                float Y = combData(fobj, selIndex);
		                if (axisDirty[n]) {
		                    axisDirty[n] = false;
	                        yMin[n] = yMax[n] = Y;
		                    startTime = activity.errors_log_date.getTime().getTime()/1000 - 12L*3600L;
		                    endTime = startTime + 12L*3600L + 12L*3600L;
		                } else {
		                    if (yMin[n] > Y) yMin[n] = Y;
		                    if (yMax[n] < Y) yMax[n] = Y;
                        }
                        if (startTime > fobj.id-12*3600l) startTime = fobj.id-12*3600l;
                        if (endTime < fobj.id+12*3600l) endTime = fobj.id+12*3600l;
                	} else continue;
                else {
                   	if(fobj.id>getMaxX()) { continue; }
                    else if(fobj.id<getMinX()) // Stop iterating if bin count is overshoot
                        break;
                }
                count++;
            }
            
        }else if(feed_view == FEED_VIEW_YEAR){
            for(FeedInObject fobj: activity.monthArray) { // bin data month
            	if(isAutoFit())
            		if(activity.isDateWithinDays(fobj.id, 366)) {
		                float Y = combData(fobj, selIndex);
		                if (axisDirty[n]) {
		                    axisDirty[n] = false;
	                        yMin[n] = yMax[n] = Y;
	                        // 1314000 s is half of a twelfth of a year
		                    startTime = activity.errors_log_date.getTime().getTime()/1000 - 1314000L;
		                    endTime = startTime + 1314000L + 1314000L;
		                } else {
		                    if (yMin[n] > Y) yMin[n] = Y;
		                    if (yMax[n] < Y) yMax[n] = Y;
                        }
                    	if(startTime>fobj.id-1314000) startTime=fobj.id-1314000;
                    	if(endTime<fobj.id+1314000) endTime=fobj.id+1314000;
                	} else continue;
                else {
                   	if(fobj.id>getMaxX()) { continue; }
                    else if(fobj.id<getMinX()) // Stop iterating if bin count is overshoot
                        break;
                }
                count++;
            }
        }else if(feed_view == FEED_VIEW_TOTAL){
            // In autofit mode the total view keeps every year object, without a date filter.
            for(FeedInObject fobj: activity.yearArray) {
            	if(isAutoFit()) {
	                float Y = combData(fobj, selIndex);
	                // 15768000 s is half a year
                    int minTime = fobj.id-15768000;
                    int maxTime = fobj.id+15768000;
	                if (axisDirty[n]) {
	                    axisDirty[n] = false;
	                    yMin[n] = yMax[n] = Y;
	                    startTime = activity.errors_log_date.getTime().getTime()/1000 - 15768000L;
                        endTime = startTime + 15768000L + 15768000L;
	                } else {
	                    if(yMin[n]>Y) yMin[n]=Y;
	                    if(yMax[n]<Y) yMax[n]=Y;
	                }
	                if(startTime>minTime) startTime=minTime;
	                if(endTime<maxTime) endTime=maxTime;
            	}else {
                	if(fobj.id>getMaxX()) { continue; }
                    else if(fobj.id<getMinX()) // Stop iterating if bin count is overshoot
                        break;
                }
                count++;
            }
        }

        if(isAutoFit()) {
            // Keeps zero inside the value range so bars and fills have a base line.
            if(yMin[n] > 0) yMin[n] = 0;
        }
        recalcLayout();
        
    	return count;
    }	
	
    /**
     * Rounds a step up to 1, 2, 3, 4 or 5 times a power of ten by scaling until it falls under
     * 0.055: 0.37 gives 0.4, 23 gives 20 and 0.07 gives 0.1. NaN gives 1, and zero or negative
     * steps give 0.01.
     */
    public float niceStep(float s){
        if(Float.isNaN(s)) return 1;
        if(s<=0.015f) return 0.01f;
        if(s<=0.025f) return 0.02f;
        if(s<=0.035f) return 0.03f;
        if(s<=0.045f) return 0.04f;
        if(s<=0.055f) return 0.05f;
        return 10*niceStep(s/10);
    }

    public void drawAxes(){
        // Left line of left axis is always drawn
		canvas.drawLine(axisLeft, getMinAxisY(), axisLeft, getMaxAxisY(), axisPaint);
        // Time axis along the bottom of the plot.
        canvas.drawLine(axisLeft, getMinAxisY(), axisRight, getMinAxisY(), axisPaint);
		// The right axis line only appears when the series use two axes.
		if(minSelectedN!=maxSelectedN){
    		canvas.drawLine(axisRight, getMinAxisY(), axisRight, getMaxAxisY(), axisPaint);
		}
	}
    
    // Draws a half-hourly forecast series as a dashed line
    public final void drawDashedSeries(SelectPair who, int selIndex, int[] selectCounter){
        // As in drawExtras, only hour and minute change, so the slot times carry the current
        // seconds.
        Calendar thirty_diff = Calendar.getInstance(); // Current time, moved to each half-hour slot of the day
        thirty_diff.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Series of these types are only drawn from the latest measured time onwards
        int fromLastMeasured = (who.type == -546397919 || who.type == -1647761494 || who.type == -563546579) ? 1 : 0;
        
        // Only the day view draws forecasts; in other views this method draws nothing.
        if(feed_view == FEED_VIEW_DAY){
            Path ampPath = new Path();
        	// With prevTime at Integer.MAX_VALUE the first gap is huge, and afterwards gaps are
        	// -1800 because slots rise; every later slot then has gap <= prev, so slots join
        	// unless the time filter rejects them.
        	int prevTime = Integer.MAX_VALUE;
        	int prev = 0; // shortest time gap seen so far
            for (int k = 0; k<48; k++) {
                thirty_diff.set(Calendar.HOUR_OF_DAY, k/2);
                thirty_diff.set(Calendar.MINUTE, (k%2)*30);
                int timestamp = (int)(thirty_diff.getTimeInMillis()/1000);
                float x = timeToX(timestamp);
                float y = valueToY(activity.get_forecast(who.type, k), who.count);
                int gap = prevTime - timestamp;
                // For the listed types, slots before maxSeenTime from drawChart in the same pass
                // only move the pen, so the dashed line starts at the newest measured point.
                if (!ampPath.isEmpty() && gap <= prev && (fromLastMeasured == 0 || timestamp >= maxSeenTime)) {
                    ampPath.lineTo(x, y);
                } else {
                    ampPath.moveTo(x, y);
                }
                if (prev > 0) gap = Math.min(gap, prev); // track shortest time gap
                prev = gap;
                prevTime = timestamp;
            }
            
            // 10 px dashes with 10 px gaps; the effect is removed again below because linePaint is
            // shared with drawChart.
            linePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
            linePaint.setColor(who.id);
            canvas.drawPath(ampPath, linePaint);
            axisPaint.setColor(linePaint.getColor());
    		axisPaint.getTextBounds(who.label, 0, who.label.length(), textBounds);
    		// Order 0 puts the legend on the left stack, any other order right-aligned on the
    		// right stack.
    		if(who.order==0){
                canvas.drawText(who.label, axisLeft+axisPaint.getTextSize()*0.5f, getMaxAxisY()+selectCounter[0]*axisPaint.getTextSize(), axisPaint);
    		} else {
    			canvas.drawText(who.label, axisRight-textBounds.width()-axisPaint.getTextSize()*0.5f, getMaxAxisY()+selectCounter[1]*axisPaint.getTextSize(), axisPaint);
    		}
            axisPaint.setColor(Color.BLACK); // Restore black for next round            
            // Tidy up after ourselves
            ampPath.reset();
            linePaint.setPathEffect(null);
        }
    }

    /**
     * Mirrors combData's composite indices: a composite counts as present only when every part it
     * reads is present; other indices ask the data object.
     */
    public boolean isDataExists(FeedInObject fobj, int from_index) {
        if (from_index == 2) {
            return isDataExists(fobj, 0) && isDataExists(fobj, 1);
        }
        if (from_index == 27) {
            return isDataExists(fobj, 25) && isDataExists(fobj, 26);
        }
        if (from_index == 39) {
            return isDataExists(fobj, 37) && isDataExists(fobj, 38);
        }
        if (from_index == 51) {
            return isDataExists(fobj, 49) && isDataExists(fobj, 50);
        }
        if (from_index == 23) {
            return isDataExists(fobj, 22) && isDataExists(fobj, 21);
        }
        if (from_index == 20) {
            return isDataExists(fobj, 19) && isDataExists(fobj, 24);
        }
        if (from_index == 30) {
            return isDataExists(fobj, 29) && isDataExists(fobj, 36);
        }
        if (from_index == 33) {
            return isDataExists(fobj, 30) && isDataExists(fobj, 28) && isDataExists(fobj, 36) && isDataExists(fobj, 31);
        }
        if (from_index == 42) {
            return isDataExists(fobj, 41) && isDataExists(fobj, 48);
        }
        if (from_index == 45) {
            return isDataExists(fobj, 42) && isDataExists(fobj, 40) && isDataExists(fobj, 48) && isDataExists(fobj, 43);
        }
        if (from_index == 54) {
            return isDataExists(fobj, 53) && isDataExists(fobj, 60);
        }
        if (from_index == 57) {
            return isDataExists(fobj, 54) && isDataExists(fobj, 52) && isDataExists(fobj, 60) && isDataExists(fobj, 55);
        }
        if (from_index == 34) {
            return isDataExists(fobj, 28) && isDataExists(fobj, 36) && isDataExists(fobj, 31);
        }
        if (from_index == 35) {
            return isDataExists(fobj, 28) && isDataExists(fobj, 36) && isDataExists(fobj, 31);
        }
        if (from_index == 46) {
            return isDataExists(fobj, 40) && isDataExists(fobj, 48) && isDataExists(fobj, 43);
        }
        if (from_index == 47) {
            return isDataExists(fobj, 40) && isDataExists(fobj, 48) && isDataExists(fobj, 43);
        }
        if (from_index == 58) {
            return isDataExists(fobj, 52) && isDataExists(fobj, 60) && isDataExists(fobj, 55);
        }
        if (from_index == 59) {
            return isDataExists(fobj, 52) && isDataExists(fobj, 60) && isDataExists(fobj, 55);
        }
        return fobj.isDataExists(from_index);  //  power
    }

    public void drawGridAndLabels(){
		// Horizontal grid lines start at the multiple of the step nearest the left axis minimum
		// and run getYSteps more steps.
		int firstStep1 = Math.round(getMinY(0)/getYStep(0));
		int firstStep2=0;
		if(maxSelectedN!=minSelectedN) {
			System.out.printf("MinY = %1.2f\n", getMinY(1));
			firstStep2 = Math.round(getMinY(1) / getYStep(1));
		}
		String labelFormat1 = decimalFormat(getYStep(0));
		String labelFormat2 = decimalFormat(getYStep(1));
		// The topmost line gets no tick or label, so the label does not sit on the top edge.
		for(int i=firstStep1; i<=getYSteps()+firstStep1; i++){
			float v1 = getYStep(0)*i;
			float y = valueToY(v1, 0);
            // Rounding firstStep1 can place the first line just under the time axis; such lines
            // are skipped.
            if(y>getMinAxisY()) continue; // Don't draw, got below Y axis
			// Right-axis labels show the axis-1 value at the left axis' grid row, so both axes
			// share grid lines.
			float v2 = yToValue(y, 1);
			canvas.drawLine(axisLeft, y, axisRight, y, gridPaint);
			if(i<getYSteps()+firstStep1) {
				canvas.drawLine(axisLeft - axisPaint.getTextSize() * 0.3f, y, axisLeft, y, axisPaint);
				String label = String.format(labelFormat1, v1);
				axisPaint.getTextBounds(label, 0, label.length(), textBounds);
				canvas.drawText(label, axisPaint.getTextSize() * 0.3f, y + textBounds.height() / 2, axisPaint);
				if(maxSelectedN!=minSelectedN){
					canvas.drawLine(axisRight, y, axisRight + axisPaint.getTextSize() * 0.3f, y, axisPaint);
					label = String.format(labelFormat2, v2);
					axisPaint.getTextBounds(label, 0, label.length(), textBounds);
					// Right-axis labels are right-aligned to the view edge.
					canvas.drawText(label, clipRect.width() - textBounds.width() - axisPaint.getTextSize()*0.3f, y+textBounds.height()/2, axisPaint);
				}
			}
        }


        if(feed_view == FEED_VIEW_DAY) {
        	
            // Time labels for the day view need data; with an empty list only the value grid is
            // drawn.
            if(activity.feedInArray.size()>0){

                // One tick per hour when zoomed to fit
                int timeTick = 3600;
                // Narrower windows get denser ticks: 30 minutes under 10 hours, 15 minutes under 5
                // hours.
                if (getMaxX() - getMinX() < 10 * 3600l) {
                    timeTick = 1800;
                }
                if (getMaxX() - getMinX() < 5 * 3600l) {
                    timeTick = 15 * 60;
                }
                
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                float lastTextRight = axisLeft; // X-coordinate of the right edge of previous label
                // Caps the loop at 99 ticks.
                int count = 100;
                Calendar c = Calendar.getInstance();
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Starts at the whole hour at or before the window start; the increment comes
                // first, so the first tick is one step later.
                c.setTimeInMillis((long)getMinX()*1000l);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                long tick = c.getTimeInMillis()/1000;
                while(--count>0) {
                    tick += timeTick;
                    float x = timeToX(tick);
                    // Ticks left of the plot are skipped and the loop stops past the right edge.
                    if (x < axisLeft) continue;
                    if (x > axisRight) break;
                    canvas.drawLine(x, getMinAxisY(), x, getMaxAxisY(), gridPaint);
                    String label = timeFormat.format(new Date(tick * 1000l));
                    axisPaint.getTextBounds(label, 0, label.length(), textBounds);
                    // A grid line is drawn for every tick, but a label only when it clears the
                    // previous label and the right edge.
                    if (x - textBounds.width() / 2 < lastTextRight) continue;
                    if (textBounds.width() / 2 + x > axisRight) continue;
                    canvas.drawLine(x, getMinAxisY() + textBounds.height() * 0.3f, x, getMinAxisY(), axisPaint);
                    canvas.drawText(label, x - textBounds.width() / 2, clipRect.height() - textSize * 0.5f, axisPaint);
                    // Using the full label width rather than half leaves a half-label gap before
                    // the next label.
                    lastTextRight = x + textBounds.width();
                }
            }
            
        } else if(feed_view == FEED_VIEW_WEEK || feed_view == FEED_VIEW_MONTH){
            // One tick per day
            int timeTick = 24*3600;
            
            float lastTextRight = axisLeft; // X-coordinate of the right edge of previous label
            SimpleDateFormat format = null;
            // Day of month with weekday for a week, day with month name for a month, in the
            // default locale.
            if (feed_view == FEED_VIEW_WEEK) {
                format = new SimpleDateFormat("dd, E");
            } else if (feed_view ==  FEED_VIEW_MONTH) {
                format = new SimpleDateFormat("dd-MMM");
            }
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            int count = 100;
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis((long)getMinX()*1000l);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.add(Calendar.DAY_OF_YEAR, -1);
            long tick = c.getTimeInMillis()/1000;
            while(--count>0) {
                tick += timeTick;
                if(tick>getMaxX()) break;
                float x = timeToX(tick);
                canvas.drawLine(x, getMinAxisY(), x, getMaxAxisY(), gridPaint);
                String label = format.format(new Date(tick * 1000l));
                axisPaint.getTextBounds(label, 0, label.length(), textBounds);
                if (x - textBounds.width() / 2 < lastTextRight) continue;
                if (textBounds.width() / 2 + x > axisRight) continue;
                canvas.drawLine(x, getMinAxisY() + textBounds.height() * 0.3f, x, getMinAxisY(), axisPaint);
                canvas.drawText(label, x - textBounds.width() / 2, clipRect.height() - textSize * 0.5f, axisPaint);
                lastTextRight = x + textBounds.width();
            }
        } else if(feed_view == FEED_VIEW_YEAR){

            float lastTextRight = axisLeft; // X-coordinate of the right edge of previous label
            SimpleDateFormat format = null;
            format = new SimpleDateFormat("MMM");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            int count = 100;
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis((long)getMinX()*1000l);
            // Starts at 23:59:59 on the first of the window's month, one month back; adding months
            // on the calendar respects month lengths.
            c.set(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.add(Calendar.MONTH, -1);
            long tick = c.getTimeInMillis()/1000;
            while(--count>0) {
            	c.add(Calendar.MONTH, 1);
                tick = c.getTimeInMillis()/1000;
                if(tick>getMaxX()) break;
                float x = timeToX(tick);
                canvas.drawLine(x, getMinAxisY(), x, getMaxAxisY(), gridPaint);
                String label = format.format(new Date(tick * 1000l));
                axisPaint.getTextBounds(label, 0, label.length(), textBounds);
                if (x - textBounds.width() / 2 < lastTextRight) continue;
                if (textBounds.width() / 2 + x > axisRight) continue;
                canvas.drawLine(x, getMinAxisY() + textBounds.height() * 0.3f, x, getMinAxisY(), axisPaint);
                canvas.drawText(label, x - textBounds.width() / 2, clipRect.height() - textSize * 0.5f, axisPaint);
                lastTextRight = x + textBounds.width();
            }
        } else if(feed_view == FEED_VIEW_TOTAL){

            float lastTextRight = axisLeft; // X-coordinate of the right edge of previous label
            SimpleDateFormat format = null;
            format = new SimpleDateFormat("yyyy");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            int count = 100;
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis((long)getMinX()*1000l);
            // Ticks at 23:59:59 on January 1 of each year from the year before the window start.
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.add(Calendar.YEAR, -1);
            long tick = c.getTimeInMillis()/1000;
            while(--count>0) {
            	c.add(Calendar.YEAR, 1);
                tick = c.getTimeInMillis()/1000;
                if(tick>getMaxX()) break;
                float x = timeToX(tick);
                canvas.drawLine(x, getMinAxisY(), x, getMaxAxisY(), gridPaint);
                String label = format.format(new Date(tick * 1000l));
                axisPaint.getTextBounds(label, 0, label.length(), textBounds);
                if (x - textBounds.width() / 2 < lastTextRight) continue;
                if (textBounds.width() / 2 + x > axisRight) continue;
                canvas.drawLine(x, getMinAxisY() + textBounds.height() * 0.3f, x, getMinAxisY(), axisPaint);
                canvas.drawText(label, x - textBounds.width() / 2, clipRect.height() - textSize * 0.5f, axisPaint);
                lastTextRight = x + textBounds.width();
            }
        }    	
	}	
	
	// Format string with as many decimals (at most 2) as the step needs
	@SuppressLint("DefaultLocale")
	public String decimalFormat(float step){
		// Counts decimals needed for the step by multiplying by ten until rounding stops losing
		// digits, with 2 as the limit. Step 2 gives 20 = 2*10 and format %1.0f; step 0.5 gives 5
		// against 1*10, then 50 = 5*10, so %1.1f.
		int digits = 0;
		while (true) {
			float f1 = step * 10;
			if (Math.round(f1) == Math.round(step) * 10 || ++digits == 2) {
				return String.format("%%1.%df", digits);
			}
			step = f1;
		}
	}
	
    /**
     * Autofit uses the computed step; manual scale divides it by how many times the axis-0 scale
     * has grown since touch-down, rounded, so zooming in adds grid lines. For example, yScale 25
     * against a saved 10 rounds to 3 and a third of the step.
     */
    public float getYStep(int n){
    	if(isAutoFit()) return yStep[n]; // fits everything to screen
    	int mult = Math.round(yScale[0]/savedYScale[0]);
    	return yStep[n]/mult;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	
        this.canvas = canvas;
        super.onDraw(canvas);

        if(activity==null) return; // Waiting for activity to come alive

        canvas.getClipBounds(clipRect);
        // Quarter margins on every side; see expandedRect.
        expandedRect.set(clipRect.left-clipRect.width()/4, clipRect.top-clipRect.height()/4,
                clipRect.right+clipRect.width()/4, clipRect.bottom+clipRect.height()/4);

        // Density and paints need resources, so they are set up on the first draw after setup was
        // requested.
        if (needsSetup) {
            // Initialize stuff that needs context available
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
            needsSetup = false;
            linePaint.setColor(0xff0000ff);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setAntiAlias(true);
            linePaint.setStrokeWidth(density*2);

            fillPaint.setColor(0xffff0000);
            fillPaint.setAlpha(0x80);
            fillPaint.setStyle(Paint.Style.FILL);

            backgroundPaint.setColor(getResources().getColor(R.color.suntech_background));
            backgroundPaint.setStyle(Paint.Style.FILL);

            axisPaint.setColor(0xff000000);
            axisPaint.setStrokeWidth(1.5f * density);

            gridPaint.setColor(0xff888888);
        }
        
        // When axis's dirty its min/max must be reinitialized by the next data point. It's effectively reset flag.
        axisDirty[1] = axisDirty[0] = true;
        // Paint the background.
        canvas.drawRect(clipRect, backgroundPaint);

        // Run data extraction loop so all autofit data are available for labels
        
        // Find which axes are in use
        maxSelectedN = 0;
        // Start values outside the order range so the first visible series sets both.
        minSelectedN = 2;
        for (int selIndex = 0; selIndex<(activity.array_5min_select.length); selIndex++) {
            if(activity.array_5min_select[selIndex].visible 
              && activity.array_5min_select[selIndex].enabled){
            	if(maxSelectedN < activity.array_5min_select[selIndex].order)
            		maxSelectedN = activity.array_5min_select[selIndex].order;
            	if(minSelectedN > activity.array_5min_select[selIndex].order)
            		minSelectedN = activity.array_5min_select[selIndex].order;
            }
        } 
        // When orders differ, series with the highest order go to axis 1 and all others to axis 0;
        // otherwise all share axis 0.
        for (int selIndex = 0; selIndex<(activity.array_5min_select.length); selIndex++) {
            if(activity.array_5min_select[selIndex].visible 
              && activity.array_5min_select[selIndex].enabled){
            	if(maxSelectedN!=minSelectedN && activity.array_5min_select[selIndex].order >= maxSelectedN)
            		activity.array_5min_select[selIndex].count = 1;
            	else
            		activity.array_5min_select[selIndex].count = 0;
            }
        } 
        int count = 0;
        
        // Bars of week, month, year and total views need this count to size their slots.
        int allCount = 0; // Number of visible series, used to place bars side by side
        for (int selIndex = 0; selIndex<(activity.array_5min_select.length); selIndex++) {
            if(activity.array_5min_select[selIndex].visible 
              && activity.array_5min_select[selIndex].enabled){
                allCount++;
                // A data list changed while it was being read abandons the whole frame before
                // anything else is drawn.
                try {
                    count = Math.max(count, updateRange(canvas, selIndex));
                } catch (ConcurrentModificationException e){
                    return;
                }
            }
        }
        for (int i = 0; i<(activity.array_extras.length); i++) {
            if(activity.array_extras[i].visible
                    && activity.array_extras[i].enabled) {
                allCount++;
                try {
                    count = Math.max(count, drawExtras(canvas, i));
                } catch (ConcurrentModificationException e) {
                    return;
                }
            }
        }
        // Without counted points the labels would have no range to describe, so grid and labels
        // are skipped.
        if(count>0) {
            drawGridAndLabels();
        }
        drawAxes();
        
        int[] selectCounter = {0, 0};
        // Must be reset before drawChart so drawDashedSeries sees only this pass' newest time.
        maxSeenTime = 0;
        // Numbers each drawn series consecutively across both lists, giving bars their slot in the
        // group.
        int which = 0;
        try {
            for (int selIndex = 0; selIndex<(activity.array_5min_select.length); selIndex++) {
                if(activity.array_5min_select[selIndex].visible 
                  && activity.array_5min_select[selIndex].enabled){
	     			// selectCounter is indexed by axis, so each side stacks its own legend lines.
	     			selectCounter[activity.array_5min_select[selIndex].count]++;
	                drawChart(activity.array_5min_select[selIndex], selIndex, which++, allCount, selectCounter);
                }
            }
        } catch (ConcurrentModificationException e){
        }
        try {
            for (SelectPair select: activity.array_extras) {
                if(select.visible
                        && select.enabled) {
                    selectCounter[select.count]++;
                    drawDashedSeries(select, which++, selectCounter);
                }
            }            
        } catch (ConcurrentModificationException e){
        }
        // The hint is drawn last so it lies over the chart.
        if(activity.show_finger) {
        	if(fingerDrawable!=null){
        		fingerDrawable.draw(canvas);
        	}
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        // Position is used directly as the view mode.
        feed_view = position;
        needsSetup = true;
        activity.hs.notifyDateChange();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first two pointers take part in pan and pinch; events from further pointers go
        // straight to the superclass.
        final int action = MotionEventCompat.getActionMasked(event);
        final int index = MotionEventCompat.getActionIndex(event);
        
        Log.i("Heiphoss", "index " + index + " action " + action + " touch_state " + touchState);

        if(index>=2) return super.onTouchEvent(event);

        switch (action)
        {
            default:
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_SCROLL:
                break;
            case MotionEvent.ACTION_DOWN:
                // A single finger starts a pan; in autofit mode the current fitted scales, value
                // ranges and time range become the zoom-out limits.
                touchState = TOUCH_STATE_PAN;
                touchX[0] = event.getX(index);
                touchY[0] = event.getY(index);
                if(isAutoFit()) {
                    minScaleX = scaleX;
                    lowerTimeBound = startTime;
                    upperTimeBound = endTime;
                    for(int n=0; n<2; n++) {
                        savedYScale[n] = yScale[n];
                        System.out.printf("scaleYold[%d] = %1.3f\n", n, savedYScale[n]);
                        savedYMin[n] = yMin[n];
                        savedYMax[n] = yMax[n];
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // When the second finger lands, the two-finger box is converted into data
                // coordinates for both axes, so later moves can keep those values under the
                // fingers.
                if(event.getPointerCount()==2) {
                    touchState = TOUCH_STATE_PINCH;
                    pinchMinX[0] = Math.min(event.getX(0), event.getX(1));
                    pinchMinY[0] = Math.min(event.getY(0), event.getY(1));
                    pinchMinX[1] = Math.max(event.getX(0), event.getX(1));
                    pinchMinY[1] = Math.max(event.getY(0), event.getY(1));
                    axisRects[0].set(xToTime(pinchMinX[0]-getLeft()), yToValue(pinchMinY[0]-getTop(), 0),
                            xToTime(pinchMinX[1]-getLeft()), yToValue(pinchMinY[1]-getTop(), 0));
                    axisRects[1].set(xToTime(pinchMinX[0]-getLeft()), yToValue(pinchMinY[0]-getTop(), 1),
                            xToTime(pinchMinX[1]-getLeft()), yToValue(pinchMinY[1]-getTop(), 1));
                    savedZoomX = zoomX;
                    savedZoomY = zoomY;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_IDLE;
                break;
            case MotionEvent.ACTION_UP:
                // In autofit mode a drag is only a temporary offset, cleared when the finger
                // lifts.
                if(isAutoFit()){
                    panOffset = 0;
                    panOffsetY[0] = panOffsetY[1] = 0;
                }

                if(touchState == TOUCH_STATE_PAN) {
                    // A second release within 300 ms of the previous tap turns off the finger hint
                    // and opens the options dialog; lastTapTime is cleared so a third tap starts
                    // anew.
                    if(System.currentTimeMillis()-lastTapTime<300){
                        // Double tap: stop the finger hint and show the options dialog
                        lastTapTime = 0;
                        activity.show_finger = false;
                        activity.showFeedIn5MinutesOptionsDialog(feed_view);
                    } else {
                        lastTapTime = System.currentTimeMillis();
                        float deltaX = event.getX() - touchX[index];
                        float deltaY = event.getY() - touchY[index];
    
                        // A start coordinate of exactly 0 in either direction ends handling here.
                        if (touchX[index] == 0 || touchY[index] == 0)
                            break;
    
                        // Swiping right moves to an earlier date, swiping left to a later one.
                        int direction = (deltaX > 0) ? -1 : 1;
    
                        // A swipe counts only when mostly horizontal and longer than a quarter of
                        // the plot; with an 800 px plot it must exceed 200 px.
                        if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > plotWidth * 0.25f && plotWidth > 10) {
                            // Large horizontal swipe detected, shift the selected date
                            switch (feed_view) {
	                            // The total view has no case here and leaves the date unchanged.
	                            case FEED_VIEW_DAY:
                                    activity.errors_log_date.add(Calendar.DAY_OF_YEAR, direction);
	                            	break;
	                            case FEED_VIEW_WEEK:
                                    activity.errors_log_date.add(Calendar.DAY_OF_YEAR, direction);
	                            	break;
	                            case FEED_VIEW_YEAR:
                                    activity.errors_log_date.add(Calendar.MONTH, direction);
	                            	break;
	                            case FEED_VIEW_MONTH:
                                    activity.errors_log_date.add(Calendar.DAY_OF_YEAR, direction);
	                            	break;
                            }
    
                            activity.hs.notifyDateChange();
                        }
                        touchState = TOUCH_STATE_IDLE;
                    }
                } else {
                    touchState = TOUCH_STATE_IDLE;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if(event.getPointerCount()==2) {
                    touchState = TOUCH_STATE_PINCH;
                    touchX[0] = Math.min(event.getX(0), event.getX(1));
                    touchY[0] = Math.min(event.getY(0), event.getY(1));
                    touchX[1] = Math.max(event.getX(0), event.getX(1));
                    touchY[1] = Math.max(event.getY(0), event.getY(1));
                    pinchRect.set((int)touchX[0] - getLeft(), (int)touchY[0] - getTop(),
                            (int)touchX[1] - getLeft(), (int)touchY[1] - getTop());

                    // Pixels between the fingers over the seconds they covered at pinch start
                    // keeps that time span under the fingers, but never below the fitted scale.
                    if(axisRects[0].right>axisRects[0].left)
                        scaleX = pinchRect.width() / (axisRects[0].right - axisRects[0].left);
                    if(scaleX<minScaleX)
                        scaleX = minScaleX;

                    // Shifts the window so the time first under the left finger stays under it,
                    // then derives the right end from the new scale.
                    startTime += axisRects[0].left - xToTime(pinchRect.left);
                    endTime = (long) xToTime(axisRight);
                    for(int n=0; n<2; n++) {
                        // Top minus bottom is positive because top came from the higher finger.
                        yScale[n] = pinchRect.height() / (axisRects[n].top - axisRects[n].bottom);

                        // Zooming out past the fitted view restores the fitted value range;
                        // otherwise yMin moves so the value under the lower finger stays under it.
                        if(yScale[n]<savedYScale[n]) {
                            yScale[n] = savedYScale[n];
                            yMin[n] = savedYMin[n];
                            yMax[n] = savedYMax[n];
                        } else {
                            yMin[n] += axisRects[n].bottom - yToValue(pinchRect.bottom, n);
                            yMax[n] = (long) yToValue(getTop(), n);
                        }
                    }
                    clampRange();

                    // Realigns the zeros of both axes after their scales changed.
                    yBaseOffset[1] = getMinY(0)* yScale[0] - getMinY(1)* yScale[1];

                    // Manual mode ends only when every scale is back exactly at its fitted value,
                    // so recalcLayout fits again.
                    if(scaleX==minScaleX && yScale[0]==savedYScale[0] && yScale[1]==savedYScale[1]){
                        manualScale = false;
                    }else manualScale = true;
                } else {
                    if(touchState == TOUCH_STATE_PAN){
                        if(isAutoFit()){
                            // Measured from the touch-down point, so the offset follows the
                            // finger; dragging 100 px at scaleX 0.01 gives 10000 seconds.
                            panOffset = xToTime(event.getX(0))-xToTime(touchX[0]);
                        } else {
                            // Manual pan moves the stored window and value ranges by the distance
                            // since the previous move event, then resets the reference point.
                            float dx = xToTime(event.getX(0)) - xToTime(touchX[0]);
                            startTime -= dx;
                            endTime -= dx;
                            touchX[0] = event.getX(0);

                            for(int n=0; n<2; n++) {
                                float dy = yToValue(event.getY(0), n) - yToValue(touchY[0], n);
                                yMin[n] -= dy;
                                yMax[n] -= dy;
                            }
                            touchY[0] = event.getY(0);
                            clampRange();
                        }
                    }
                }
                // Every move, pan or pinch, redraws the view.
                invalidate();
                break;
        }

        return super.onTouchEvent(event);
    }
    
    private static final int TOUCH_STATE_IDLE = 0;
    private static final int TOUCH_STATE_PAN = 1;
    private static final int TOUCH_STATE_PINCH = 2;    
    
    public Context context;
    
    // Animates the finger hint while activity.show_finger is set
    @Override
    public void run() {
        // State 0 waits for a measured, set-up view and places the finger low on the right; state
        // 1 glides it toward the centre for 15 frames; states 2 to 4 swap the click images every 3
        // frames; state 5 pauses 10 frames, then starts over.
        int fingerState = 0;
        int fingerStateFrames = 0;
        int fingerX = 0;
        int fingerY = 0;
        int fingerRadius = 0;
        while(activity.show_finger){
        	fingerStateFrames++;
        	switch (fingerState) {
        		case 0:
        			if (clipRect.width()!=0 && !needsSetup) {
                        fingerDrawable = context.getResources().getDrawable(R.drawable.click_finger);
        			    fingerState = 1;
        			    fingerStateFrames = 0;
                        // The finger's drawable spans a quarter of the view width.
                        fingerRadius = clipRect.width()/8;
                        fingerX = clipRect.width()-fingerRadius;
                        fingerY = clipRect.height()-clipRect.height()/4;
        			}
        			break;
        		case 1: // move towards the centre
                    // Each frame covers a tenth of the remaining distance, truncated by the int
                    // compound assignment; at width 800, x 700 becomes 670.
                    fingerX += ((clipRect.width()/2-fingerX)*0.1);
                    fingerY += ((clipRect.height()/2-fingerY)*0.1);
        			if (fingerStateFrames==15) {
        			    fingerState = 2;
        			    fingerStateFrames = 0;
                        fingerDrawable = context.getResources().getDrawable(R.drawable.click);
        			}
        			break;
        		case 2:
        			if (fingerStateFrames==3) {
        			    fingerState = 3;
        			    fingerStateFrames = 0;
                        fingerDrawable = context.getResources().getDrawable(R.drawable.click_finger);
        			}
        			break;        			
            	case 3:
        			if (fingerStateFrames==3) {
        			    fingerState = 4;
        			    fingerStateFrames = 0;
                        fingerDrawable = context.getResources().getDrawable(R.drawable.click);
        			}
        			break;
        		case 4:
        			if (fingerStateFrames==3) {
        			    fingerState = 5;
        			    fingerStateFrames = 0;
                        fingerDrawable = context.getResources().getDrawable(R.drawable.click_finger);
        			}
        			break;
        		case 5: // pause before restarting the sequence
        			if (fingerStateFrames==10) {
        			    fingerState = 0;
        			    fingerStateFrames = 0;
        			}
        			break;
        	}
        	if(fingerDrawable != null)
				fingerDrawable.setBounds(fingerX-fingerRadius, fingerY-fingerRadius,
						fingerX+fingerRadius, fingerY+fingerRadius);
        	// Clearing the drawable and posting a last redraw removes the hint once the flag turns
        	// off.
        	if(!activity.show_finger){
                fingerDrawable = null;
        	}
            // invalidate() goes through the handler so it runs on the handler's thread rather than
            // this loop's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
            if(!activity.show_finger) return;
            
            try {
                // About 20 frames per second; an interrupt only shortens one wait and the loop
                // goes on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }	
}

/*
 * Draws one or more data series as line charts on a shared x axis with two y axes, and lets the
 * user drag and pinch-zoom them. Each onDraw pass marks both axes unseen, lets drawChart widen the
 * ranges from every series and call updateScale to derive steps, margins and pixel scales, then
 * draws grid and labels, axis lines and finally the series. While unscaled, ranges are refit from
 * the data every frame. The first touch snapshots that fit, and pinch or drag then edit minX,
 * maxX, the y ranges and scales directly, with the snapshot as the zoom-out floor and clampRange
 * as the x window limit. xToPixel, yToPixel and their inverses map values through that shared
 * state.
 */
package org.syvolia.heiphossil.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

import org.syvolia.heiphossil.R;

public class ChartView extends View implements AdapterView.OnItemSelectedListener {
	public static final int AXIS_LEFT = 0;
	public static final int AXIS_RIGHT = 1;

	/**
	 * Paint colours and stroke width are set up only on the first onDraw.
	 */
	public boolean firstDraw = true;
	public Rect clipRect = new Rect();
	public Canvas canvas;
	public Rect expandedRect = new Rect();
	public Paint backgroundPaint = new Paint();
	public Paint axisPaint = new Paint();
	public Paint gridPaint = new Paint();
	/**
	 * True for an axis until its first point of the frame is seen; updateRange uses these to
	 * restart ranges from that point instead of widening the previous frame's.
	 */
	public boolean[] axisFlags = new boolean[2];
	public float leftMargin;
	public float bottomMargin;
	public float plotWidth;
	public float plotHeight;
	public float minX;
	public float maxX;
	public float minLimit;
	public float maxLimit;
	public int xSteps;
	public float defaultScaleX;
	public boolean scaled = false;
	/**
	 * Lowest and highest y value per axis, refit from the data while unscaled and moved by pinch
	 * and drag otherwise.
	 */
	public float[] minOffset = new float[2];
	public float[] maxOffset = new float[2];
	/**
	 * Temporary x shift in data units while dragging an unscaled chart, subtracted in getMinX and
	 * getMaxX and reset to zero on release.
	 */
	public float scrollOffsetX = 0;
	public float[] offset = new float[]{0,0};
	public float stepX;
	public int ySteps;
	public float[] stepY = new float[2];
	public float viewWidth;
	public float viewHeight;
	public Rect textBounds = new Rect();
	public float fontSize = 16;
	public float scaleX;
	public float[] scaleY = new float[2];
	public float zoomX = 1;
	public float zoomY = 1;
	/**
	 * Snapshot of the auto-fitted scales and y ranges taken at touch-down while unscaled; pinch
	 * zoom never goes below these.
	 */
	public float savedZoomX = 1;
	public float savedZoomY = 1;
	public float[] savedScaleY = new float[2];
	public float[] savedMinOffset = new float[2];
	public float[] savedMaxOffset = new float[2];
	public HashMap<String, ChartData> charts;
	public RectF plotRect = new RectF();
	public float density;
	public ExternalDrawer externalDrawer = null;
	/**
	 * Pixel shift added in yToPixel so axis 1's lowest value lands on the same row as axis 0's;
	 * index 0 stays 0.
	 */
	public float[] pixelOffset = new float[]{0, 0};
	public Context context;
	/**
	 * A separate right axis with its own labels is drawn whenever these two differ, as they do by
	 * default.
	 */
	public int leftAxisIndex = 1;
	public int rightAxisIndex = 0;

	public ChartView(Context context) {
		super(context);
		this.context = context;
	}

	public ChartView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	/**
	 * Recomputes steps, margins, plot size and pixel scales from the current ranges and clip
	 * bounds; steps and scales are refit only while unscaled, so after a zoom only margins and
	 * xSteps change.
	 */
	public void updateScale() {
		if (isUnscaled()) {
			//attempt nice axis scale
			stepY[0] = roundStep((getSpanY(0) - getOffsetY(0))/ 10f);
			stepY[1] = roundStep((getSpanY(1) - getOffsetY(1))/ 10f);
			stepX = roundStep((getMaxAxisX() - getMinX())/ 10f);
			// ySteps is the larger rounded step count of the two axes, plus one when the top grid
			// line would leave under half a step above either axis's data. Example: span 47 with
			// step 5 gives int(9.9) = 9, and 45 - 47 < 2.5, so 10 steps.
			ySteps = (int)Math.max(((getSpanY(0) - getOffsetY(0)) / getScale(0)) + 0.5, ((getSpanY(1) - getOffsetY(1)) / getScale(1)) + 0.5);
			if ((ySteps * getScale(0) - (getSpanY(0) - getOffsetY(0)) < 0.5f * getScale(0)) || (ySteps * getScale(1) - (getSpanY(1) - getOffsetY(1)) < 0.5f * getScale(1))) {
				ySteps++;
			}
		}

		xSteps = (int)(((getMaxX() - getMinX()) / getStepX()) + 0.5);

		// The margin starts at an eighth of the width; the widest left label, measured at text
		// size 10, caps the font so the label fits, since text width grows linearly with size.
		// Example: width 800 gives 100 px, a 40 px label caps the font at 25, and the margin
		// becomes 40 * 25 / 10 = 100.
		leftMargin = clipRect.width() * 0.125f;
		int leftLabelWidth = measureLabelWidth(0);
		fontSize = context.getResources().getDimensionPixelSize(R.dimen.chart_axis_font);
		fontSize = Math.min(fontSize, leftMargin * 10 / leftLabelWidth);
		axisPaint.setTextSize(fontSize);
		leftMargin = leftLabelWidth * axisPaint.getTextSize() / 10f;

		// Two font sizes below the x axis hold the x labels.
		bottomMargin = fontSize * 2;
		viewWidth = clipRect.width();
		if (rightAxisIndex != leftAxisIndex) {
			// Measured at the final font size; that width is taken from the right side for the
			// right labels.
			int rightLabelWidth = measureLabelWidth(1);
			viewWidth -= rightLabelWidth;
		}
		viewHeight = clipRect.height();

		plotWidth = viewWidth - leftMargin;
		plotHeight = viewHeight - bottomMargin;

		if (isUnscaled()) {
			if (getMaxX() > getMinX()) {
				// An empty x range keeps the previous scaleX.
				scaleX = (plotWidth) / (getMaxX() - getMinX());
			}
			for (int i = 0; i < 2; i++) {
				// Each axis spreads ySteps of its own step over plotHeight.
				scaleY[i] = (plotHeight) / (getYSteps() * getScale(i));
			}
			// When aligning axis 1 would need a negative shift, dY extra axis-1 steps are added
			// and both scales shrink by ySteps / (ySteps + dY) so the taller grid still fits
			// plotHeight; the shift is then recomputed.
			pixelOffset[1] = getOffsetY(0) * scaleY[0] - getOffsetY(1) * scaleY[1];
			if (pixelOffset[1] < 0) {
				float dY = -pixelOffset[1] / scaleY[1] / stepY[1];
				float mul = ySteps / (ySteps + dY);
				scaleY[0] = scaleY[0] * mul;
				scaleY[1] = scaleY[1] * mul;
				ySteps += dY;
				pixelOffset[1] = getOffsetY(0) * scaleY[0] - getOffsetY(1) * scaleY[1];
			}
		}
	}

	/**
	 * Per-series pass from onDraw: stores the canvas and clip, widens the ranges with the series
	 * points while unscaled, then reruns updateScale, so after the last series the layout covers
	 * all of them.
	 */
	public void drawChart(Canvas canvas, ChartData data) {
		this.canvas = canvas;
		canvas.getClipBounds(clipRect);
		// updateScale measures label widths at size 10 and scales from there, so the size is reset
		// before each pass.
		axisPaint.setTextSize(10);
		int axis = data.using_axis;
		Boolean initialAxisFlag = axisFlags[axis];
		for(ChartDataPoint point: data.points) {
			if (isUnscaled()) { // prepare to update offset
				updateRange(axis, point.x, point.y);
			} else if (point.x > getMaxX()) {
				continue;
			} else if (point.x < getMinX()) {
				break;
			}
		}
		if (isUnscaled()) {
			initialAxisFlag.booleanValue();
			// Forces the left axis range to start at zero or below.
			if (minOffset[0] > 0) {
				minOffset[0] = 0;
			}
		}

		updateScale();
	}

	/**
	 * Widest label of the axis in pixels at the paint's current size, over every grid step from
	 * the axis minimum; the '0' appended to the format adds one character of slack per label.
	 */
	public int measureLabelWidth(int axis) {
		String int_fmt = buildLabelFormat(getScale(axis));
		String fmt = int_fmt + '0';

		int allLabelWidth = 0;
		for(int stepNo = 0; stepNo <= getYSteps(); stepNo++) {
			float yValue = minOffset[axis] + stepNo * getScale(axis);
			String label = String.format(fmt, yValue);
			axisPaint.getTextBounds(label, 0, label.length(), textBounds);
			if (allLabelWidth < textBounds.width()) {
				allLabelWidth = textBounds.width();
			}
		}

		return allLabelWidth;
	}

	/**
	 * Keeps the x window at least 100 units wide, then shifts it, keeping its width, back inside
	 * minLimit..maxLimit. Example: -20..80 with minLimit 0 becomes 0..100.
	 */
	public void clampRange() {
		if ((maxX - minX) < 100) {
			maxX = minX + 100;
		}

		if (minX < minLimit) {
			maxX += minLimit - minX;
			minX = minLimit;
		}
		if (maxX > maxLimit) {
			minX -= maxX - maxLimit;
			maxX = maxLimit;
		}
	}

	public void drawAxisLines() {
		canvas.drawLine(leftMargin, getMinAxisY(), leftMargin, getMaxAxisY(), axisPaint);
		canvas.drawLine(leftMargin, getMinAxisY(), viewWidth, getMinAxisY(), axisPaint);
		if (rightAxisIndex != leftAxisIndex) {
			canvas.drawLine(viewWidth, getMinAxisY(), viewWidth, getMaxAxisY(), axisPaint);
		}
	}

	/**
	 * When zoomed, the base step is divided by the zoom ratio rounded to a whole number, so grid
	 * lines subdivide the original ones; scaleX at 2.6 times defaultScaleX gives a third of the
	 * step. Pinch keeps scaleX at or above defaultScaleX, so the ratio rounds to at least 1.
	 */
	public float getStepX() {
		if (isUnscaled()) {
			return stepX;
		} else {
			int multiplier = Math.round(scaleX / defaultScaleX);
			return stepX / multiplier;
		}
	}

	/**
	 * Draws each series as connected segments clipped to the plot area and writes its title at the
	 * first point inside the plot; the external drawer runs afterwards with the clip still
	 * applied.
	 */
	public final void drawChartLines() {
		canvas.clipRect(leftMargin, getMaxAxisY(), viewWidth, getMinAxisY());
		ArrayList<Rect> titles = new ArrayList<>();
		for(ChartData data: charts.values()) {
			boolean firstPoint = true;
			float lastX = 0, lastY = 0;
			int axis = data.using_axis;
			boolean first_title = true;
			int fade_count = 0;
			for (ChartDataPoint point : data.points) {
				if (firstPoint) {
					lastX = xToPixel(point.x);
					lastY = yToPixel(point.y, axis);
					firstPoint = false;
				} else {
					float toX = xToPixel(point.x);
					float toY = yToPixel(point.y, axis);
					fade_count++;
					if (data.fade) {
						// Alpha rises with the segment index, reaching 255 at the last point of
						// the series.
						data.p.setAlpha(fade_count * 255 / data.size());
					}
					canvas.drawLine(lastX, lastY, toX, toY, data.p);
					lastX = toX;
					lastY = toY;
					// Later points of this series are not drawn once a segment ends past the right
					// edge.
					if (toX > viewWidth) {
						break;
					} else if (first_title && toX > leftMargin) {
						data.p.setTextSize((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
						data.p.getTextBounds(data.title, 0, data.title.length(), data.title_rect);
						// getTextBounds gives bounds relative to the baseline; the offset puts the
						// title half a text size right of the y axis, its baseline a third of a
						// text size above the line.
						data.title_rect.offset((int)(leftMargin + data.p.getTextSize() / 2), (int)(toY - data.p.getTextSize() / 3));
						// Each earlier title it overlaps pushes it right to half a text size past
						// that title's right edge; the copy stops intersect from changing the
						// stored rects.
						for(Rect used: titles) {
							Rect test = new Rect(used);
							if (test.intersect(data.title_rect)) {
								data.title_rect.offset(used.right - data.title_rect.left + (int)(data.p.getTextSize() / 2), 0);
							}
						}
						titles.add(data.title_rect);
						canvas.drawText(data.title, data.title_rect.left, data.title_rect.bottom, data.p);
						first_title = false;
					}
				}
			}
		}
		if (externalDrawer != null) {
			externalDrawer.postDrawChart(this);
		}
	}

	/**
	 * Horizontal grid lines sit on whole multiples of the left step starting near the lowest left
	 * value, skipping any below the x axis; each gets a left label and, with a right axis, the
	 * axis-1 value read back at the same row. Vertical lines follow the same pattern with
	 * getStepX. The last line of each set gets no tick or label.
	 */
	public void drawGridLabels() {
		int y_firstgrid = Math.round(getOffsetY(0) / getScale(0));
		String int_fmt = buildLabelFormat(getScale(0));
		String fmt_right = buildLabelFormat(getScale(1));
		for(int stepNo = y_firstgrid; stepNo <= getYSteps() + y_firstgrid; stepNo++) {
			float y = getScale(0) * stepNo;
			float pixelY = yToPixel(y, 0);
			if (pixelY > getMinAxisY()) {
				continue;
			}
			float y_right = pixelToY(pixelY, 1);
			canvas.drawLine(leftMargin, pixelY, viewWidth, pixelY, gridPaint);
			if (stepNo < getYSteps() + y_firstgrid) {
				canvas.drawLine( leftMargin - axisPaint.getTextSize() * 0.3f, pixelY, leftMargin, pixelY, axisPaint);
				String label = String.format(int_fmt, y);
				axisPaint.getTextBounds(label, 0, label.length(), textBounds);
				canvas.drawText(label, axisPaint.getTextSize() * 0.3f, pixelY + textBounds.height() / 2, axisPaint);

				if (rightAxisIndex != leftAxisIndex) {
					canvas.drawLine(viewWidth, pixelY, viewWidth + axisPaint.getTextSize() * 0.3f, pixelY, axisPaint);
					String labelRight = String.format(fmt_right, y_right);
					axisPaint.getTextBounds(labelRight, 0, labelRight.length(), textBounds);
					// Right labels are right-aligned against the clip edge.
					canvas.drawText(labelRight, clipRect.width() - textBounds.width() - axisPaint.getTextSize() * 0.3f, pixelY + textBounds.height() / 2, axisPaint);
				}
			}
		}


		int x_firstgrid = Math.round(getMinX() / getStepX());
		for(int stepNo = x_firstgrid; stepNo <= xSteps + x_firstgrid; stepNo++) {
			float x = getStepX() * stepNo;

			float pixelX = xToPixel(x);
			if (pixelX < getMinAxisX()) {
				continue;
			}
			if (pixelX > getMaxAxisX()) {
				break;
			}
			canvas.drawLine(pixelX, getMinAxisY(), pixelX, getMaxAxisY(), gridPaint);
			String fmtX = int_fmt;
			// Below 0.09 x labels get two decimals, below 0.9 one, otherwise the left axis format.
			if (getStepX() < 0.09f) {
				fmtX = "%1.2f";
			} else if (getStepX() < 0.9f) {
				fmtX = "%1.1f";
			}
			if (stepNo < xSteps + x_firstgrid) {
				canvas.drawLine(pixelX, getMinAxisY() + axisPaint.getTextSize() * 0.3f, pixelX, getMinAxisY(), axisPaint);
				String label = String.format(fmtX, x);
				axisPaint.getTextBounds(label, 0, label.length(), textBounds);
				canvas.drawText(label, pixelX - textBounds.width() / 2, getMinAxisY() + textBounds.height() * 2, axisPaint);
			}
		}
	}

	/**
	 * Counts the decimals the step needs, at most 2, by shifting it left until its first
	 * fractional digit rounds away. Example: 0.25 becomes 2.5 then 25, giving "%1.2f"; 5 gives
	 * "%1.0f".
	 */
	public String buildLabelFormat(float step) {
		int radix = 0;
		for(float fraction = step; Math.round(fraction * 10) != Math.round(fraction) * 10; fraction *= 10, radix++) {
			if (radix == 2) {
				break;
			}
		}
		String fmt = String.format("%%1.%df", radix);
		return fmt;
	}

	/**
	 * When zoomed both axes divide by axis 0's rounded zoom ratio, so their grid lines stay on the
	 * same rows.
	 */
	public float getScale(int axis) {
		if (isUnscaled()) {
			return stepY[axis];
		} else {
			int multiplier = Math.round(scaleY[0] / savedScaleY[0]);
			return stepY[axis] / multiplier;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		this.canvas = canvas;
		super.onDraw(canvas);
		canvas.getClipBounds(clipRect);
		expandedRect.set(clipRect.left - clipRect.width()/4, clipRect.top - clipRect.height()/4, clipRect.right + clipRect.width()/4, clipRect.bottom + clipRect.height()/4);
		if (firstDraw) {
			firstDraw = false;
			density = context.getResources().getDisplayMetrics().density;
			backgroundPaint.setColor(getResources().getColor(R.color.suntech_background));
			backgroundPaint.setStyle(Paint.Style.FILL);
			axisPaint.setColor(Color.BLACK);
			axisPaint.setStrokeWidth(density * 1.5f);
			gridPaint.setColor(Color.GRAY);
		}
		// Marks both axes unseen so the first point of this frame restarts the ranges.
		axisFlags[1] = true;
		axisFlags[0] = true;
		canvas.drawRect(clipRect, backgroundPaint);
		axisPaint.setTextSize(10);
		if (charts == null) {
			return;
		}
		// The frame is abandoned if the series map changes while being walked.
		try {
			for (ChartData data : charts.values()) {
				drawChart(canvas, data);
			}
		} catch(ConcurrentModificationException cme) {
			return;
		}
		drawGridLabels();
		drawAxisLines();
		try {
			drawChartLines();
		} catch(ConcurrentModificationException cme) {
			return;
		}
	}

	/**
	 * Data x to pixel; pixelToX is the exact inverse.
	 */
	public float xToPixel(float x) {
		return leftMargin + (x - getMinX()) * scaleX * zoomX;
	}

	/**
	 * Y grows upward from the x axis row at clip height minus bottomMargin; pixelToY is the exact
	 * inverse.
	 */
	public float yToPixel(float y, int axis) {
		return (clipRect.height() - bottomMargin - (y - getOffsetY(axis)) * scaleY[axis] * zoomY) + pixelOffset[axis];
	}

	public float pixelToX(float x) {
		return (x - leftMargin) / scaleX / zoomX + getMinX();
	}

	public float pixelToY(float y, int axis) {
		return -(y - clipRect.height() + bottomMargin - pixelOffset[axis]) / scaleY[axis] / zoomY + getOffsetY(axis);
	}

	public int touchMode = 0;

	public float[] pinchX = new float[2];
	public float[] pinchY = new float[2];
	public float[] touchX = new float[2];
	public float[] touchY = new float[2];
	public long lastTapTime = 0;
	public RectF[] pinchRects = new RectF[]{new RectF(), new RectF()};
	public Rect pinchRect = new Rect();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		int index = MotionEventCompat.getActionIndex(event);
		// Only the first two pointers are tracked.
		if (index >= 2) {
			return true;
		}
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
				touchMode = 1;
				touchX[0] = event.getX(index);
				touchY[0] = event.getY(index);
				// The first touch on an unscaled chart records the auto fit: its x window becomes
				// the clamp limits and its scales and y ranges the zoom-out floor.
				if (isUnscaled()) {
					defaultScaleX = scaleX;
					minLimit = minX;
					maxLimit = maxX;
					for(int i = 0; i < 2; i++) {
						savedScaleY[i] = scaleY[i];
						System.out.printf("scaleYold[%d] = %1.3f\n", i, savedScaleY[i]);
						savedMinOffset[i] = minOffset[i];
						savedMaxOffset[i] = maxOffset[i];
					}
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				if (event.getPointerCount() != 2) {
					break;
				}
				touchMode = 2;
				pinchX[0] = Math.min(event.getX(0), event.getX(1));
				pinchY[0] = Math.min(event.getY(0), event.getY(1));
				pinchX[1] = Math.max(event.getX(0), event.getX(1));
				pinchY[1] = Math.max(event.getY(0), event.getY(1));
				// Stores the data values under the two fingers' bounding box, per y axis, so moves
				// can keep them under the fingers.
				pinchRects[0].set(pixelToX(pinchX[0] - getLeft()), pixelToY(pinchY[0] - getTop(), 0), pixelToX(pinchX[1] - getLeft()), pixelToY(pinchY[1] - getTop(), 0));
				pinchRects[1].set(pixelToX(pinchX[0] - getLeft()), pixelToY(pinchY[0] - getTop(), 1), pixelToX(pinchX[1] - getLeft()), pixelToY(pinchY[1] - getTop(), 1));
				savedZoomX = zoomX;
				savedZoomY = zoomY;
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				touchMode = 0;
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (isUnscaled()) {
					scrollOffsetX = 0;
					offset[0] = 0;
					offset[1] = 0;
				}
				if (touchMode == 1) {
					// A second tap within 300 ms clears the tap time and leaves without further
					// handling.
					if (System.currentTimeMillis() - lastTapTime < 300) {
						lastTapTime = 0;
						break;
					}
					lastTapTime = System.currentTimeMillis();
					float x = touchX[index];
					float y = touchY[index];
					if ((touchX[index] == 0) || (touchY[index] == 0)) {
						break;
					}
				}
				touchMode = 0;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (event.getPointerCount() == 2) {
					touchMode = 2;
					touchX[0] = Math.min(event.getX(0), event.getX(1));
					touchY[0] = Math.min(event.getY(0), event.getY(1));
					touchX[1] = Math.max(event.getX(0), event.getX(1));
					touchY[1] = Math.max(event.getY(0), event.getY(1));
					pinchRect.set((int)touchX[0] - getLeft(), (int)touchY[0] - getTop(), (int)touchX[1] - getLeft(), (int)touchY[1] - getTop());
					// scaleX makes the x span first pinched fill the current finger width, never
					// below the fitted scale; minX then moves so the value first under the left
					// finger stays there, and maxX is read back at the right edge, truncated to a
					// whole number.
					if (pinchRects[0].right > pinchRects[0].left) {
						scaleX = pinchRect.width() / (pinchRects[0].right - pinchRects[0].left);
					}
					if (scaleX < defaultScaleX) {
						scaleX = defaultScaleX;
					}
					minX += pinchRects[0].left - pixelToX(pinchRect.left);
					maxX = (long) pixelToX(viewWidth);
					for(int i = 0; i < 2; i++) {
						// Same per y axis; zooming out past the fit restores the saved scale and
						// range.
						scaleY[i] = pinchRect.height() / (pinchRects[i].top - pinchRects[i].bottom);
						if (scaleY[i] < savedScaleY[i]) {
							scaleY[i] = savedScaleY[i];
							minOffset[i] = savedMinOffset[i];
							maxOffset[i] = savedMaxOffset[i];
						} else {
							minOffset[i] += pinchRects[i].bottom - pixelToY(pinchRect.bottom, i);
							maxOffset[i] = (long) pixelToY(getTop(), i);
						}
					}
					clampRange();
					pixelOffset[1] = getOffsetY(0) * scaleY[0] - getOffsetY(1) * scaleY[1];
					// Any scale off the snapshot marks the chart scaled, which stops the per-frame
					// refit.
					if ((scaleX != defaultScaleX) || (scaleY[0] != savedScaleY[0]) || (scaleY[1] != savedScaleY[1])) {
						scaled = true;
					} else {
						scaled = false;
					}
				} else if (touchMode == 1) {
					// An unscaled drag shifts x only temporarily via scrollOffsetX; a scaled drag
					// moves both ranges by the drag in data units and resets the reference point,
					// so each move applies only the new delta.
					if (isUnscaled()) {
						scrollOffsetX = pixelToX(event.getX(0)) - pixelToX(touchX[0]);
					} else {
						float diff = pixelToX(event.getX(0)) - pixelToX(touchX[0]);
						minX -= diff;
						maxX -= diff;
						touchX[0] = event.getX(0);
						for(int i = 0; i < 2; i++) {
							float diffY = pixelToY(event.getY(0), i) - pixelToY(touchY[0], i);
							minOffset[i] -= diffY;
							maxOffset[i] -= diffY;
						}
						touchY[0] = event.getY(0);
						clampRange();
					}
				}
				invalidate();
				break;
			}
		}

		return true;
	}

	/**
	 * Rounds up to 1, 2, 3, 4, 5 or 10 times a power of ten by dividing by 10 until at most 0.05.
	 * Example: 37 becomes 0.037, rounds to 0.04 and scales back to 40. NaN gives 1; zero or below
	 * gives 0.01.
	 */
	public float roundStep(float valueStep) {
		if (Float.isNaN(valueStep))
			return 1;
		{
			if (valueStep <= 0.01f) {
				return 0.01f;
			}
			if (valueStep <= 0.02f) {
				return 0.02f;
			}
			if (valueStep <= 0.03f) {
				return 0.03f;
			}
			if (valueStep <= 0.04f) {
				return 0.04f;
			}
			if (valueStep <= 0.05f) {
				return 0.05f;
			}
		}
		return roundStep(valueStep / 10) * 10;
	}

	// Widens the x range and the y range of the given axis to include the point
	public void updateRange(int axis, float x, float y) {
		if (isUnscaled()) {
			// Both flags set means no point of this frame has been seen yet, so x restarts here;
			// each axis's y range restarts at its own first point.
			if (axisFlags[0] && axisFlags[1]) {
				maxX = x;
				minX = x;
			}
			if (axisFlags[axis]) {
				axisFlags[axis] = false;
				maxOffset[axis] = y;
				minOffset[axis] = y;
			}
			if (minOffset[axis] > y) {
				minOffset[axis] = y;
			}
			if (maxOffset[axis] < y) {
				maxOffset[axis] = y;
			}
			if (minX > x) {
				minX = x;
			}
			if (maxX < x) {
				maxX = x;
			}
		}
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public HashMap<String, ChartData> getCharts() {
		return charts;
	}

	public void setCharts(HashMap<String, ChartData> charts) {
		this.charts = charts;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	public boolean isUnscaled() {
		return !scaled;
	}

	public float getMinX() {
		return minX - scrollOffsetX;
	}

	public float getMaxX() {
		return maxX - scrollOffsetX;
	}

	public float getSpanY(int axis) {
		// Y extremes minus offset, which is reset to zero on release while unscaled.
		return maxOffset[axis] - offset[axis];
	}

	public float getOffsetY(int axis) {
		return minOffset[axis] - offset[axis];
	}

	public int getYSteps() {
		// Twice as many grid steps are walked while zoomed.
		return isUnscaled() ? ySteps : ySteps * 2;
	}

	public float getMinAxisX() {
		return leftMargin;
	}

	public float getMinAxisY() {
		return clipRect.height() - bottomMargin;
	}

	public float getMaxAxisX() {
		return viewWidth;
	}

	public float getMaxAxisY() {
		// Top of the plot; zero once updateScale sets viewHeight to the clip height.
		return clipRect.height() - viewHeight;
	}

	public void setExternalDrawer(ExternalDrawer externalDrawer) {
		this.externalDrawer = externalDrawer;
	}
}

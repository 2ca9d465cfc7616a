/*
 * Lays out and draws a picture tile: a rounded gradient background, up to six text titles stacked
 * at its top or bottom, and one of several bitmap frames scaled into the space between them.
 * setBounds fixes the tile rectangle and calls updateLayout, which recomputes destRect from the
 * inset, the titles' font sizes and srcRect. setTitle, setFontSize and swapTexts call updateLayout
 * again, so destRect follows those title changes. srcRect must be set before setBounds, because
 * updateLayout scales by its size. The drawing methods read bounds, destRect and the titles, and
 * they skip drawing while visible is false.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

public class ImagePlacer {

	/**
	 * Horizontal anchors for a title: the centre of the tile, or the middle of its left or right
	 * half.
	 */
	public static final int TEXT_POS_CENTER = 0;
	public static final int TEXT_POS_LEFT = 1;
	public static final int TEXT_POS_RIGHT = 2;

	/**
	 * One text line. A null text marks an empty slot, onTop picks the top or bottom stack, and
	 * fontSize is both the text size and the height the title reserves in updateLayout.
	 */
	public class Title {
		public String text = null;
		public boolean onTop = true;
		public float fontSize = 10;
		public int alignment = TEXT_POS_CENTER;
	}

	public ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Source region of every frame; the resource constructor takes it from the first bitmap, one
	 * pixel short of its width and height.
	 */
	public Rect srcRect;
	public Rect destRect;
	/**
	 * Copies of destRect with left and right swapped (mirroredRect) or top and bottom swapped
	 * (flippedRect), rebuilt by updateLayout.
	 */
	public Rect mirroredRect;
	public Rect flippedRect;
	public Canvas canvas = null;
	public RectF bounds;
	/**
	 * Midpoints of the left and right halves and of the top and bottom halves of bounds, set in
	 * setBounds; LEFT and RIGHT titles are centred on the X values.
	 */
	public float center_X_left, center_X_right, center_Y_top, center_Y_bottom;
	/**
	 * Fraction of the bounds width and height left for the image; 0.8 leaves 10% free on each
	 * side.
	 */
	public float insetRatio;
	/**
	 * Fixed slots; the constructor fills each one, so a slot is never null and only its text marks
	 * it empty.
	 */
	public Title[] titles = new Title[6];
	public boolean visible = true;
	public boolean lastVisible = true;

	/**
	 * index must lie within titles; no relayout is needed because updateLayout does not read
	 * alignment.
	 */
	public void setTitleAlignment(int index, int alignment) {
		titles[index].alignment = alignment;
	}

	/**
	 * Current top and bottom of the image area. textBottom starts far below any screen, so the
	 * first updateLayout pulls it in to the free space.
	 */
	public float textTop = 0, textBottom = 10000000000f;
	/**
	 * Reset to 1 by isVisibilityChanged.
	 */
	public float animProgress = 1;

	/**
	 * Fills every title slot only; bitmaps stays empty and srcRect stays null until they are set.
	 */
	public ImagePlacer(Context context) {
		for (int i=0; i<titles.length; i++)
			titles[i] = new Title();
	}

	/**
	 * Decodes the first frame and sizes srcRect from it; addBitmap appends later frames, which are
	 * drawn with this same srcRect.
	 */
	public ImagePlacer(Context context, Resources res, int resID) {
		this(context);
		bitmaps.add(BitmapFactory.decodeResource(res, resID));
		srcRect = new Rect(
				0, 0,
				bitmaps.get(0).getWidth()-1,
				bitmaps.get(0).getHeight()-1);
	}

	public void addBitmap(Resources res, int resID) {
		bitmaps.add(BitmapFactory.decodeResource(res, resID));
	}

	/**
	 * The corner radius is 10% of the shorter side, so a 200x300 tile gets 20. The shader is
	 * cleared afterwards so later draws with the same paint are not shaded by the gradient.
	 */
	public void drawBackground(Canvas canvas, Paint paint) {
		if (!visible)
			return;
		if (bounds == null)
			return;
		float roundCorner = Math.min(bounds.width(), bounds.height()) * 0.1f;
		paint.setShader(
				new LinearGradient(
						bounds.left, bounds.bottom, bounds.right, bounds.top,
						0xff911319, 0xffc90119, Shader.TileMode.MIRROR));
		canvas.drawRoundRect(bounds, roundCorner, roundCorner, paint);
		paint.setShader(null);
	}

	/**
	 * Makes lastVisible differ from visible so the next isVisibilityChanged reports a change.
	 */
	public void ensureRedraw() {
		lastVisible = !visible;
	}

	/**
	 * Does not call updateLayout, so destRect keeps the old title space until the next layout.
	 */
	public void clearTexts() {
		for (Title t : titles)
			t.text = null;
	}

	/**
	 * Swaps whole Title objects, so position, size and alignment travel with the text.
	 */
	public void swapTexts(int a, int b) {
		Title t = titles[a];
		titles[a] = titles[b];
		titles[b] = t;
		updateLayout();
	}

	/**
	 * The frame is clamped, so -1 draws the first bitmap and an index past the end draws the last;
	 * bitmaps must not be empty.
	 */
	public void drawFrame(Canvas canvas, Paint paint, int frame) {
		if (!visible)
			return;
		if (bitmaps == null)
			return;
		if (srcRect == null)
			return;
		if (destRect == null)
			return;
		if (frame < 0) {
			frame = 0;
		}
		else if (frame >= bitmaps.size()) {
			frame = bitmaps.size()-1;
		}
		canvas.drawBitmap(bitmaps.get(frame), srcRect, destRect, paint);
	}

	/**
	 * Unlike drawFrame it checks none of the fields; any exception, such as from an empty list or
	 * a missing destRect, is caught and nothing is drawn.
	 */
	public void drawFirstBitmap(Canvas canvas, Paint paint) {
		if (!visible)
			return;
		try {
			canvas.drawBitmap(bitmaps.get(0), srcRect, destRect, paint);
		}
		catch (Exception drawException) {}
	}

	/**
	 * Draws maxBlurLen copies of the frame, each shifted by width and height times the image size,
	 * with its own slice of background. Below 2 it is a plain drawFrame. bounds must be set.
	 */
	public void drawMotionTrail(Canvas canvas, Paint paint, int frame, int maxBlurLen, float width, float height) {
		if (maxBlurLen < 2) {
			drawFrame(canvas, paint, frame);
			return;
		}
		if (!visible)
			return;
		if (bitmaps == null)
			return;
		if (srcRect == null)
			return;
		if (destRect == null)
			return;
		if (frame < 0) {
			frame = 0;
		}
		else if (frame >= bitmaps.size()) {
			frame = bitmaps.size()-1;
		}

		// Render the image over the gradient background into an off-screen bitmap
		Rect myDestRect = new Rect(destRect);
		int tx=(int)(myDestRect.width() * width);
		int ty=(int)(myDestRect.height() * height);
		// Only the left and top edges move forward one step. Each loop pass then shifts the whole
		// rect back, so with tx 5 and maxBlurLen 3 the left edge lands at +5, 0 and -5.
		myDestRect.left += tx;
		myDestRect.top += ty;
		// Off-screen copy of the whole tile: the gradient fills it, then the frame is drawn at its
		// position relative to bounds.
		Bitmap translucentBack = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas drawCanvas = new Canvas(translucentBack);
		paint.setShader(new LinearGradient(0, drawCanvas.getHeight(), drawCanvas.getWidth(), 0, 0xff911319, 0xffc90119, Shader.TileMode.MIRROR));
		drawCanvas.drawRect(drawCanvas.getClipBounds(), paint);
		paint.setShader(null);

		// Local rect in tile coordinates that hides the field of the same name.
		Rect flippedRect = new Rect(myDestRect);
		flippedRect.offset(-(int)bounds.left, -(int)bounds.top);
		drawCanvas.drawBitmap(bitmaps.get(frame), srcRect, flippedRect, paint);
		// The right edge grows by 10% of the width, then the bottom grows by 10% of the already
		// widened width: a 100x80 rect becomes 110 wide and 91 high.
		flippedRect.right += (int)(flippedRect.width() * 0.1f);
		flippedRect.bottom += (int)(flippedRect.width() * 0.1f);

		// Later copies paint over earlier ones, so the copy drawn last sits farthest back and on
		// top.
		for (int i=0; i<maxBlurLen; i++) {
			canvas.drawBitmap(translucentBack, flippedRect, myDestRect, paint);
			myDestRect.offset(-tx, -ty);
		}
	}

	/**
	 * Titles are placed in array order. Top titles stack down from bounds.top, and each one
	 * advances by its size before drawing because drawText places the baseline. Bottom titles
	 * stack up from bounds.bottom, the first lifted only 0.4 of its size: sizes 20 then 30 put
	 * baselines 8 and 38 above the edge.
	 */
	public void drawTitles(Canvas canvas, Paint paint) {
		if (!visible)
			return;
		if (bounds == null)
			return;
		paint.setAntiAlias(true);
		float usedHeightTop = 0;
		float usedHeightBottom = 0;
		int bottomTextCount = 0;
		for (int i=0; i<titles.length; i++) {
			if (titles[i].text == null)
				continue;

			paint.setTextSize(titles[i].fontSize);

			float textWidth = paint.measureText(titles[i].text);

			if (titles[i].onTop) {
				// Text on top
				usedHeightTop += paint.getTextSize();
				// The measured width is centred on the chosen anchor; an alignment other than the
				// three constants draws nothing.
				switch(titles[i].alignment) {
					case TEXT_POS_LEFT:
						canvas.drawText(titles[i].text, center_X_left-textWidth/2f, bounds.top + usedHeightTop, paint);
						break;
					case TEXT_POS_RIGHT:
						canvas.drawText(titles[i].text, center_X_right-textWidth/2f, bounds.top + usedHeightTop, paint);
						break;
					case TEXT_POS_CENTER:
						canvas.drawText(titles[i].text, bounds.centerX()-textWidth/2f, bounds.top + usedHeightTop, paint);
						break;
				}
			}
			else {
				// Text at bottom
				if (bottomTextCount == 0)
					usedHeightBottom += paint.getTextSize() * 0.4f;
				else
					usedHeightBottom += paint.getTextSize();
				bottomTextCount++;
				switch(titles[i].alignment) {
					case TEXT_POS_LEFT:
						canvas.drawText(titles[i].text, center_X_left-textWidth/2f, bounds.bottom - usedHeightBottom, paint);
						break;
					case TEXT_POS_RIGHT:
						canvas.drawText(titles[i].text, center_X_right-textWidth/2f, bounds.bottom - usedHeightBottom, paint);
						break;
					case TEXT_POS_CENTER:
						canvas.drawText(titles[i].text, bounds.centerX()-textWidth/2f, bounds.bottom - usedHeightBottom, paint);
						break;
				}
				bottomTextCount++;
			}
		}
	}

	/**
	 * The longer side is trimmed by 35% of its excess over a square, each side losing that amount.
	 * For a 400x200 area the ratio is 2 and marginW is 400*(1-0.5)*0.35 = 70, leaving 260x200.
	 */
	public void setBounds(float left, float top, float right, float bottom, float myInsetRatio, float marginRatioX, float marginRatioY) {
		// Shrink the longer side so the available area comes closer to a square
		float w = right - left;
		float h = bottom - top;
		float innerSquareRatio = w / h;
		if (innerSquareRatio < 1) {
			// Center view vertically
			float marginH = h * (1f - innerSquareRatio) * 0.35f;
			bottom -= marginH;
			top += marginH;
		}
		else {
			// Center view horizontally
			float marginW = w * (1f - 1f / innerSquareRatio) * 0.35f;
			right -= marginW;
			left += marginW;
		}
		insetRatio = myInsetRatio;
		// Margins are fractions of the trimmed size, taken off each side.
		float marginX = (right - left) * marginRatioX;
		float marginY = (bottom - top) * marginRatioY;

		this.bounds = new RectF(left + marginX, top + marginY, right - marginX, bottom - marginY);
		updateLayout();
		// Computed after updateLayout, which does not read them.
		center_X_left = (bounds.left + bounds.centerX()) / 2f;
		center_X_right = (bounds.right + bounds.centerX()) / 2f;
		center_Y_top = (bounds.top + bounds.centerY()) / 2f;
		center_Y_bottom = (bounds.bottom + bounds.centerY()) / 2f;
	}

	/**
	 * Reserves each present title's fontSize at the top or bottom of the inset area. It then
	 * scales srcRect uniformly into what is left and centres it there.
	 */
	public final void updateLayout() {
		if (bounds == null)
			return;
		float w = bounds.right - bounds.left;
		float h = bounds.bottom - bounds.top;
		float insetW = w * (1f - insetRatio) / 2f;
		float insetH = h * (1f - insetRatio) / 2f;
		float finalLeft = bounds.left + insetW;
		float finalRight = bounds.right - insetW;
		float finalTop = bounds.top + insetH;
		float finalBottom = bounds.bottom - insetH;
		for (int i=0; i<titles.length; i++)
			if (titles[i].text != null)
				if (titles[i].onTop)
					finalTop += titles[i].fontSize;
				else
					finalBottom -= titles[i].fontSize;

		// Follow the free space, but only grow back once it exceeds a 5% tolerance
		if (textTop < finalTop)
			textTop = finalTop;
		else if (textTop - finalTop > (finalBottom - finalTop) * 0.05)
			textTop = finalTop;
		if (textBottom > finalBottom)
			textBottom = finalBottom;
		else if (finalBottom - textBottom > (finalBottom - finalTop) * 0.05)
			textBottom = finalBottom;

		// Fit the image into the space left between the titles
		w = finalRight - finalLeft;
		h = textBottom - textTop;

		// The smaller of the two scales wins. A 100x50 source in a 300x100 space gets min(3, 2) =
		// 2, which gives a 200x100 image with 50 pixels free on each side.
		float zoomToFit = w / srcRect.width();
		float zoomH = h / srcRect.height();
		if (zoomH < zoomToFit)
			zoomToFit = zoomH;
		destRect = new Rect(
				(int)(finalLeft + (w - srcRect.width()*zoomToFit)*0.5f),
				(int)(textTop + (h - srcRect.height()*zoomToFit)*0.5f),
				(int)(finalLeft + (w + srcRect.width()*zoomToFit)*0.5f),
				(int)(textTop + (h + srcRect.height()*zoomToFit)*0.5f));
		mirroredRect = new Rect(
			destRect.right,
			destRect.top,
			destRect.left,
			destRect.bottom);
		flippedRect = new Rect(
			destRect.left,
			destRect.bottom,
			destRect.right,
			destRect.top);
	}

	/**
	 * The text is measured at size 10 and scaled linearly until it fills heightRatio of the tile
	 * height or widthRatio of its width, whichever is reached first. With a tile 200 high,
	 * heightRatio 0.1 and text 7 pixels tall, the size is 200*0.1*10/7, about 28.6.
	 */
	public void setTitle(int index, boolean onTop, String text, Paint paint, float widthRatio, float heightRatio) {
		if (index >= titles.length)
			return;
		// Unchanged text returns before onTop or the size is touched.
		if (text != null)
			if (text.equals(titles[index].text))
				return; // No change at all!
		// Without bounds nothing is stored, so titles set before setBounds are dropped.
		if (bounds == null)
			return;
		titles[index].text = text;
		// Clearing a slot skips updateLayout, so the old reserved space remains until the next
		// layout.
		if (text == null)
			return;
		titles[index].onTop = onTop;
		// Empty text is stored but keeps its old fontSize, because an empty string has no bounds
		// to scale from.
		if (text.length() == 0)
			return;
		paint.setTextSize(10);
		Rect r = new Rect();
		paint.getTextBounds(titles[index].text, 0, titles[index].text.length(), r);
		float scaleV = bounds.height() * heightRatio * 10 / r.height();
		float scaleH = bounds.width() * widthRatio * 10 / r.width();
		titles[index].fontSize = Math.min(scaleV, scaleH);
		updateLayout();
	}

	public void setFontSize(int index, float fontSize) {
		if (index >= titles.length)
			return;
		titles[index].fontSize = fontSize;
		updateLayout();
	}

	public void setFontSize(float fontSize) {
		for (int i=0; i<titles.length; i++)
			titles[i].fontSize = fontSize;
		updateLayout();
	}

	/**
	 * An out-of-range index returns 10, the Title default.
	 */
	public float getFontSize(int index) {
		if (index < titles.length)
			return titles[index].fontSize;
		return 10;
	}

	/**
	 * The comparisons are strict, so points on the edge count as outside.
	 */
	public boolean containsPoint(float x, float y) {
		return bounds != null && visible && x>bounds.left && x<bounds.right && y>bounds.top && y<bounds.bottom;
	}

	/**
	 * Reports each change once. It records the new state and resets animProgress, so the next call
	 * returns false until visible flips or ensureRedraw runs.
	 */
	public boolean isVisibilityChanged() {
		if (lastVisible != visible) {
			lastVisible = visible;
			animProgress = 1;
			return true;
		}
		return false;
	}

	/**
	 * Recycled bitmaps stay in the list, so no draw method may run afterwards.
	 */
	public void recycleBitmaps() {
		for (Bitmap b : bitmaps)
			b.recycle();
	}

}

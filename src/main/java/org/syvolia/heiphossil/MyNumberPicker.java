/*
 * A NumberPicker that paints a color over its whole clipped area after the normal drawing. The
 * color starts fully transparent, so the picker looks unchanged until setMyBackgroundColor sets a
 * color and invalidates.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MyNumberPicker extends NumberPicker {
	public int backgroundColor = Color.argb(0, 0, 0, 0);

	public MyNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyNumberPicker(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setColor(backgroundColor);
		// Drawn after super.onDraw, so an opaque color hides the numbers and only a translucent
		// one tints them.
		canvas.drawRect(canvas.getClipBounds(), p);
	}

	public void setMyBackgroundColor(int color) {
		this.backgroundColor=color;
		invalidate();
	}
}

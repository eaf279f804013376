/*
 * Captures the canvas's maximum bitmap width and height into TextureSize the first time the layout
 * draws on a hardware-accelerated canvas. Drawing is then switched off again.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default, so this flag is needed for the size to be read at
		// all.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Canvas.isHardwareAccelerated exists only from API 14 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
				TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}

		// Stops further onDraw calls once the first draw has run.
		setWillNotDraw(true);
	}
}

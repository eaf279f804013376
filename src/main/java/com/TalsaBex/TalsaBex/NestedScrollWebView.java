/*
 * WebView that acts as a nested scrolling child, so an enclosing parent can react to its vertical
 * drags. onTouchEvent turns each move into a pre-scroll and a scroll dispatch through
 * NestedScrollingChildHelper, and the NestedScrollingChild methods delegate to that helper with
 * type 0, the touch type. Because the parent may move the view in the window, nestedOffsetY
 * accumulates that shift over one gesture and is applied to a copy of each event before the
 * WebView sees it.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	private int lastMotionY;
	private NestedScrollingChildHelper childHelper;
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	private int nestedOffsetY;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initChildHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initChildHelper();
	}

	private void initChildHelper() {
		childHelper = new NestedScrollingChildHelper(this);
		// Scroll Awareness
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// Type 0 is touch input, matching the type used by startNestedScroll and stopNestedScroll.
		return childHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A copy is offset, so the caller's event keeps its own coordinates.
		MotionEvent vtev = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		final int y = (int) event.getY();
		// Shifts the copy by the accumulated window movement, so the WebView sees coordinates as
		// if the view had not moved.
		vtev.offsetLocation(0, nestedOffsetY);
		boolean returnValue = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;

				// start NestedScroll
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

				returnValue = super.onTouchEvent(event);
				break;

			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up; e.g. lastMotionY 500 and y 480 give deltaY
				// 20.
				int deltaY = lastMotionY - y;

				// NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					// The parent keeps part of the delta; e.g. consuming 15 of 20 leaves 5 for the
					// WebView.
					deltaY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldY = getScrollY();
				// Removes the window shift, so the next delta is measured against the moved view.
				lastMotionY = y - scrollOffset[1];
				// Clamps at the top; e.g. oldY 3 and deltaY -10 give newScrollY 0.
				int newScrollY = Math.max(0, oldY + deltaY);

				// Leaves the part the WebView could not scroll; in the example above, -10 - (0 -
				// 3) = -7, which is offered to the parent below as unconsumed.
				deltaY -= newScrollY - oldY;
				// NestedScroll
				if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				returnValue = super.onTouchEvent(vtev);
				vtev.recycle();
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_UP:
				// A finished gesture or a change in pointer count ends the nested scroll.
				stopNestedScroll();
				returnValue = super.onTouchEvent(vtev);
				break;

			// Other actions return false without reaching the WebView.
			default:
				break;

		}

		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(0);
	}

}

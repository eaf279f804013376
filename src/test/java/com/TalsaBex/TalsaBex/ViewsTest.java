/*
 * Checks custom view behaviour and the Glide setup under Robolectric, with no activity involved.
 * AspectRatioImageView is sized from its drawable's 100×50 ratio and from a limiting ancestor
 * chosen through attributes. NestedScrollWebView is fed synthetic MotionEvents and must offer each
 * drag to a nested-scrolling parent before and after its own scroll. The manifest-declared Glide
 * module is found and its decode format is read from the builder.
 */
package com.TalsaBex.TalsaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private AspectRatioImageView imageView(String axes, String limitView, String limitXRatio) {
		// Attributes are given as strings, as in layout XML; limitView and limitXRatio are always
		// set together.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedAxes, axes);
		if (limitView != null) {
			attrs.addAttribute(R.attr.limitView, limitView).addAttribute(R.attr.limitXRatio, limitXRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		// A 100×50 intrinsic size gives a 2:1 width-to-height ratio for every case below.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void aspectRatioImageViewFollowsItsDrawableAndItsLimitingAncestor() {
		AspectRatioImageView byWidth = imageView("width", null, null);
		// The exact height of 10 is overridden: width 300 is kept and height becomes 300 × 50 /
		// 100 = 150.
		measure(byWidth, 300, 10);
		assertEquals(300, byWidth.getMeasuredWidth());
		assertEquals(150, byWidth.getMeasuredHeight());

		AspectRatioImageView byHeight = imageView("height", null, null);
		measure(byHeight, 10, 100);
		// Height 100 is kept and width becomes 100 × 100 / 50 = 200.
		assertEquals(200, byHeight.getMeasuredWidth());

		FrameLayout limit = new FrameLayout(context);
		limit.setId(R.id.podcast_pref_content);
		limit.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView capped = imageView("width|height", "@id/podcast_pref_content", "0.5");
		limit.addView(capped);
		// The limit is never measured, so its 400 can only come from its layout params; 400 × 0.5
		// caps the width at 200, and the 2:1 ratio gives a height of 100.
		measure(capped, 300, 300);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}

	/** A nested-scrolling parent that takes half of each upward drag before the child scrolls. */
	static class Parent extends FrameLayout {
		int preScrolled;
		int unconsumed;

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			return true;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			preScrolled += dy;
			// Integer halving: a dy of 30 consumes 15, and the web view gets the rest.
			consumed[1] = dy > 0 ? dy / 2 : 0;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			unconsumed += dyUnconsumed;
		}
	}

	@Test
	public void nestedScrollWebViewOffersDragsToItsParentBeforeAndAfterItsOwnScroll() {
		Parent parent = new Parent(context);
		NestedScrollWebView webView = new NestedScrollWebView(context, (AttributeSet) null);
		parent.addView(webView);
		long now = SystemClock.uptimeMillis();
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 100, 0));
		assertTrue(webView.hasNestedScrollingParent());
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 70, 0));
		// dy is the previous y minus the new one, 100 − 70 = 30, so moving the finger up gives a
		// positive dy.
		assertEquals(30, parent.preScrolled);
		// Dragging down at the page's top: nothing scrolls, so all of it goes back to the parent.
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 130, 0));
		assertEquals(-60, parent.unconsumed);
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 130, 0));
		// ACTION_UP ends the nested scroll and detaches the parent.
		assertTrue(!webView.hasNestedScrollingParent());
	}

	@Test
	public void glideFindsGlideConfigurationInTheManifestAndItPrefersArgb8888() throws Exception {
		// ManifestParser builds modules from the manifest's meta-data entries, and exactly one
		// must be registered.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		GlideBuilder builder = new GlideBuilder(context);
		modules.get(0).applyOptions(context, builder);
		// The value is read from GlideBuilder's private decodeFormat field by reflection, so this
		// check depends on that field's name.
		Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
	}
}

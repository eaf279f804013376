/*
 * Image view that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of
 * an ancestor's size. The constructor reads mode flags, a target id and two ratios once. onMeasure
 * takes the spec sizes minus padding, shrinks them to the ancestor cap when one applies, and
 * passes ImageView exact specs built from the drawable's intrinsic size. With no drawable, no
 * fixed axis or no positive intrinsic size, ImageView measures as usual.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Flag bit 0x01: the width is given and the height follows the drawable.
	 */
	private final boolean fixedWidth;
	/**
	 * Flag bit 0x02; with both bits set the drawable is fitted inside the given box.
	 */
	private final boolean fixedHeight;
	
	/**
	 * Id of the capping ancestor, or -1 when unset.
	 */
	private final int targetViewId;
	/**
	 * Fractions of the target's size used as caps; both default to 1.0, and the cap is skipped
	 * when both stay 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Attributes are read by index: mode flags, target id, width ratio, height ratio.
		fixedWidth = (a.getInt(0, 0) & 0x01) == 0x01;
		fixedHeight = (a.getInt(0, 0) & 0x02) == 0x02;
		
		targetViewId = a.getResourceId(1, -1);
		widthRatio = a.getFloat(2, 1.0f);
		heightRatio = a.getFloat(3, 1.0f);

	   a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		double paddedPixelWidth = getPaddingLeft() + getPaddingRight();
		double paddedPixelHeight = getPaddingTop() + getPaddingBottom();
		
		// Content size, which is negative when padding exceeds the spec size.
		double pixelWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedPixelWidth;
		double pixelHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedPixelHeight;

		// Use a view size as an absolute or adjustable limiter
		if ((targetViewId != -1) &&
			((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent parentViewParent = getParent();
			// Climbs the parents until the target id matches; reaching a parent that is not a View
			// ends the search with the sizes unchanged.
			while (parentViewParent instanceof View) {
				View parentView = (View)parentViewParent;
				
				if (parentView.getId() == targetViewId) {
					ViewGroup.LayoutParams targetLayoutParams = parentView.getLayoutParams();
					if (targetLayoutParams != null) {
						// A positive layout size wins; match_parent and wrap_content are negative,
						// so the target's measured size is used instead. Example: width 400, ratio
						// 0.5 and padding 20 give a cap of 180.
						final double widthLimit = (targetLayoutParams.width > 0 ?
								targetLayoutParams.width*widthRatio-paddedPixelWidth :
								parentView.getMeasuredWidth()*widthRatio-paddedPixelWidth);
						final double heightLimit = (targetLayoutParams.height > 0 ?
								targetLayoutParams.height*heightRatio-paddedPixelHeight :
								parentView.getMeasuredHeight()*heightRatio-paddedPixelHeight);
						
						// Caps only shrink a size, and a cap of zero or less is ignored.
						if ((heightLimit > 0.0) && (pixelHeight > heightLimit)) {
							pixelHeight = heightLimit;
						}
						if ((widthLimit > 0.0) && (pixelWidth > widthLimit)) {
							pixelWidth = widthLimit;
						}
					}
					
					break;
				}

				parentViewParent = parentView.getParent();
			}
		}
		
        Drawable drawable = this.getDrawable();
        
        // Measure drawable scaled
        if (drawable != null) {
        	if (fixedWidth && fixedHeight) {
            	double drawablePixelWidth = (double)drawable.getIntrinsicWidth();
            	double drawablePixelHeight = (double)drawable.getIntrinsicHeight();
            	
            	if ((drawablePixelWidth > 0.0) && (drawablePixelHeight > 0.0)) {
            		// One scale for both axes fits the drawable inside the box, and abs keeps it
            		// non-negative when padding exceeds the spec. Example: a 300x200 box and a
            		// 100x100 drawable give min(3, 2) = 2, so 200x200 plus padding.
            		final double scale = Math.min(Math.abs(pixelWidth/drawablePixelWidth), Math.abs(pixelHeight/drawablePixelHeight));
            		final int roundedMeasuredWidth = (int)(scale*drawablePixelWidth + 0.5);
            		final int roundedMeasuredHeight = (int)(scale*drawablePixelHeight + 0.5);
            		
            		super.onMeasure(MeasureSpec.makeMeasureSpec(roundedMeasuredWidth + (int)(paddedPixelWidth), MeasureSpec.EXACTLY),
            	            		MeasureSpec.makeMeasureSpec(roundedMeasuredHeight + (int)(paddedPixelHeight), MeasureSpec.EXACTLY));
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
        	} else if (fixedWidth) {
            	double drawablePixelWidth = (double)drawable.getIntrinsicWidth();
            	
            	if (drawablePixelWidth > 0.0) {
            		// Height follows width at the drawable's ratio: width 300 and a 150x100
            		// drawable give 100*300/150 = 200. Adding 0.5 before the cast rounds to the
            		// nearest pixel.
            		double scaledPixelHeight = (double)drawable.getIntrinsicHeight()*pixelWidth/drawablePixelWidth;
                	final int roundedMeasuredHeight = (int)(scaledPixelHeight + 0.5);
                	
            		super.onMeasure(widthMeasureSpec,
            	            		MeasureSpec.makeMeasureSpec(roundedMeasuredHeight + (int)(paddedPixelHeight), MeasureSpec.EXACTLY));
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
        	} else if (fixedHeight) {
            	double drawablePixelHeight = (double)drawable.getIntrinsicHeight();
            	
            	if (drawablePixelHeight > 0.0) {
            		double scaledPixelWidth = (double)drawable.getIntrinsicWidth()*pixelHeight/drawablePixelHeight;
                	final int roundedMeasuredWidth = (int)(scaledPixelWidth + 0.5);
                	
                	super.onMeasure(MeasureSpec.makeMeasureSpec(roundedMeasuredWidth + (int)(paddedPixelWidth), MeasureSpec.EXACTLY),
                        			heightMeasureSpec);
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

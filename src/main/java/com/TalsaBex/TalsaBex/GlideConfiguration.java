/*
 * Configures Glide at build time: applyOptions sets the builder's decode format before Glide is
 * created, and registerComponents adds nothing.
 */
package com.TalsaBex.TalsaBex;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that makes decoded bitmaps prefer the ARGB_8888 format.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}

package com.TalsaBex.TalsaBex;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that makes decoded bitmaps prefer the ARGB_8888 format.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 uses 4 bytes per pixel, twice RGB_565, but keeps alpha and full colour.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

/*
 * Two static fields shared across the process; both read 0 until something assigns them.
 */
package com.TalsaBex.TalsaBex;

/**
 * The largest bitmap size that a hardware canvas reported, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureSize {
	public static int maxWidth;
	public static int maxHeight;
}

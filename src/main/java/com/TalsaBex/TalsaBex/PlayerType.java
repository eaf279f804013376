/*
 * Single constant; the stored preference string must equal its name.
 */
package com.TalsaBex.TalsaBex;

/**
 * How a podcast track is played by default. The names are the values of the DEFAULT_PLAY_MODE
 * preference.
 */
public enum PlayerType {
	STREAM
}

/*
 * Maps a string to a SphincsPlusMode, first through the alias table, then by enum constant name;
 * an unknown name throws IllegalArgumentException carrying the original failure as suppressed.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.logger.AddSuppressed;

public class SphincsPlusModeAliases {
	private static final ModeAliases<SphincsPlusMode> map = new ModeAliases<>();
	
	public static SphincsPlusMode modeOf(String s) {
		SphincsPlusMode mode = map.get(s);
		if (mode != null) {
			return mode;
		}
		try {
			return SphincsPlusMode.valueOf(s);
		} catch (IllegalArgumentException e) {
			IllegalArgumentException f = new IllegalArgumentException("no such mode " + s);
			AddSuppressed.addSuppressed(f, e);
			throw f;
		}
	}
}

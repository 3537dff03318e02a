/*
 * Resolves an XMSS mode name, checking the alias table before the exact enum name.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.logger.AddSuppressed;

public class XmssModeAliases {
	private static final ModeAliases<XmssMode> map = new ModeAliases<>();
	
	/**
	 * A null name fails in map.get; an unknown name throws "no such mode" with the valueOf failure
	 * attached as suppressed.
	 */
	public static XmssMode modeOf(String s) {
		XmssMode mode = map.get(s);
		if (mode != null) {
			return mode;
		}
		try {
			return XmssMode.valueOf(s);
		} catch (IllegalArgumentException e) {
			IllegalArgumentException f = new IllegalArgumentException("no such mode " + s);
			AddSuppressed.addSuppressed(f, e);
			throw f;
		}
	}
}

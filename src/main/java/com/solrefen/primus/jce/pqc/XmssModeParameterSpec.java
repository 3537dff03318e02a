/*
 * Carries an XMSS mode as an ordinal of XmssMode, resolved from the constant, a raw int or a name.
 */
package com.solrefen.primus.jce.pqc;

import java.security.spec.AlgorithmParameterSpec;

public class XmssModeParameterSpec implements AlgorithmParameterSpec {
	public final int xmssmod;
	
	public XmssModeParameterSpec(int xmssmod) {
		this.xmssmod = xmssmod;
	}
	
	public XmssModeParameterSpec(XmssMode xmssmod) {
		this(xmssmod.ordinal());
	}
	
	public XmssModeParameterSpec(String xmssmod) {
		this(modeOf(xmssmod));
	}
	
	/**
	 * Falls back to XmssModeAliases, which tries its alias table and the enum name again and
	 * throws "no such mode" when both fail.
	 */
	private static XmssMode modeOf(String xmssmod) {
		try {
			return XmssMode.valueOf(xmssmod);
		} catch (IllegalArgumentException e) {
			return XmssModeAliases.modeOf(xmssmod);
		}
	}
}

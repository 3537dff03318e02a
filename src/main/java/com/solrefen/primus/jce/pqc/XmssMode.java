/*
 * XMSS parameter sets by tree height and hash; XmssModeParameterSpec stores ordinals, so the order
 * of the constants matters.
 */
package com.solrefen.primus.jce.pqc;

public enum XmssMode {
	Xmss10Sha256,
	Xmss16Sha256,
	Xmss20Sha256,
	Xmss10Shake256,
	Xmss16Shake256,
	Xmss20Shake256
}

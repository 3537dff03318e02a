/*
 * Carries a SPHINCS+ mode as an ordinal of SphincsPlusMode, resolved from the constant, a raw int
 * or a name.
 */
package com.solrefen.primus.jce.pqc;

import java.security.spec.AlgorithmParameterSpec;

public class SphincsPlusModeParameterSpec implements AlgorithmParameterSpec {
	public final int sphmod;
	
	public SphincsPlusModeParameterSpec(int sphmod) {
		this.sphmod = sphmod;
	}
	
	public SphincsPlusModeParameterSpec(SphincsPlusMode sphmod) {
		this(sphmod.ordinal());
	}
	
	public SphincsPlusModeParameterSpec(String sphmod) {
		this(modeOf(sphmod));
	}
	
	/**
	 * An exact enum name wins; otherwise SphincsPlusModeAliases decides, and its exception
	 * propagates.
	 */
	private static SphincsPlusMode modeOf(String sphmod) {
		try {
			return SphincsPlusMode.valueOf(sphmod);
		} catch (IllegalArgumentException e) {
			return SphincsPlusModeAliases.modeOf(sphmod);
		}
	}
}

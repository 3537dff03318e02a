/*
 * Lists the SPHINCS+ parameter sets by security level, hash family and small or fast variant, with
 * the r3-suffixed group first.
 */
package com.solrefen.primus.jce.pqc;

/**
 * SphincsPlusModeParameterSpec stores ordinal(), so inserting or reordering constants changes the
 * numbers that existing callers pass.
 */
public enum SphincsPlusMode {
	sphincsPlusMode128ShakeSmallr3,
	sphincsPlusMode128ShakeFastr3,
	sphincsPlusMode192ShakeSmallr3,
	sphincsPlusMode192ShakeFastr3,
	sphincsPlusMode256ShakeSmallr3,
	sphincsPlusMode256ShakeFastr3,
	sphincsPlusMode128Sha256Smallr3,
	sphincsPlusMode128Sha256Fastr3,
	sphincsPlusMode192Sha256Smallr3,
	sphincsPlusMode192Sha256Fastr3,
	sphincsPlusMode256Sha256Smallr3,
	sphincsPlusMode256Sha256Fastr3,
	sphincsPlusMode128ShakeSmall,
	sphincsPlusMode128ShakeFast,
	sphincsPlusMode192ShakeSmall,
	sphincsPlusMode192ShakeFast,
	sphincsPlusMode256ShakeSmall,
	sphincsPlusMode256ShakeFast,
	sphincsPlusMode128Sha2Small,
	sphincsPlusMode128Sha2Fast,
	sphincsPlusMode192Sha2Small,
	sphincsPlusMode192Sha2Fast,
	sphincsPlusMode256Sha2Small,
	sphincsPlusMode256Sha2Fast
}

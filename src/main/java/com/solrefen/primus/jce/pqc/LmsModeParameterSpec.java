/*
 * Turns an LMS mode, given as an LmsMode constant, its ordinal, an alias or a free-form
 * descriptor, into an ordinal of LmsMode. A descriptor can also yield an
 * LmsCoefficientsParameterSpec built from its h and w values. The String constructor resolves the
 * mode through modeOf, which tries the exact enum name, then LmsModeAliases, then the descriptor
 * parser modeOf2. It then runs modeOf2 a second time to capture the coefficients. modeOf2 strips
 * separators, lower-cases the text and pulls letter-plus-digits tokens out of it with extract, in
 * an order that keeps one token's letters from being read as another.
 */
package com.solrefen.primus.jce.pqc;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

public class LmsModeParameterSpec implements AlgorithmParameterSpec {
	/**
	 * Ordinal into LmsMode.values(); the int constructor does not range-check it, so toString
	 * throws ArrayIndexOutOfBoundsException for a value outside the enum.
	 */
	public final int lmsmod;
	/**
	 * Stays null unless the name parsed as a descriptor carrying h and w values.
	 */
	private AlgorithmParameterSpec additionalAlgorithmParameterSpec = null;
	
	public AlgorithmParameterSpec additionalAlgorithmParameterSpec() {
		return additionalAlgorithmParameterSpec;
	}
	
	public LmsModeParameterSpec(int lmsmod) {
		this.lmsmod = lmsmod;
	}
	
	public LmsModeParameterSpec(LmsMode lmsmod) {
		this(lmsmod.ordinal());
	}
	
	public LmsModeParameterSpec(String lmsmod) {
		this(modeOf(lmsmod, null));
		// The second parse fills in the coefficients; for names modeOf2 cannot parse, such as
		// exact enum names or aliases, its exception is dropped and the field stays null.
		try {
			final AlgorithmParameterSpec[] ret = new AlgorithmParameterSpec[1];
			modeOf2(lmsmod, ret);
			additionalAlgorithmParameterSpec = ret[0];
		} catch(IllegalArgumentException e) {
			// pass
		}
	}
	
	public LmsModeParameterSpec(String lmsmod, String... more_lmsmods) {
		// Pieces are joined with no separator, so ("sha256", "m32", "h10", "w4") becomes
		// "sha256m32h10w4".
		this(cat(lmsmod, more_lmsmods));
	}
	
	/**
	 * When all three lookups fail, throws the LmsMode.valueOf exception with the alias and
	 * descriptor failures attached as suppressed.
	 */
	private static LmsMode modeOf(final String lmsmod, final AlgorithmParameterSpec[] additionalAlgorithmParameterSpec) {
		try {
			return LmsMode.valueOf(lmsmod);
		} catch (IllegalArgumentException e) {
			try {
				return LmsModeAliases.modeOf(lmsmod);
			} catch (IllegalArgumentException g) {
				e.addSuppressed(g);
				try {
					return modeOf2(lmsmod, additionalAlgorithmParameterSpec);
				} catch (IllegalArgumentException h) {
					e.addSuppressed(h);
					throw e;
				}
			}
		}
	}
	
	private static LmsMode modeOf2(String lmsmod, final AlgorithmParameterSpec[] additionalAlgorithmParameterSpec) {
		// Example: "LMS_SHA256_M32_H10_W4" becomes "lmssha256m32h10w4".
		String[] mode = { condense(lmsmod, "_-").toLowerCase(Locale.US) };
		String sha = null;
		String m = null;
		String n = null;
		String h = null;
		String w = null;
		String s;
		// The "lms" tokens are removed first so their m is not later taken for the m token.
		while((s = extract(mode, "lms")) != null) {
		}
		// shake is pulled before sha because extract("sha") on "shake256" would return just "sha"
		// and leave "ke256"; sha in turn goes before h, whose letter it contains.
		while((s = extract(mode, "shake")) != null) {
			if (sha != null && ! sha.equals(s)) {
				throw new IllegalArgumentException("different sha: " + sha + "/" + s);
			}
			sha = s;
		}
		while((s = extract(mode, "sha")) != null) {
			if (sha != null && ! sha.equals(s)) {
				throw new IllegalArgumentException("different sha: " + sha + "/" + s);
			}
			sha = s;
		}
		while((s = extract(mode, "m")) != null) {
			if (m != null && ! m.equals(s)) {
				throw new IllegalArgumentException("different m: " + m + "/" + s);
			}
			m = s;
		}
		while((s = extract(mode, "n")) != null) {
			if (n != null && ! n.equals(s)) {
				throw new IllegalArgumentException("different n: " + n + "/" + s);
			}
			n = s;
		}
		// m and n carry the same digits, so "m32" with "n24" is rejected.
		if (m != null && n != null && ! m.substring(1).equals(n.substring(1))) {
			throw new IllegalArgumentException("different m/n: " + m + "/" + n);			
		}
		while((s = extract(mode, "h")) != null) {
			if (h != null && ! h.equals(s)) {
				throw new IllegalArgumentException("different h: " + h + "/" + s);
			}
			h = s;
		}
		while((s = extract(mode, "w")) != null) {
			if (w != null && ! w.equals(s)) {
				throw new IllegalArgumentException("different w: " + w + "/" + s);
			}
			w = s;
		}
		if (sha == null) {
			throw new IllegalArgumentException("no sha specified");
		}
		if (m == null && n == null) {
			throw new IllegalArgumentException("no m/n specified");
		}
		if (h == null) {
			throw new IllegalArgumentException("no h specified");
		}
		if (w == null) {
			throw new IllegalArgumentException("no w specified");
		}
		if (m == null) {
			m = "m" + n.substring(1);
		} else if (n == null) {
			n = "n" + m.substring(1);
		}
		// A token of length one is a bare letter with no digits after it.
		if (m.length() == 1) {
			throw new IllegalArgumentException("no m value");
		}
		if (n.length() == 1) {
			throw new IllegalArgumentException("no n value");
		}
		if (h.length() == 1) {
			throw new IllegalArgumentException("no h value");
		}
		if (w.length() == 1) {
			throw new IllegalArgumentException("no w value");
		}
		// The hash token's first letter is replaced by S, so m32 with sha256 looks up
		// "lms32Sha256" and with shake256 "lms32Shake256"; a name with no matching constant makes
		// valueOf throw IllegalArgumentException.
		final LmsMode ret = LmsMode.valueOf("lms" + m.substring(1) + "S" + sha.substring(1));
		// A digit run too long for an int makes parseInt throw NumberFormatException, which is an
		// IllegalArgumentException and so is caught like the other parse failures.
		final AlgorithmParameterSpec lmsCoefficients = new LmsCoefficientsParameterSpec(Integer.parseInt(h.substring(1)), Integer.parseInt(w.substring(1)));
		if (additionalAlgorithmParameterSpec != null && additionalAlgorithmParameterSpec.length != 0) {
			additionalAlgorithmParameterSpec[0] = lmsCoefficients;
		}
		return ret;
	}
	
	/**
	 * Joins Strings and the non-null elements of String arrays; null entries are skipped and any
	 * other type throws with its class name.
	 */
	private static String cat(final Object... ost) {
		final StringBuffer ret = new StringBuffer();
		if (ost != null) {
			for(final Object ot : ost) {
				if (ot != null) {
					if (ot instanceof String) {
						ret.append((String) ot);
					} else if (ot instanceof String[]) {
						for(final String s : (String[]) ot) {
							if (s != null) {
								ret.append(s);
							}
						}
					} else {
						throw new IllegalArgumentException(ot.getClass().getName());
					}
				}
			}
		}
		return ret.toString();
	}
	
	/**
	 * Drops every character that appears in what; a null s returns "".
	 */
	private static String condense(final String s, final String what) {
		final StringBuffer ret = new StringBuffer();
		if (s != null) {
			for(final char c : s.toCharArray()) {
				if(what == null || what.indexOf(c) == -1) {
					ret.append(c);
				}
			}
		}
		return ret.toString();
	}

	/**
	 * Removes the first occurrence of what, plus the digits right after it, from s[0] and returns
	 * that token, or null when it is absent; for s[0] = "m32h10" and what "h" it returns "h10" and
	 * leaves "m32".
	 */
	private static String extract(final String[] s, final String what) {
		if (s == null || s.length == 0) {
			return null;
		} else {
			final String t = s[0];
			if (t == null || what == null) {
				return null;
			} else {
				final int i = t.indexOf(what);
				if (i == -1) {
					return null;
				} else {
					final int l = t.length();
					int j = i + what.length();
					while(j < l && "0123456789".indexOf(t.charAt(j)) != -1) {
						++j;
					}
					s[0] = t.substring(0, i)+t.substring(j);
					return t.substring(i, j);
				}
			}
		}
	}
	
	@Override
	public String toString() {
		// The coefficients' own toString is appended with no separator.
		String ret = String.valueOf(LmsMode.values()[lmsmod]);
		final AlgorithmParameterSpec additionalAlgorithmParameterSpec = additionalAlgorithmParameterSpec();
		if (additionalAlgorithmParameterSpec != null) {
			ret += additionalAlgorithmParameterSpec;
		}
		return ret;
	}
}

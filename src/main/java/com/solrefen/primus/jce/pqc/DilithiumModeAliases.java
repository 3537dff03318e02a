/*
 * Resolves a Dilithium parameter-set name to a DilithiumMode, accepting descriptive names, level
 * names, ML-DSA names, dotted OIDs and the same OIDs with an "OID." prefix. A static block fills
 * one shared alias table when the class loads, and modeOf consults that table before falling back
 * to the enum constant names. Several round 3 and ML-DSA modes can be reached from more than one
 * OID.
 */
package com.solrefen.primus.jce.pqc;

import com.solrefen.primus.jce.logger.AddSuppressed;

public class DilithiumModeAliases {
	/**
	 * Shared by every caller and filled only in the static block below; modeOf only reads it.
	 */
	private static final ModeAliases<DilithiumMode> map = new ModeAliases<DilithiumMode>();
	
	static {

		map.put("Dilithium-4x4-r3", DilithiumMode.dilithiumMode4x4r3);
		map.put("Dilithium-6x5-r3", DilithiumMode.dilithiumMode6x5r3);
		map.put("Dilithium-8x7-r3", DilithiumMode.dilithiumMode8x7r3);
		// From here on, many entries copy the value of a key stored earlier in this block, so each
		// source key must be put before the line that reads it; reordering these lines would break
		// the chain of aliases.
		map.put("Dilithium_L2",map.get("Dilithium-4x4-r3"));
		map.put("Dilithium_L3",map.get("Dilithium-6x5-r3"));
		map.put("Dilithium_L5",map.get("Dilithium-8x7-r3"));
		map.put("ML-DSA-44",DilithiumMode.dilithiumMode44);
		map.put("ML-DSA-65",DilithiumMode.dilithiumMode65);
		map.put("ML-DSA-87",DilithiumMode.dilithiumMode87);
		map.put("Dilithium-4x4-AES-r3", DilithiumMode.dilithiumMode4x4Aesr3);
		map.put("Dilithium-6x5-AES-r3", DilithiumMode.dilithiumMode6x5Aesr3);
		map.put("Dilithium-8x7-AES-r3", DilithiumMode.dilithiumMode8x7Aesr3);
		// These six OIDs resolve to the three AES variants, two OIDs per mode.
		map.put("1.3.6.1.4.1.44668.7.1.7",map.get("Dilithium-4x4-AES-r3"));
		map.put("1.3.6.1.4.1.44668.7.1.8",map.get("Dilithium-6x5-AES-r3"));
		map.put("1.3.6.1.4.1.44668.7.1.9",map.get("Dilithium-8x7-AES-r3"));
		map.put("1.3.6.1.4.1.25258.1.10.1",map.get("Dilithium-4x4-AES-r3"));
		map.put("1.3.6.1.4.1.25258.1.10.2",map.get("Dilithium-6x5-AES-r3"));
		map.put("1.3.6.1.4.1.25258.1.10.3",map.get("Dilithium-8x7-AES-r3"));		
		// The OID entries from here on resolve to ML-DSA or plain round 3 modes; for example
		// "1.3.6.1.4.1.44668.7.1.2" reads the value stored under "ML-DSA-65" and so yields
		// dilithiumMode65.
		map.put("1.3.6.1.4.1.44668.7.1.1",map.get("ML-DSA-44"));
		map.put("1.3.6.1.4.1.44668.7.1.2",map.get("ML-DSA-65"));
		map.put("1.3.6.1.4.1.44668.7.1.3",map.get("ML-DSA-87"));
		map.put("1.3.6.1.4.1.44668.7.1.4",map.get("Dilithium-4x4-r3"));
		map.put("1.3.6.1.4.1.44668.7.1.5",map.get("Dilithium-6x5-r3"));
		map.put("1.3.6.1.4.1.44668.7.1.6",map.get("Dilithium-8x7-r3"));
		map.put("1.3.6.1.4.1.25258.1.9.1",map.get("Dilithium-4x4-r3"));
		map.put("1.3.6.1.4.1.25258.1.9.2",map.get("Dilithium-6x5-r3"));
		map.put("1.3.6.1.4.1.25258.1.9.3",map.get("Dilithium-8x7-r3"));
		map.put("1.3.6.1.4.1.2.267.12.4.4",map.get("ML-DSA-44"));
		map.put("1.3.6.1.4.1.2.267.12.6.5",map.get("ML-DSA-65"));
		map.put("1.3.6.1.4.1.2.267.12.8.7",map.get("ML-DSA-87"));
		map.put("DILITIHUM_L2",map.get("Dilithium_L2"));
		map.put("DILITIHUM_L3",map.get("Dilithium_L3"));
		map.put("DILITIHUM_L5",map.get("Dilithium_L5"));
		map.put("2.16.840.1.101.3.4.3.17",map.get("ML-DSA-44"));
		map.put("2.16.840.1.101.3.4.3.18",map.get("ML-DSA-65"));
		map.put("2.16.840.1.101.3.4.3.19",map.get("ML-DSA-87"));
		
		// OID aliases with "OID." prefix
		map.put("OID.1.3.6.1.4.1.44668.7.1.7",map.get("1.3.6.1.4.1.44668.7.1.7"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.8",map.get("1.3.6.1.4.1.44668.7.1.8"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.9",map.get("1.3.6.1.4.1.44668.7.1.9"));
		map.put("OID.1.3.6.1.4.1.25258.1.10.1",map.get("1.3.6.1.4.1.25258.1.10.1"));
		map.put("OID.1.3.6.1.4.1.25258.1.10.2",map.get("1.3.6.1.4.1.25258.1.10.2"));
		map.put("OID.1.3.6.1.4.1.25258.1.10.3",map.get("1.3.6.1.4.1.25258.1.10.3"));		
		map.put("OID.1.3.6.1.4.1.44668.7.1.1",map.get("1.3.6.1.4.1.44668.7.1.1"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.2",map.get("1.3.6.1.4.1.44668.7.1.2"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.3",map.get("1.3.6.1.4.1.44668.7.1.3"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.4",map.get("1.3.6.1.4.1.44668.7.1.4"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.5",map.get("1.3.6.1.4.1.44668.7.1.5"));
		map.put("OID.1.3.6.1.4.1.44668.7.1.6",map.get("1.3.6.1.4.1.44668.7.1.6"));
		map.put("OID.1.3.6.1.4.1.25258.1.9.1",map.get("1.3.6.1.4.1.25258.1.9.1"));
		map.put("OID.1.3.6.1.4.1.25258.1.9.2",map.get("1.3.6.1.4.1.25258.1.9.2"));
		map.put("OID.1.3.6.1.4.1.25258.1.9.3",map.get("1.3.6.1.4.1.25258.1.9.3"));
		map.put("OID.1.3.6.1.4.1.2.267.12.4.4",map.get("1.3.6.1.4.1.2.267.12.4.4"));
		map.put("OID.1.3.6.1.4.1.2.267.12.6.5",map.get("1.3.6.1.4.1.2.267.12.6.5"));
		map.put("OID.1.3.6.1.4.1.2.267.12.8.7",map.get("1.3.6.1.4.1.2.267.12.8.7"));
		map.put("OID.2.16.840.1.101.3.4.3.17",map.get("2.16.840.1.101.3.4.3.17"));
		map.put("OID.2.16.840.1.101.3.4.3.18",map.get("2.16.840.1.101.3.4.3.18"));
		map.put("OID.2.16.840.1.101.3.4.3.19",map.get("2.16.840.1.101.3.4.3.19"));		
	}

	/**
	 * Looks up the alias table first and then tries the exact enum constant name, so "ML-DSA-87"
	 * gives dilithiumMode87 from the table and "dilithiumMode44" gives dilithiumMode44 through
	 * valueOf.
	 */
	public static DilithiumMode modeOf(String dilithiumMode) {
		DilithiumMode mode = map.get(dilithiumMode);
		if (mode!=null)
			return mode;
		try {
			return DilithiumMode.valueOf(dilithiumMode);    		
		} catch (IllegalArgumentException e) {
			// An unknown string such as "foo" ends here with the message "no such mode foo",
			// carrying the valueOf failure as a suppressed exception added through AddSuppressed.
			IllegalArgumentException f = new IllegalArgumentException("no such mode "+dilithiumMode);
			AddSuppressed.addSuppressed(f,e);
			throw f;
		}
	}
}

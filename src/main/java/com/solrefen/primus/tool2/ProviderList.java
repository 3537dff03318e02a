/*
 * Takes a snapshot of the global JCA provider list when constructed and later restores Security to
 * match it. Providers are compared only by name, through equals and find. reset repeats until the
 * current list matches the snapshot: a list that is not longer gets a full restore, and a longer
 * one has its extra entries removed. After nine rounds without a match it throws
 * ConcurrentModificationException.
 */
package com.solrefen.primus.tool2;

import java.security.Provider;
import java.security.Security;
import java.util.ConcurrentModificationException;

class ProviderList {
	
	static ProviderList get() {
		ProviderList pl = new ProviderList();
		Loggers.providerlist_LOG.log("get provider list", "of length", (pl.providers==null?0:pl.providers.length));
		return pl;
	}

	static boolean equals(Provider[] a, Provider[] b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (!equals(a[i], b[i])) {
				return false;
			}
		}
		return true;
	}

	static boolean equals(Provider a, Provider b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		String na = a.getName();
		String nb = b.getName();
		if (na == nb) {
			return true;
		}
		if (na == null || nb == null) {
			return false;
		}
		if (!na.equals(nb)) {
			return false;
		}
		return true;
	}

	static int find(Provider pn, Provider[] p) {
		if (pn == null || p == null) {
			return -1;
		}
		for (int i = 0; i < p.length; i++) {
			if (equals(pn, p[i])) {
				return i;
			}
		}
		return -1;
	}

	private final Provider[] providers ;

	private ProviderList()  {
		providers = Security.getProviders();
	}

	void reset() {
		Provider[] p;

		int n=0;
		while (true) {

			p = Security.getProviders();
			if (equals(p, providers)) {
				break;
			}
			
			Loggers.providerlist_LOG.log("reset provider list", "from length", p.length,"to length", providers.length);
			
			// A list of the same or shorter length cannot be fixed by deleting alone, so
			// everything is rebuilt.
			if (p==null || providers==null || p.length <= providers.length) {
				fullrestore();
			} else {
				deleterestore();
			}
			if (++n > 8) {
				throw new ConcurrentModificationException();
			}
		}
	}

	void fullrestore() {
		Provider[] p;
		while (true) {
			p = Security.getProviders();
			if (p == null || p.length == 0) {
				break;
			}
			Security.removeProvider(p[0].getName());
		}
		if (providers != null) {
			for (Provider pn : providers) {
				// addProvider appends each provider at the end, so the snapshot order is
				// reproduced.
				Security.addProvider(pn);
			}
		}
	}

	void deleterestore() {
		Provider[] p;
		while (true) {
			p = Security.getProviders();
			// Shrinking stops at the snapshot's length, and reset then checks again whether the
			// names and order match.
			if (p == null || providers==null || p.length <= providers.length) {
				break;
			}

			int found=0;
			for (Provider pn : p) {
				if (find(pn,providers)==-1) {
					Security.removeProvider(pn.getName()); 
					found++;
					break;
				}
			}
			// Every current name is in the snapshot, so the list holds duplicates, and one is
			// dropped from the front.
			if (found==0) {
				// delete first and start from begin
				Security.removeProvider(p[0].getName());
			}
		}
	}

}

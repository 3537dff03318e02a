/*
 * Key reference with two extra no-argument hooks, refresh and reference.
 */
package com.solrefen.primus.jce.object;

public interface RefreshableKeyReference extends KeyReference {
	void refresh();

	void reference();
}

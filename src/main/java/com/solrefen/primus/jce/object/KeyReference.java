/*
 * Marker interface for key handles, adding only Serializable.
 */
package com.solrefen.primus.jce.object;

import java.io.Serializable;

public interface KeyReference extends Serializable {
}

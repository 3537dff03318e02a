package com.solrefen.primus.jce.object;

/**
 * Reference to a key by a label.
 */
public interface NamedKeyReference extends KeyReference, NamedReference {
}

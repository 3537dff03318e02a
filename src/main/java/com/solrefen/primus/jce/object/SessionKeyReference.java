package com.solrefen.primus.jce.object;

/**
 * non persisted key reference to a key against a session has been opened
 */
public interface SessionKeyReference extends KeyReference {

}

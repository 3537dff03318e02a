/*
 * Declares accessors for an object's name, ephemeral and external flags, UUID and EkaName.
 */
package com.solrefen.primus.jce;

public interface PrimusObject {
    String getName();

    boolean isEphemeral();

    boolean isExternal();

    String getUuid();

    String getEkaName();
}

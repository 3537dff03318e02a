/*
 * Specific variant also reporting legacy serialization protocol version and DH hashing settings.
 */
package com.solrefen.primus.jce.series;

interface SpecificWithLegacy extends Specific {

    int getLegacySerializationProtocolVersion();

    boolean getLegacyDoHashDhMaterial();
}

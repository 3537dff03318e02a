/*
 * Holds the hasRksSupport configuration flag, read once at class initialization with a default of
 * true.
 */
package com.solrefen.primus.jce.spi2;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;

public class Rks {
    public static final boolean hasRksSupport = PrimusJceConfiguration.getBooleanProperty("hasRksSupport", true);
}

/*
 * Re-exports seven HsmMethods codes under other names, so each field here holds the same value as
 * its HsmMethods counterpart; for example metEdPrivateCkdCardano equals
 * HsmMethods.metCardanoEdPrivateCkd, while metEcPrivateCkd, metEcPublicCkd and metKeySplit keep
 * their names.
 */
package com.solrefen.primus.jce.spi2;

public class HsmMethods2 {
	public static final int metEcPrivateCkd = HsmMethods.metEcPrivateCkd;
	public static final int metEcPublicCkd = HsmMethods.metEcPublicCkd;
	public static final int metEdPrivateCkdCardano = HsmMethods.metCardanoEdPrivateCkd;
	public static final int metEdPublicCkdCardano = HsmMethods.metCardanoEdPublicCkd;
	public static final int metEdPrivateCkdSlip10 = HsmMethods.metSlip10EdPrivateCkd;
	public static final int metEdPublicCkdSlip10 = HsmMethods.metSlip10EdPublicCkd;
	public static final int metKeySplit = HsmMethods.metKeySplit;
}

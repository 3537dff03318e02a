/*
 * The four LMS modes that LmsModeAliases.modeOf resolves names to.
 */
package com.solrefen.primus.jce.pqc;

/**
 * LMS modes
 */
public enum LmsMode {
    lms32Sha256,
    lms24Sha256,
    lms32Shake256,
    lms24Shake256
}

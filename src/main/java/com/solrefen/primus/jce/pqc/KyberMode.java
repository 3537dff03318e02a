package com.solrefen.primus.jce.pqc;

/**
 * Declaration order fixes each constant's ordinal, so new modes go at the end.
 */
public enum KyberMode {
    /** round 3 */
    KyberMode512r3, 
    /** round 3 */
    KyberMode768r3, 
    /** round 3 */
    KyberMode1024r3,
    
    /** round 3, 90s variant */
    KyberMode90s512r3, 
    /** round 3, 90s variant */
    KyberMode90s768r3, 
    /** round 3, 90s variant */
    KyberMode90s1024r3,

    KyberMode512,
    KyberMode768,
    KyberMode1024
}

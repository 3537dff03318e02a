/*
 * Provider exception for problems with an IES header; the single-cause constructor builds its
 * message by putting a fixed prefix before the cause's toString.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusProviderException;

public class ECiesHeaderException extends PrimusProviderException {
    private static final long serialVersionUID = -2854847448948344969L;

    public ECiesHeaderException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ECiesHeaderException(Throwable throwable) {
        this("IES header problem: " + throwable, throwable);
    }
}

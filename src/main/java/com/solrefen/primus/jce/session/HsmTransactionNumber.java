package com.solrefen.primus.jce.session;

import com.solrefen.primus.jce.serialization.TransactionNumber;

/**
 * Source of the HSM transaction ids ("sessions") of requests, counted apart from the network
 * transaction numbers.
 */
public class HsmTransactionNumber extends TransactionNumber {

    public static final HsmTransactionNumber INSTANCE = new HsmTransactionNumber();

    private HsmTransactionNumber() {
    }
}

package com.solrefen.primus.jce.spi0;

/**
 * Common base class of the operations state implementations.
 */
public abstract class OperationsStateBase implements OperationsState {
}

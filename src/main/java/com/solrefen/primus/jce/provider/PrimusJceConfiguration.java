package com.solrefen.primus.jce.provider;

/**
 * The name under which the code reads its settings: the accessors are those of
 * {@link PrimusJceConfiguration2}.
 */
public class PrimusJceConfiguration extends PrimusJceConfiguration2 {
}

package com.solrefen.primus.jce;

/**
 * Marker for login callbacks whose returned password array the provider clears after copying it.
 */
public interface PrimusClearingLoginCallback extends PrimusLoginCallback
{
}

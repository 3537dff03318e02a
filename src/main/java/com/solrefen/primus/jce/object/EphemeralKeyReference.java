package com.solrefen.primus.jce.object;

// marker interface for ephemeral key references
public interface EphemeralKeyReference extends KeyReference {}

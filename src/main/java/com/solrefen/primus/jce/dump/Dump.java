package com.solrefen.primus.jce.dump;

/**
 * An object that can render itself as a detailed, multi-line debug text.
 */
public interface Dump {

    /**
     * @return the debug text, one element per line.
     */
    String dump();

}

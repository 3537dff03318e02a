/*
 * Specific variant adding custom login commands, ECDH use and an own feature set.
 */
package com.solrefen.primus.jce.series;

interface SpecificWithCustomLogin extends Specific {

    int[] getCustomLoginCommands();

    boolean useEcDh();

    Integer ownFeatureSet();
}

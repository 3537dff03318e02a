/*
 * Turns on embedding the inner ECIES header and verifying it when read.
 */
package com.solrefen.primus.jce.ies;

public class ECiesXml2 extends ECiesXml {

    @Override
    protected boolean embedSuperHeader() {
        return true;
    }

    @Override
    protected boolean checkSuperHeader() {
        return true;
    }

}

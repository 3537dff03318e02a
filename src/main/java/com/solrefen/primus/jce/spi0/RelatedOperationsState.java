package com.solrefen.primus.jce.spi0;

/**
 * An operations state that passes its transitions on to related states.
 */
public interface RelatedOperationsState extends OperationsState {

    /**
     * Relates a further state, in addition to the parent given at construction.
     *
     * @param parent2 - may be null, to drop the additional parent
     */
    void setAdditionalParent(OperationsState parent2);

}

package com.solrefen.primus.jce.spi0;

/**
 * A binary operations state that drops its additional parent when its operation ends. The
 * additional parent is the channel the operation was dispatched to; unhooking it keeps a later
 * operation, possibly on another channel, from being counted on the old one.
 */
public class BinaryUnhookingOperationsState extends BinaryOperationsState {

    public BinaryUnhookingOperationsState(OperationsState parent) {
        super(parent);
    }

    @Override
    public boolean outOperation() {
        // The additional parent is told outOperation first and unhooked afterwards, so it sees an
        // end for every start it got. A parent hooked while out of operation got no start and is
        // dropped as well.
        final boolean changed = super.outOperation();
        setAdditionalParent(null);
        return changed;
    }

}

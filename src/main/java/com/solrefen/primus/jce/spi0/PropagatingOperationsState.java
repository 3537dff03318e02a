package com.solrefen.primus.jce.spi0;

/**
 * Helper class for additional tracking of <i>non-canceled</i> operations state
 * propagation.<br>
 * The purpose of this class is to facilitate implementation of
 * {@link RelatedOperationsState}.
 */
public abstract class PropagatingOperationsState extends OperationsStateBase implements RelatedOperationsState {
	private final OperationsState parent;
	/**
	 * Volatile because setAdditionalParent may run on another thread than the propagate methods.
	 * Readers copy this field to a local once, so the null check and the call always see the same
	 * object.
	 */
	private volatile OperationsState parent2 = null;

	/**
	 * 
	 * @param parent - may be null, if operations state parent is not needed
	 */
	protected PropagatingOperationsState(OperationsState parent) {
		this.parent = parent;
	}

	/**
	 * Communicates the in-operation state to the parents, if present
	 * <p>
	 * Note: propagating operation state <i>non-canceled</i>
	 * 
	 * @param change - whether "in-operation state" change for this instance
	 *               succeeded
	 */
	protected void propagateInOperation(boolean change) {
		// Parents are told only when this instance's own state really changed, so they receive one
		// in or out call per actual transition.
		if (change) {
			if (parent != null) {
				parent.inOperation();
			}
			OperationsState parent2 = this.parent2;
			if (parent2 != null) {
				parent2.inOperation();
			}
		}
	}

	/**
	 * Communicates the out-of-operation state to the parents, if present
	 * <p>
	 * Note: propagating operation state <i>non-canceled</i>
	 * 
	 * @param change - whether "in-operation state" change for this instance
	 *               succeeded
	 */
	protected void propagateOutOperation(boolean change) {
		if (change) {
			if (parent != null) {
				parent.outOperation();
			}
			OperationsState parent2 = this.parent2;
			if (parent2 != null) {
				parent2.outOperation();
			}
		}
	}

	@Override
	public void setAdditionalParent(OperationsState parent2) {
		OperationsState old = this.parent2;
		// Setting the same parent again returns early, so that parent is not told inOperation a
		// second time.
		if (parent2 == old) {
			return;
		}
		// A parent attached while this instance is already in operation is told inOperation now.
		// Its later outOperation from propagateOutOperation then has a matching start.
		// A parent detached while this instance is in operation is told outOperation now.
		if (old != null && isInOperation()) {
			old.outOperation();
		}
		if (parent2 != null && isInOperation()) {
			parent2.inOperation();
		}
		this.parent2 = parent2;
	}

	/**
	 * 
	 * @return whether any associated "parent" (if present) is cancelable object,
	 *         and is in canceled state.
	 * @see {@link CancellableOperationsState}
	 */
	protected boolean collectCancelFlags() {
		// True if either parent is a CancellableOperationsState in canceled state. A null parent,
		// or one that cannot be canceled, counts as not canceled.
		boolean c = false;
		boolean c2 = false;

		if (parent != null && parent instanceof CancellableOperationsState) {
			c = ((CancellableOperationsState) parent).isOperationCanceled();
		}
		OperationsState parent2 = this.parent2;
		if (parent2 != null && parent2 instanceof CancellableOperationsState) {
			c2 = ((CancellableOperationsState) parent2).isOperationCanceled();
		}

		return c || c2;
	}
}

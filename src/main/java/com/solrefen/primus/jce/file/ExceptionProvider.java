/*
 * ExceptionProviderHelper calls checkExceptions on arguments implementing this and collects the
 * RuntimeExceptions they throw.
 */
package com.solrefen.primus.jce.file;

public interface ExceptionProvider {

	void checkExceptions();
}

package com.selrobex.barc;

/**
 * <p>Base class of all exceptions with the BARC framework.</p>
 *
 */
public class BarcException extends RuntimeException {

	public BarcException(String theMsg) {
		super(theMsg);
	}

	public BarcException(String theMsg, Throwable theCause) {
		super(theMsg, theCause);
	}

	/**
	 * Cause must be non-null; a cause without a message lends its toString instead.
	 */
	public BarcException(Throwable theCause) {
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}
}

/*
 * Checked failure to encode, built from a message, a cause, or both.
 */
package com.selrobex.common.protocols;

/**
 * <p>Thrown when a message cannot be encoded.</p>
 */
public class EncodingException extends Exception {

	public EncodingException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Detail message is taken from the cause's toString.
	 */
	public EncodingException(final Throwable theCause) {
		super(theCause);
	}

	public EncodingException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}

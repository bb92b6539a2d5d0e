/*
 * Checked failure to decode, built from a message, a cause, or both.
 */
package com.selrobex.common.protocols;

/**
 * <p>Thrown when a message cannot be decoded.</p>
 */
public class DecodingException extends Exception {

	public DecodingException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Detail message is taken from the cause's toString.
	 */
	public DecodingException(final Throwable theCause) {
		super(theCause);
	}

	public DecodingException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}

package com.selrobex.common.protocols;

/**
 * <p>Thrown when the identity of a peer cannot be established.</p>
 */
public class AuthenticationException extends Exception {

	/**
	 * Takes a message only, so no underlying cause is chained to it.
	 */
	public AuthenticationException(final String theMessage) {
		super(theMessage);
	}
}

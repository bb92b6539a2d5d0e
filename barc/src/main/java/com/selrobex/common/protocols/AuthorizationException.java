package com.selrobex.common.protocols;

/**
 * <p>Thrown when a peer is not allowed to do what it asked for.</p>
 */
public class AuthorizationException extends Exception {

	/**
	 * Takes a message only, so no underlying cause is chained to it.
	 */
	public AuthorizationException(final String theMessage) {
		super(theMessage);
	}
}

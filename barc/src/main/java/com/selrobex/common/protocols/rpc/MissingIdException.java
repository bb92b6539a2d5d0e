package com.selrobex.common.protocols.rpc;

/**
 * <p>Thrown when a message does not carry the id it needs.</p>
 */
public class MissingIdException extends Exception {

	/**
	 * Unlike IdAwareException, it carries no id at all.
	 */
	public MissingIdException(final String theMessage) {
		super(theMessage);
	}
}

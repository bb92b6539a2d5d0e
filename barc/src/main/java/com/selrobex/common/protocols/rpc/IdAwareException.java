package com.selrobex.common.protocols.rpc;

import java.util.UUID;

/**
 * <p>An error which knows the id of the message that failed.</p>
 */
public class IdAwareException extends Exception {

	private final UUID mId;

	public IdAwareException(final UUID theId, final Throwable theCause) {
		super(theCause);

		mId = theId;
	}

	public IdAwareException(final String theMessage) {
		super(theMessage);

		// Built from a message alone, the id is unknown, so getId returns null.
		mId = null;
	}

	/**
	 * @return the id of the message that failed, null if unknown
	 */
	public UUID getId() {
		return mId;
	}
}

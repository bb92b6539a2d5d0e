package com.selrobex.common.rdf.rio;

/**
 * Constants for {@link RDFStream}s.
 */
public final class RDFStreams {

	/**
	 * The estimated number of bytes of one statement, used to estimate the statements of a stream from its length.
	 */
	public static final long BYTE_PER_STATEMENT = 100;

	/**
	 * No instances
	 */
	private RDFStreams() {
		// This class only holds constants, so the constructor fails even when it is reached by
		// reflection.
		throw new AssertionError();
	}
}

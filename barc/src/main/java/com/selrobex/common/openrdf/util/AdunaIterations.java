package com.selrobex.common.openrdf.util;

import info.aduna.iteration.CloseableIteration;

/**
 * Utility methods for {@link CloseableIteration}s.
 */
public final class AdunaIterations {

	/**
	 * No instances
	 */
	private AdunaIterations() {
		throw new AssertionError();
	}

	/**
	 * Closes the iteration, ignoring any failure.
	 *
	 * @param theIteration the iteration to close
	 */
	public static void closeQuietly(final CloseableIteration<?, ?> theIteration) {
		try {
			// Every Exception is swallowed, runtime ones included; a null iteration throws
			// NullPointerException here, which is swallowed as well.
			theIteration.close();
		}
		catch (Exception e) {
			// a quiet close ignores the failure
		}
	}
}

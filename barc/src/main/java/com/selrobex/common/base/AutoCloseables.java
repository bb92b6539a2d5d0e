package com.selrobex.common.base;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * <p>Utilities for {@link AutoCloseable}s.</p>
 */
public final class AutoCloseables {

	private AutoCloseables() {
		throw new AssertionError();
	}

	/**
	 * Close each of the objects that is {@link AutoCloseable}, even when closing an earlier one fails; the first failure is
	 * then thrown unchecked, with the later ones suppressed in it.
	 *
	 * @param theObjects the objects to close; others and nulls are skipped
	 */
	public static void close(final Object... theObjects) {
		Exception aFailure = null;

		// Objects are closed in argument order, and a failure does not stop the later ones.
		for (Object aObject : theObjects) {
			if (aObject instanceof AutoCloseable) {
				try {
					((AutoCloseable) aObject).close();
				}
				catch (Exception e) {
					if (aFailure == null) {
						aFailure = e;
					}
					else {
						aFailure.addSuppressed(e);
					}
				}
			}
		}

		// For example, if the first close throws an IOException and the second fails too, an
		// UncheckedIOException is thrown with the second failure suppressed in its cause.
		if (aFailure instanceof RuntimeException) {
			throw (RuntimeException) aFailure;
		}
		else if (aFailure instanceof IOException) {
			throw new UncheckedIOException((IOException) aFailure);
		}
		else if (aFailure != null) {
			throw new RuntimeException(aFailure);
		}
	}
}

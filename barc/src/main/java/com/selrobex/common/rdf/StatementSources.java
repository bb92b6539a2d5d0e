package com.selrobex.common.rdf;

/**
 * Utility methods for {@link StatementSource}s.
 */
public final class StatementSources {

	/**
	 * No instances
	 */
	private StatementSources() {
		throw new AssertionError();
	}

	/**
	 * Closes the source, ignoring any failure.
	 *
	 * @param theSource the source to close
	 */
	public static void closeQuietly(final StatementSource theSource) {
		// Catches Exception, so a runtime failure of close is swallowed too, not only an
		// IOException.
		try {
			theSource.close();
		}
		catch (Exception e) {
			// a quiet close ignores the failure
		}
	}
}

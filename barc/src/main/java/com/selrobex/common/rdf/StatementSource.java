package com.selrobex.common.rdf;

import java.io.Closeable;

/**
 * A source of RDF statements.
 */
public interface StatementSource extends Closeable {

	/**
	 * Returns an iterator over the statements of this source.
	 *
	 * @return the statements
	 */
	StatementIterator statements();
}

package com.selrobex.common.rdf;

import com.selrobex.common.base.CloseableIterator;

import org.openrdf.model.Statement;

/**
 * A closeable iterator over RDF statements.
 */
public interface StatementIterator extends CloseableIterator<Statement> {
}

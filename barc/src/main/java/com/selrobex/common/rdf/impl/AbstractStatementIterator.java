package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;

/**
 * Base class for {@link StatementIterator} implementations.
 */
public abstract class AbstractStatementIterator implements StatementIterator {
}

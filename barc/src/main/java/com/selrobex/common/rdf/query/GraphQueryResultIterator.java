package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;

/**
 * A {@link CloseableIterator} over a {@link GraphQueryResult}; closing it closes the result.
 */
public final class GraphQueryResultIterator implements CloseableIterator<Statement> {

	/**
	 * Closing this iterator closes the wrapped result, so the caller need not close it separately.
	 */
	private final GraphQueryResult mResult;

	/**
	 * Creates an iterator over the result.
	 *
	 * @param theResult the result
	 */
	public GraphQueryResultIterator(final GraphQueryResult theResult) {
		mResult = theResult;
	}

	@Override
	public boolean hasNext() {
		return mResult.hasNext();
	}

	@Override
	public Statement next() {
		return mResult.next();
	}

	@Override
	public void close() {
		mResult.close();
	}
}

package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;

import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

/**
 * A {@link CloseableIterator} over a {@link TupleQueryResult}; closing it closes the result.
 */
public final class TupleQueryResultIterator implements CloseableIterator<BindingSet> {

	private final TupleQueryResult mResult;

	/**
	 * Creates an iterator over the result.
	 *
	 * @param theResult the result
	 */
	public TupleQueryResultIterator(final TupleQueryResult theResult) {
		// The result is not copied; closing this iterator closes it, so the caller need not close
		// it separately.
		mResult = theResult;
	}

	@Override
	public boolean hasNext() {
		return mResult.hasNext();
	}

	@Override
	public BindingSet next() {
		return mResult.next();
	}

	@Override
	public void close() {
		mResult.close();
	}
}

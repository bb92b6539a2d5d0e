package com.selrobex.common.rdf.query;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

/**
 * A {@link TupleQueryResult} over a {@link BindingSetIterator}; closing it closes the iterator.
 */
public final class IteratorAsTupleQueryResult implements TupleQueryResult {

	private final BindingSetIterator mIter;

	/**
	 * Creates a result over the iterator.
	 *
	 * @param theIter the iterator
	 */
	public IteratorAsTupleQueryResult(final BindingSetIterator theIter) {
		mIter = theIter;
	}

	@Override
	public List<String> getBindingNames() {
		return mIter.getBindingNames();
	}

	@Override
	public boolean hasNext() {
		return mIter.hasNext();
	}

	@Override
	public BindingSet next() {
		return mIter.next();
	}

	@Override
	public void remove() {
		// Works only if the wrapped iterator supports remove.
		mIter.remove();
	}

	@Override
	public void close() {
		// Closing this result closes the iterator, so the caller need not close it separately.
		mIter.close();
	}
}

package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;

import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.query.GraphQueryResult;

/**
 * A {@link GraphQueryResult} over an iterator of statements; closing it closes a {@link CloseableIterator}.
 */
public final class IteratorAsGraphQueryResult implements GraphQueryResult {

	private final Iterator<Statement> mIter;

	private final Map<String, String> mNamespaces;

	/**
	 * Creates a result over the iterator.
	 *
	 * @param theIter the statements
	 * @param theNamespaces the namespaces of the result
	 */
	public IteratorAsGraphQueryResult(final Iterator<Statement> theIter, final Map<String, String> theNamespaces) {
		mIter = theIter;
		mNamespaces = theNamespaces;
	}

	@Override
	public Map<String, String> getNamespaces() {
		// Returned as given, not copied, so changes to the caller's map show here.
		return mNamespaces;
	}

	@Override
	public boolean hasNext() {
		return mIter.hasNext();
	}

	@Override
	public Statement next() {
		return mIter.next();
	}

	@Override
	public void remove() {
		// Works only if the wrapped iterator supports remove.
		mIter.remove();
	}

	@Override
	public void close() {
		// A plain iterator is left as it is, since it has nothing to close.
		if (mIter instanceof CloseableIterator) {
			((CloseableIterator<Statement>) mIter).close();
		}
	}
}

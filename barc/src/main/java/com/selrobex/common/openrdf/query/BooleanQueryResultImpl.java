package com.selrobex.common.openrdf.query;

import java.util.NoSuchElementException;

/**
 * A {@link BooleanQueryResult} which yields one value.
 */
public final class BooleanQueryResultImpl implements BooleanQueryResult {

	private final boolean mValue;

	/**
	 * Once next() has returned the value, hasNext stays false, so the value is given only once.
	 */
	private boolean mConsumed = false;

	/**
	 * Creates a result of the value.
	 *
	 * @param theValue the value
	 */
	public BooleanQueryResultImpl(final boolean theValue) {
		mValue = theValue;
	}

	@Override
	public boolean hasNext() {
		return !mConsumed;
	}

	@Override
	public Boolean next() {
		if (mConsumed) {
			throw new NoSuchElementException();
		}

		mConsumed = true;

		return mValue;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Closing does not reset consumption, and a result not yet consumed can still be read
	 * afterwards.
	 */
	@Override
	public void close() {
		// nothing to release
	}
}

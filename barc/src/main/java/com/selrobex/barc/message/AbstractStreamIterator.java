/*
 * Base for Guava iterators that draw from a MessageStream; closing the iterator closes that
 * stream.
 */
package com.selrobex.barc.message;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;

public abstract class AbstractStreamIterator<T> extends AbstractIterator<T> implements CloseableIterator<T> {

	protected final MessageStream mStream;

	protected AbstractStreamIterator(MessageStream theStream) {
		mStream = theStream;
	}

	@Override
	public void close() {
		mStream.close();
	}
}

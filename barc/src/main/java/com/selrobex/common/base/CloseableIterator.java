package com.selrobex.common.base;

import java.util.Iterator;

/**
 * <p>An {@link Iterator} which holds resources until it is closed.</p>
 *
 * @param <T> the type of the elements
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

	/**
	 * Release the resources of the iterator.
	 */
	@Override
	void close();
}

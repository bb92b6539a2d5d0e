package com.selrobex.common.collect;

import com.selrobex.common.base.AutoCloseables;
import com.selrobex.common.base.CloseableIterator;

import java.util.Iterator;
import java.util.function.Function;

/**
 * <p>Utilities for {@link Iterator}s.</p>
 */
public final class Iterators2 {

	private Iterators2() {
		throw new AssertionError();
	}

	/**
	 * Return a view of the iterator with the function applied to each element. Closing the view closes the iterator when
	 * it is {@link AutoCloseable}.
	 *
	 * @param theIterator the iterator
	 * @param theFunction the function
	 * @return the view
	 */
	public static <F, T> CloseableIterator<T> transform(final Iterator<F> theIterator, final Function<? super F, ? extends T> theFunction) {
		return new CloseableIterator<T>() {
			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public T next() {
				// The function runs lazily, once per call to next, and never ahead of it.
				return theFunction.apply(theIterator.next());
			}

			@Override
			public void close() {
				// An iterator that is not AutoCloseable is left as it is; a failing close is
				// thrown unchecked.
				AutoCloseables.close(theIterator);
			}
		};
	}
}

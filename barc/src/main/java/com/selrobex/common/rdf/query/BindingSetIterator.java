package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;

import java.util.List;

import org.openrdf.query.BindingSet;

/**
 * A closeable iterator over the binding sets of a query result.
 */
public interface BindingSetIterator extends CloseableIterator<BindingSet> {

	/**
	 * Returns the names of the bindings of the result.
	 *
	 * @return the binding names
	 */
	List<String> getBindingNames();
}

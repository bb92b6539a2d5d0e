package com.selrobex.common.openrdf.model;

import org.openrdf.model.Model;
import org.openrdf.model.impl.LinkedHashModel;

/**
 * Utility methods for {@link Model}s.
 */
public final class Models2 {

	/**
	 * No instances
	 */
	private Models2() {
		throw new AssertionError();
	}

	/**
	 * Creates a new empty model.
	 *
	 * @return the model
	 */
	public static Model newModel() {
		// A LinkedHashModel keeps statements in the order they were added.
		return new LinkedHashModel();
	}
}

package com.selrobex.common.rdf.model;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Utility methods for creating RDF values.
 */
public final class Values {

	/**
	 * No instances
	 */
	private Values() {
		throw new AssertionError();
	}

	/**
	 * Creates an IRI.
	 *
	 * @param theIRI the IRI string
	 * @return the IRI
	 */
	public static IRI iri(final String theIRI) {
		// Each call creates a new IRI from the shared factory instance.
		return SimpleValueFactory.getInstance().createIRI(theIRI);
	}
}

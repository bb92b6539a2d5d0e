/*
 * Offers one shared prefix-to-namespace map for four standard vocabularies; ImmutableMap keeps the
 * listed order, rejects duplicate prefixes when built, and throws UnsupportedOperationException on
 * any change.
 */
package com.selrobex.common.rdf.model;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Common namespaces.
 */
public final class Namespaces {

	/**
	 * The rdf, rdfs, xsd and owl namespaces by their prefixes.
	 */
	public static final Map<String, String> DEFAULT = ImmutableMap.of(RDF.PREFIX, RDF.NAMESPACE,
	                                                                  RDFS.PREFIX, RDFS.NAMESPACE,
	                                                                  XMLSchema.PREFIX, XMLSchema.NAMESPACE,
	                                                                  OWL.PREFIX, OWL.NAMESPACE);

	/**
	 * No instances
	 */
	private Namespaces() {
		// Throwing stops instantiation even through reflection, which a private constructor alone
		// would allow.
		throw new AssertionError();
	}
}

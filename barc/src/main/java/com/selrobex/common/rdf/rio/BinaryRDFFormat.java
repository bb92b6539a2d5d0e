package com.selrobex.common.rdf.rio;

/**
 * Marks an {@link org.openrdf.rio.RDFFormat} whose serialization is binary.
 */
public interface BinaryRDFFormat {
}

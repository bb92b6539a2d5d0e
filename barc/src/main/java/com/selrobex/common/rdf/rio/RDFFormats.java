package com.selrobex.common.rdf.rio;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * Utility methods for {@link RDFFormat}s.
 */
public final class RDFFormats {

	/**
	 * No instances
	 */
	private RDFFormats() {
		throw new AssertionError();
	}

	/**
	 * Returns the format whose parser or writer is registered for the MIME type.
	 *
	 * @param theMimeType the MIME type
	 * @return the format, or null when none is registered
	 */
	public static RDFFormat of(final String theMimeType) {
		// The parser registry wins. The writer registry is asked only when no parser is registered
		// for the type.
		return Rio.getParserFormatForMIMEType(theMimeType)
		          .or(() -> Rio.getWriterFormatForMIMEType(theMimeType))
		          .orElse(null);
	}
}

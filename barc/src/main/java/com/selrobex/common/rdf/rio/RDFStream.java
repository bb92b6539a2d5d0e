package com.selrobex.common.rdf.rio;

import java.io.Closeable;
import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * A stream of RDF which can be parsed into a handler and reports its progress.
 */
public interface RDFStream extends Closeable {

	/**
	 * Sends the statements of the stream to the handler.
	 *
	 * @param theHandler the handler
	 */
	void parse(RDFHandler theHandler) throws IOException, RDFParseException, RDFHandlerException;

	/**
	 * Returns whether the stream has a context.
	 *
	 * @return true if it has one
	 */
	boolean hasContext();

	/**
	 * Returns the context of the statements of the stream.
	 *
	 * @return the context, or null
	 */
	Resource getContext();

	/**
	 * Returns the name of the stream.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Returns the number of bytes read so far.
	 *
	 * @return the bytes read
	 */
	long bytesRead();

	/**
	 * Returns the length of the stream in bytes.
	 *
	 * @return the length
	 */
	long length();

	/**
	 * Returns the estimated number of statements in the stream.
	 *
	 * @return the estimated count
	 */
	long estimatedCount();
}

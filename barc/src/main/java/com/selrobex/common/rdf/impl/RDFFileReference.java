package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * A reference to a file of RDF: its bytes as stored, or its statements.
 */
public final class RDFFileReference extends ByteSource implements StatementSource {

	private final File mFile;

	private final RDFFormat mFormat;

	private final Resource mContext;

	/**
	 * Creates a reference to the file.
	 *
	 * @param theFile the file
	 * @param theFormat the format of the file
	 * @param theContext the context of the statements of the file, or null to keep their own
	 */
	public RDFFileReference(final File theFile, final RDFFormat theFormat, final Resource theContext) {
		// No argument is checked; a missing file fails only when a stream is opened.
		mFile = theFile;
		mFormat = theFormat;
		mContext = theContext;
	}

	/**
	 * Returns the file.
	 *
	 * @return the file
	 */
	public File get() {
		return mFile;
	}

	/**
	 * Returns the format of the file.
	 *
	 * @return the format
	 */
	public RDFFormat getFormat() {
		return mFormat;
	}

	/**
	 * Returns the context of the statements of the file.
	 *
	 * @return the context, or null
	 */
	public Resource getContext() {
		return mContext;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a new stream on the file, which the caller must close.
		return new FileInputStream(mFile);
	}

	@Override
	public StatementIterator statements() {
		try {
			// Parses with the default parser config; parse closes the opened stream, and a missing
			// file surfaces as UncheckedIOException.
			return StreamStatementSources.parse(openStream(), mFormat, new ParserConfig(), mContext);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		// the file is only referenced, never owned
	}
}

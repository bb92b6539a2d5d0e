package com.selrobex.common.rdf.rio;

import org.openrdf.rio.RDFFormat;

/**
 * An {@link RDFFormat} whose bytes are compressed. It carries the name and MIME types of its base format, so it
 * equals the base format and the registries find the base format's parser and writer for it.
 */
public final class RDFCompressedFormat extends RDFFormat {

	/**
	 * The compressions of a format.
	 */
	public enum Compression {
		NONE, GZIP
	}

	/**
	 * The compression of a plain format.
	 */
	public static final Compression NO_COMPRESSION = Compression.NONE;

	private final Compression mCompression;

	private RDFCompressedFormat(final RDFFormat theFormat, final Compression theCompression) {
		// The compression is kept only here, so equals and hashCode see just the base format's
		// state and a GZIP format compares equal to its plain base. Use getCompression to tell the
		// two apart.
		super(theFormat.getName(), theFormat.getMIMETypes(), theFormat.getCharset(), theFormat.getFileExtensions(),
		      theFormat.supportsNamespaces(), theFormat.supportsContexts());

		mCompression = theCompression;
	}

	/**
	 * Returns the format compressed with the compression.
	 *
	 * @param theFormat the base format
	 * @param theCompression the compression
	 * @return the format itself for {@link Compression#NONE}, otherwise the compressed format
	 */
	public static RDFFormat valueOf(final RDFFormat theFormat, final Compression theCompression) {
		// NONE returns the base instance unwrapped, so a plain format never carries a compression
		// field.
		return theCompression == NO_COMPRESSION ? theFormat : new RDFCompressedFormat(theFormat, theCompression);
	}

	/**
	 * Returns the format compressed with the compression of the name.
	 *
	 * @param theFormat the base format
	 * @param theCompression the name of the compression
	 * @return the format
	 */
	public static RDFFormat valueOf(final RDFFormat theFormat, final String theCompression) {
		// Enum.valueOf needs the exact constant name, such as "GZIP". Any other name throws
		// IllegalArgumentException, and null throws NullPointerException.
		return valueOf(theFormat, Compression.valueOf(theCompression));
	}

	/**
	 * Returns the compression of the format.
	 *
	 * @param theFormat the format
	 * @return the compression, {@link #NO_COMPRESSION} for a plain format
	 */
	public static Compression getCompression(final RDFFormat theFormat) {
		// For example, valueOf(TURTLE, GZIP) gives GZIP, and TURTLE itself gives NONE.
		return theFormat instanceof RDFCompressedFormat ? ((RDFCompressedFormat) theFormat).mCompression : NO_COMPRESSION;
	}
}

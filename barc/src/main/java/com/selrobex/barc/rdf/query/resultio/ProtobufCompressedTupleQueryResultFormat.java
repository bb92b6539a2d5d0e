/*
 * Holds the single shared TupleQueryResultFormat for compressed protobuf tuples, naming its MIME
 * type, UTF-8 charset and "ct" extension. The compressed tuple parser, parser factory and writer
 * all return this instance.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * A compressed tuple result format
 * </p>
 *
 */
public final class ProtobufCompressedTupleQueryResultFormat {
	private ProtobufCompressedTupleQueryResultFormat(){}

	public static final TupleQueryResultFormat INSTANCE = new TupleQueryResultFormat("PB Compressed Tuple Query Format",
	                                                                                "application/x-binary-protobuf-compressed-tuple",
	                                                                                Charsets.UTF_8,
	                                                                                "ct");
}

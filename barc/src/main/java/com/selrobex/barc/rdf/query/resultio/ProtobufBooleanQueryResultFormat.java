/*
 * Holds the single shared BooleanQueryResultFormat for protobuf ASK results, giving its name, MIME
 * type, UTF-8 charset and "pbb" extension. The private constructor stops the holder class from
 * being instantiated.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.BooleanQueryResultFormat;

/**
 * The PB Ask Result Format
 * </p>
 *
 */
public final class ProtobufBooleanQueryResultFormat {
	private ProtobufBooleanQueryResultFormat(){}

	public static final BooleanQueryResultFormat INSTANCE = new BooleanQueryResultFormat("PB Ask Format",
	                                                                                  "application/x-binary-protobuf-boolean",
	                                                                                  Charsets.UTF_8,
	                                                                                  "pbb");
}

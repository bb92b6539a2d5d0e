package com.selrobex.barc.rdf.query.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * <p>Factory for generating a TupleQueryResultFormat for writing Protobuf encoded tuple streams.</p>
 *
 * <p>BARC uses Google protocol buffers for encoding bindings.  SNARL bindings are encoded using tuples, lists
 * of string which denote variable names, and individual binding sets, which are lists of Value(s), encoded
 * using the same protobuf representation as SNARL.  This representation may have values in common with query binding sets when
 * iterating over a result stream</p>
 *
 * <p>Files carrying bindings encoded in PB as described above have the filename extension .pbt (protocol buffer tuple) and binary protobuffer
 * format have the MIME type application/x-binary-protobuf-tuple.</p>
 */
public final class ProtobufTupleQueryResultFormat {
	/**
	 * Only the shared INSTANCE is used; the holder class is never created.
	 */
	private ProtobufTupleQueryResultFormat() {
		// Not instantiable
	}

	/**
	 * Format registered under MIME type application/x-binary-protobuf-tuple with extension pbt;
	 * parser and writer factories both return this one instance so lookups by format agree.
	 */
	public static final TupleQueryResultFormat INSTANCE = new TupleQueryResultFormat("PB Tuple Format", "application/x-binary-protobuf-tuple", Charsets.UTF_8, "pbt");


}

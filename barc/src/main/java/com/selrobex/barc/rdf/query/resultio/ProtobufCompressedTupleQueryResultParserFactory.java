package com.selrobex.barc.rdf.query.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;

/**
 * Factory for building protobuf parsers for the compressed tuple query result format
 * </p>
 *
 */
public final class ProtobufCompressedTupleQueryResultParserFactory implements TupleQueryResultParserFactory {

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public TupleQueryResultParser getParser() {
		// Each call returns a new parser, because each parser carries its own handler.
		return new ProtobufCompressedTupleQueryResultParser();
	}
}

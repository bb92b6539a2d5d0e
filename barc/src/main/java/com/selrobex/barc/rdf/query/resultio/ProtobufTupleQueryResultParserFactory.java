/*
 * Pairs ProtobufTupleQueryResultFormat.INSTANCE with parser creation. Each getParser call returns
 * a new ProtobufTupleQueryResultParser, so a handler set on one parser is never shared with
 * another.
 */
package com.selrobex.barc.rdf.query.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;

/**
 * Factory for Protocol Buffer-based QueryResultParser objects.
 */
public final class ProtobufTupleQueryResultParserFactory implements TupleQueryResultParserFactory {

	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	public TupleQueryResultParser getParser() {
		return new ProtobufTupleQueryResultParser();
	}
}

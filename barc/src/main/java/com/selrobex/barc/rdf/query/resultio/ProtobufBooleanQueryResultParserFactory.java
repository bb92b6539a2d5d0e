/*
 * Links the protobuf ASK format to the result-parser machinery. It reports the shared format
 * instance and builds a new ProtobufBooleanQueryResultParser on each getParser call, so no parser
 * instance is reused.
 */
package com.selrobex.barc.rdf.query.resultio;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParser;
import org.openrdf.query.resultio.BooleanQueryResultParserFactory;

/**
 * A factory for building Protobuf-based boolean query results
 * </p>
 *
 */
public final class ProtobufBooleanQueryResultParserFactory implements BooleanQueryResultParserFactory {

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public BooleanQueryResultParser getParser() {
		return new ProtobufBooleanQueryResultParser();
	}
}

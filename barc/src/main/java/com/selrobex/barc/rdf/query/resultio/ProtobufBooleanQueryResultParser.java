/*
 * Reads a boolean ASK result from a stream that starts with one size-delimited BigPacket. The
 * packet's type must be AskResult; its payload is then decoded and its flag returned by parse.
 * parseQueryResult runs parse and passes the same flag to the handler set through the base class.
 * Only the first packet is read, and any bytes after it stay in the stream.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protocols.rpc.RDFTypes;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParser;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.QueryResultParserBase;

/**
 * Parse a Protobuf-encoded Boolean
 * </p>
 *
 *
 */
public final class ProtobufBooleanQueryResultParser extends QueryResultParserBase implements BooleanQueryResultParser {

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public boolean parse(InputStream theInputStream) throws IOException, QueryResultParseException {
		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<>(theInputStream, Protocol.BigPacket.getDefaultInstance());

		Protocol.BigPacket aResponseCmd = aReader.read();

		// A packet of any other type, such as a select result, is rejected before decoding with a
		// parse error.
		if (aResponseCmd.getType() != RDFTypes.AskResult.value()) {
			throw new QueryResultParseException("Malformed result, missing response header");
		}

		BARC.AskResult aResponse = PacketUtils.decode(aResponseCmd, BARC.AskResult.PARSER);

		return aResponse.getResult();
	}

	@Override
	public QueryResultFormat getQueryResultFormat() {
		return getBooleanQueryResultFormat();
	}

	@Override
	public void parseQueryResult(final InputStream theInputStream) throws IOException, QueryResultParseException, QueryResultHandlerException {
		boolean aResult = parse(theInputStream);

		// The handler is called only after decoding succeeds, so a malformed stream delivers no
		// result to it.
		handler.handleBoolean(aResult);
	}

}

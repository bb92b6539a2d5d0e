/*
 * Replays a tuple query result, stored as a sequence of size-delimited BigPacket messages, into
 * the Sesame result handler. The first packet must be a SelectResult header carrying the variable
 * names. Those names go to startQueryResult and are reused to turn every LiteBindingSet into a
 * Sesame BindingSet. Tuple packets follow until one is flagged stream-complete, and then
 * endQueryResult is called. The InputStream overload only wraps the stream in a reader and
 * delegates to the ProtobufReader overload, which holds all of the parsing.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.AbstractTupleQueryResultParser;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * Parser for Protocol Buffer-based result streams.
 */
public final class ProtobufTupleQueryResultParser extends AbstractTupleQueryResultParser {

	public ProtobufTupleQueryResultParser() {
		super();
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	public void parse(final InputStream in) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
		// This registry is filled but not passed to the reader, unlike in ProtobufCompressedRDFReader.
		final ExtensionRegistry aRegistry = ExtensionRegistry.newInstance();
		BARC.registerAllExtensions(aRegistry);

		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(in, Protocol.BigPacket.getDefaultInstance());

		parse(aReader);
	}

	public void parse(final ProtobufReader<Protocol.BigPacket> theReader) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
		// The header must be the first packet; if it is not, the parse fails before
		// startQueryResult, so the handler gets no callbacks at all.
		Protocol.BigPacket aResponseCmd = theReader.read();
		if (aResponseCmd.getType() != RDFTypes.SelectResult.value()) {
			throw new QueryResultParseException("Malformed result, missing response header");
		}

		BARC.SelectResult aResponse = PacketUtils.decode(aResponseCmd, BARC.SelectResult.PARSER);

		// This one header variable list is passed along with every row, so each binding set is
		// interpreted against it.
		handler.startQueryResult(aResponse.getVariablesList());

		// The body runs at least once, so at least one type-53 packet must follow the header even
		// for a result with no rows. The end is signalled by a packet flag, not by the stream
		// running out.
		boolean more = true;
		while (more) {
			Protocol.BigPacket aCmd = theReader.read();

			// 53 is the packet type that ProtobufTupleQueryResultWriter gives its
			// DefaultBigPacketFactory. Any other type fails here after startQueryResult has
			// already been called, and that includes a second header.
			if (aCmd.getType() != 53) {
				throw new QueryResultParseException("Malformed result, non-tuple result found");
			}

			BARC.Tuples aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.Tuples.PARSER);

			// When parseDelimitedFrom yields null, the packet adds no rows, but its completion
			// flag below is still checked.
			if (aTuple != null) {
				for (BARC.LiteBindingSet aBinding : aTuple.getBindingSetsList()) {
					handler.handleSolution(Converters.ToSesame.toBindingSet(aResponse.getVariablesList(), aBinding));
				}
			}

			more = !PacketUtils.isStreamComplete(aCmd);
		}

		handler.endQueryResult();
	}
}

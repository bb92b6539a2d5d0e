/*
 * Parses a compressed SELECT result packet by packet and replays it into the tuple result handler.
 * The first packet must be a SelectResult, whose variables start the result. After it, Dictionary
 * packets supply integer-to-string mappings, and CompressedTuples packets carry binding sets that
 * are expanded with the current dictionary in variable order. Reading stops after the packet that
 * PacketUtils reports as stream-complete, and then endQueryResult is called.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.AbstractTupleQueryResultParser;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * Parses a stream of tuple query results which are compressed with the protobuf BARC message format
 * </p>
 *
 */
public final class ProtobufCompressedTupleQueryResultParser extends AbstractTupleQueryResultParser {

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public void parse(final InputStream theInputStream) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {

		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance());

		Protocol.BigPacket aResponseCmd = aReader.read();

		if (aResponseCmd.getType() != RDFTypes.SelectResult.value()) {
			throw new QueryResultParseException("Malformed result, missing response header");
		}

		BARC.SelectResult aResponse = PacketUtils.decode(aResponseCmd, BARC.SelectResult.PARSER);

		handler.startQueryResult(aResponse.getVariablesList());

		// Shared across packets and refilled by each Dictionary packet, so tuples are always
		// expanded with the most recent dictionary's mappings.
		final Map<Integer, String> dict = Maps.newHashMap();

		boolean more = true;

		while (more) {
			Protocol.BigPacket aCmd = aReader.read();

			// The completion flag is taken before dispatch, so the final packet is still processed
			// as data before the loop ends.
			more = !PacketUtils.isStreamComplete(aCmd);

			if (aCmd.getType() == RDFTypes.CompressedTuples.value()) {
				BARC.CompressedTuples aTuple = PacketUtils.parseDelimitedFrom(aCmd, BARC.CompressedTuples.PARSER);

				// A null decode result is skipped without emitting any solutions.
				if (aTuple != null) {
					for (BARC.CompressedBindingSet aBinding : aTuple.getBindingSetsList()) {
						handler.handleSolution(Converters.ToSesame.toBindingSet(aResponse.getVariablesList(), dict, aBinding));
					}
				}
			}
			else if (aCmd.getType() == RDFTypes.Dictionary.value()) {
				// Clearing before the refill replaces the dictionary, so ids left from an earlier
				// dictionary cannot resolve against later tuples.
				dict.clear();

				BARC.Dictionary aDictResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);

				dict.putAll(Cores.toIntStringMap(aDictResponse.getMappingsList()));
			}
			else {
				// Any other packet type, including a plain Tuples packet, aborts the parse even
				// after solutions have already reached the handler.
				throw new QueryResultParseException("Malformed result, non compressed tuple result found");
			}
		}

		handler.endQueryResult();

	}
}

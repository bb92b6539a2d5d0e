/*
 * Reads size-delimited BigPacket messages and sends the decoded statements to the RDF handler,
 * between startRDF and endRDF. Two packet types are accepted. A Dictionary packet replaces the
 * current integer-to-string map. A CompressedGraph packet holds statements that are resolved
 * against whichever dictionary arrived most recently. The loop ends on the first packet flagged
 * stream-complete, and any other packet type aborts the parse.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.collect.Maps;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.AbstractRDFParser;

/**
 * Reads compressed PB encoded RDF to a handler; inverse of ProtobufCompressedRDFWriter.
 */
public final class ProtobufCompressedRDFReader extends AbstractRDFParser {

	@Override
	public RDFFormat getRDFFormat() {
		// Reports the same format as ProtobufCompressedRDFWriter.
		return ProtobufRDFFormat.QName;
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		final ExtensionRegistry aRegistry = ExtensionRegistry.newInstance();
		BARC.registerAllExtensions(aRegistry);

		// Here the extension registry is passed to the reader, unlike in
		// ProtobufTupleQueryResultParser.
		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance(), aRegistry);

		getRDFHandler().startRDF();

		boolean more = true;
		// Starts empty, so statements that come before any Dictionary packet are resolved against
		// an empty map.
		Map<Integer, String> aDict = Maps.newHashMap();
		while (more) {
			Protocol.BigPacket aCmd = aReader.read();

			if (aCmd.getType() == RDFTypes.CompressedGraph.value()) {
				BARC.CompressedGraph aGraph = PacketUtils.parseDelimitedFrom(aCmd, BARC.CompressedGraph.PARSER);
				if (aGraph != null) {
					for (BARC.CompressedStatement aStmt : aGraph.getStatementsList()) {
						getRDFHandler().handleStatement(Converters.ToSesame.toStatement(aStmt, aDict));
					}
				}
			}
			else if (aCmd.getType() == RDFTypes.Dictionary.value()){
				BARC.Dictionary aResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);
				// The map is replaced, not merged, matching the writer, which clears its map after
				// each dictionary it sends.
				aDict = Cores.toIntStringMap(aResponse.getMappingsList());
			}
			else {
				// This is thrown after startRDF, so the handler has been started but never gets
				// endRDF.
				throw new RDFHandlerException("Malformed result, non-rdf result found");
			}

			more = !PacketUtils.isStreamComplete(aCmd);
		}

		getRDFHandler().endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// The format is binary, so character Readers are rejected.
		throw new UnsupportedOperationException();
	}

}

/*
 * Parses the plain Binary format: a stream of size-delimited BigPacket messages, each of which
 * must be a Graph packet. The statements in each packet are converted one by one with
 * Converters.ToSesame and passed to the handler. There are no dictionaries, no extension registry
 * and no dependence between statements, so each statement is decoded independently.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protocols.rpc.RDFTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.AbstractRDFParser;

public final class ProtobufRDFReader extends AbstractRDFParser {

	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.Binary;
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// Character input is not supported; only the InputStream form of parse works.
		throw new UnsupportedOperationException();
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance());

		getRDFHandler().startRDF();

		for (boolean more = true; more;) {
            Protocol.BigPacket aCmd = aReader.read();

            // The type is checked before decoding, so any non-graph packet aborts the parse and
            // endRDF is not called.
            if (aCmd.getType() != RDFTypes.Graph.value()) {
                throw new RDFHandlerException("Malformed result, non-rdf result found");
            }
            BARC.Graph aGraph = PacketUtils.parseDelimitedFrom(aCmd, BARC.Graph.PARSER);

            // A packet that yields no graph adds no statements, but its completion flag still
            // decides whether reading continues.
            if (aGraph != null) {
                for (BARC.Statement aStmt : aGraph.getStatementsList()) {
                    getRDFHandler().handleStatement(Converters.ToSesame.toStatement(aStmt));
                }
            }

            // The flag is read after the packet's statements have been handled, so the last
            // packet's content is not lost.
            more = !PacketUtils.isStreamComplete(aCmd);
        }

		getRDFHandler().endRDF();


	}
}

/*
 * Reads the QNP packet stream into Sesame statements and passes each one to the configured RDF
 * handler, between startRDF and endRDF. The stream is a run of size-delimited BigPacket messages,
 * and each packet holds one of three payloads: string dictionary entries, predicate dictionary
 * entries, or a graph of compact statements. Graph packets are decoded through the two
 * dictionaries built so far, so a dictionary packet must arrive before any statement that uses its
 * ids. A compact statement may leave out fields, which are then copied from the statement decoded
 * just before it. Reading stops after the packet that PacketUtils reports as the end of the
 * stream.
 */
package com.selrobex.barc.rdf.rio;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.BARC.Dictionary;
import com.selrobex.barc.rdf.BARC.PredicateDictionary;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protocols.rpc.RDFTypes;
import org.openrdf.model.impl.SimpleValueFactory;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.AbstractRDFParser;

public final class ProtobufQNPRDFReader extends AbstractRDFParser {

	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.QNP;
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// Only byte input is accepted, because the encoding is binary protobuf.
		throw new UnsupportedOperationException("Use RDFParser.parse(InputStream, string)");
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// Extension fields parsed without a registry stay unknown fields, so hasExtension would
		// report false for every statement field and toStatement could not read subject,
		// predicate, object or context.
		final ExtensionRegistry aRegistry = ExtensionRegistry.newInstance();
		
		BARC.registerAllExtensions(aRegistry);

		InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance(), aRegistry);

		getRDFHandler().startRDF();

        // Maps integer ids to string tokens; the matching writer uses these for IRI namespaces,
        // language tags and datatype namespaces. Entries build up over the whole stream, and a
        // repeated id overwrites the earlier string.
        final IntObjectMap<String> aDict = CarrotUtil.newIntObjectMap();
        // Maps predicate ids to IRIs. Each entry is decoded through aDict, so the namespaces it
        // needs must already be there.
        final LongObjectMap<IRI> aPredDict = CarrotUtil.newLongObjectMap();
        // The previous statement, used to fill fields a compact statement leaves out; it is null
        // until the first statement is decoded.
        Statement last = null;

		for (boolean more = true; more;) {
            Protocol.BigPacket aCmd = aReader.read();

            if (aCmd.getType() == 63) {
                BARC.QNPGraph aGraph = PacketUtils.parseDelimitedFrom(aCmd, BARC.QNPGraph.PARSER, aRegistry);

                if (aGraph != null) {
                    for (BARC.QNPStatement aStmt : aGraph.getStatementsList()) {
                        // Each decoded statement becomes the template for the next one, so
                        // statements must be handled in stream order.
                        last = toStatement(aStmt, aPredDict, aDict, last);
                        getRDFHandler().handleStatement(last);
                    }
                }
            }
            else if (aCmd.getType() == RDFTypes.Dictionary.value()) {
                Dictionary aResponse = PacketUtils.decode(aCmd, Dictionary.PARSER);

                if (aResponse != null) {
                    for (Core.IntStringMapEntry aEntry : aResponse.getMappingsList()) {
                        aDict.put(aEntry.getKey(), aEntry.getValue());
                    }
                }
            }
            else if (aCmd.getType() == 61) {
                PredicateDictionary aResponse = PacketUtils.decode(aCmd, PredicateDictionary.PARSER);

                if (aResponse != null) {
                    for (BARC.PredicateEntry aEntry : aResponse.getEntriesList()) {
                        aPredDict.put(aEntry.getId(), (IRI) Converters.ToSesame.toValue(aEntry.getValue(), aDict));
                    }
                }
            }
            else {
                // Any packet type other than the three handled above aborts the parse, and endRDF
                // is not called.
                throw new RDFHandlerException("Malformed result, non-rdf result found");
            }

            // The completion flag is checked only after the packet has been handled, so the
            // payload of the last packet is still used.
            more = !PacketUtils.isStreamComplete(aCmd);
        }

		getRDFHandler().endRDF();


	}

    /**
     * Builds a statement from the extensions present and falls back to theLast for subject,
     * predicate and object. Context is never inherited: an absent context becomes null. For
     * example, if the previous statement is (s, p, o1, g) and the next carries only object o2 and
     * context g, the result is (s, p, o2, g). A predicate id is resolved only through thePredDict.
     */
    private Statement toStatement(final BARC.QNPStatement theStmt, final LongObjectMap<IRI> thePredDict, final IntObjectMap<String> theDict, final Statement theLast) throws RDFHandlerException {
        try {
            Resource subj = theStmt.hasExtension(BARC.subject)
                ? (Resource) Converters.ToSesame.toValue(theStmt.getExtension(BARC.subject), theDict)
                : theLast.getSubject();
            IRI pred = theStmt.hasExtension(BARC.predicate)
                ? thePredDict.get(theStmt.getExtension(BARC.predicate))
                : theLast.getPredicate();

            Value object = theStmt.hasExtension(BARC.object)
                ? Converters.ToSesame.toValue(theStmt.getExtension(BARC.object), theDict)
                : theLast.getObject();

            Resource context = theStmt.hasExtension(BARC.context)
                ? (Resource) Converters.ToSesame.toValue(theStmt.getExtension(BARC.context), theDict)
                : null;

            return SimpleValueFactory.getInstance().createStatement(subj, pred, object, context);
        } catch (InvalidProtocolBufferException | ClassCastException e) {
            throw new RDFHandlerException(e);
        }
	}
}

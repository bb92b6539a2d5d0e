/*
 * Checks that RDF payloads survive a client-to-server trip through Pipelines.send: graphs,
 * resources, a boolean ask result, a file reference, and binary RDF. For binary RDF, the format,
 * compression and named graph travel as message-context options. The turtle helper writes a
 * temporary Turtle file, and turtleStatements builds the model that file should parse into, placed
 * in whichever graph a test expects. Received statements are compared as ImmutableSet copies, so
 * their order does not matter.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BarcPacketCodec;
import com.selrobex.common.base.Option;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.query.BooleanQueryResultImpl;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.RDFFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Single-packet RDF values and binary RDF, from a client pipeline to a server pipeline.
 */
public class RdfMessagesTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Turtle combined with gzip, used to declare the gzipped temporary files.
	 */
	private static final RDFFormat TURTLE_GZ = RDFCompressedFormat.valueOf(RDFFormat.TURTLE, RDFCompressedFormat.Compression.GZIP);

	/**
	 * The message type and the datatype are both set to the given type, under a random id.
	 */
	private static Message<MessageContext, Object> message(final RDFTypes theType, final MessageContext theContext, final Object theObject) {
		return Message.create(UUID.randomUUID(), theType, theType, theContext, theObject);
	}

	/**
	 * A Turtle file of two statements, gzipped or not.
	 */
	private static File turtle(final boolean theGzip) throws Exception {
		// The suffix matches the compression, and createTempFile adds a unique part to the name.
		final File aFile = File.createTempFile("barc", theGzip ? ".ttl.gz" : ".ttl");
		aFile.deleteOnExit();
		// Closing the GZIPOutputStream writes the gzip trailer; without try-with-resources the
		// gzipped file would be incomplete.
		try (OutputStream aOut = theGzip ? new GZIPOutputStream(new FileOutputStream(aFile)) : new FileOutputStream(aFile)) {
			// The comma in Turtle repeats the subject and predicate, so this gives two statements:
			// "o"@en and the bare 42, which Turtle reads as xsd:integer.
			aOut.write("<http://example.org/s> <http://example.org/p> \"o\"@en, 42 .".getBytes(StandardCharsets.UTF_8));
		}
		return aFile;
	}

	/**
	 * The statements of the Turtle file, in the graph.
	 */
	private static Model turtleStatements(final Resource theGraph) {
		final Model aGraph = new LinkedHashModel();
		aGraph.add(VF.createIRI("http://example.org/s"), VF.createIRI("http://example.org/p"), VF.createLiteral("o", "en"), theGraph);
		// This must mirror the Turtle line: the bare 42 becomes an xsd:integer literal, not a
		// plain string.
		aGraph.add(VF.createIRI("http://example.org/s"), VF.createIRI("http://example.org/p"), VF.createLiteral("42", XMLSchema.INTEGER), theGraph);
		return aGraph;
	}

	@Test
	public void singlePacketRdfArrivesWhole() throws Exception {
		// The three statements cover a language literal in a named graph, a typed literal in the
		// default graph, and a blank node used both as subject and graph with a custom datatype.
		final Model aGraph = new LinkedHashModel();
		final BNode aNode = VF.createBNode("n1");
		aGraph.add(VF.createIRI("http://example.org/s"), RDFS.LABEL, VF.createLiteral("chat", "fr"), VF.createIRI("http://example.org/g"));
		aGraph.add(VF.createIRI("http://example.org/s"), RDFS.COMMENT, VF.createLiteral("42", XMLSchema.INT));
		aGraph.add(aNode, RDFS.COMMENT, VF.createLiteral("x", VF.createIRI("http://example.org/dt#custom")), aNode);
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(Pipelines.<Model>send(message(RDFTypes.Graph, null, aGraph)).getObject()));

		// A Resource can be an IRI or a blank node, and both must come back equal.
		for (Resource aResource : Arrays.asList(VF.createIRI("http://example.org/r"), aNode)) {
			assertEquals(aResource, Pipelines.send(message(RDFTypes.Resource, null, aResource)).getObject());
		}

		// next() yields the single boolean of the result; true is sent, so true is expected.
		assertTrue(Pipelines.<BooleanQueryResult>send(message(RDFTypes.AskResult, null, new BooleanQueryResultImpl(true))).getObject().next());

		final File aFile = turtle(true);
		final IRI aContext = VF.createIRI("http://example.org/file");
		// The reference names aContext as its graph, so the file's statements are expected in that
		// graph.
		final RDFFileReference aRef = Pipelines.<RDFFileReference>send(message(RDFTypes.FileReference, null, new RDFFileReference(aFile, TURTLE_GZ, aContext))).getObject();
		assertEquals(aFile, aRef.get());
		// The gzip compression is recovered from the received format, not from the file name.
		assertEquals(RDFCompressedFormat.Compression.GZIP, RDFCompressedFormat.getCompression(aRef.getFormat()));
		assertEquals(ImmutableSet.copyOf(turtleStatements(aContext)), ImmutableSet.copyOf(aRef.statements()));
	}

	@Test
	public void binaryRdfArrivesInItsNamedGraph() throws Exception {
		final IRI aGraph = VF.createIRI("http://example.org/graph");
		// The RDFFileReference below has a null graph, so the expected graph can only come from
		// the CONTEXT option here.
		final MessageContext aContext = new MessageContext(ImmutableMap.<Option<?>, Object>of(BarcPacketCodec.FORMAT, RDFFormat.TURTLE, BarcPacketCodec.CONTEXT, aGraph));

		final Message<?, StatementSource> aReceived = Pipelines.send(message(RDFTypes.Binary, aContext, new RDFFileReference(turtle(false), RDFFormat.TURTLE, null)));
		assertEquals(ImmutableSet.copyOf(turtleStatements(aGraph)), ImmutableSet.copyOf(aReceived.getObject().statements()));
	}

	/**
	 * The options travel through the context codec: a compression, a blank node graph, and another option as a string.
	 */
	@Test
	public void binaryRdfOptionsSurviveTheContextCodec() throws Exception {
		// DefaultBarcContextCodec writes a blank node as "_:g1" and decodes that prefix back into
		// a blank node with the id g1.
		final BNode aGraph = VF.createBNode("g1");
		final Option<Integer> aLimit = Option.create("limit");
		final MessageContext aContext = new MessageContext(ImmutableMap.<Option<?>, Object>of(BarcPacketCodec.FORMAT, RDFFormat.TURTLE,
		                                                                                       BarcPacketCodec.COMPRESSION, RDFCompressedFormat.Compression.GZIP,
		                                                                                       BarcPacketCodec.CONTEXT, aGraph,
		                                                                                       aLimit, 42));

		final Message<?, StatementSource> aReceived = Pipelines.send(message(RDFTypes.Binary, aContext, new RDFFileReference(turtle(true), TURTLE_GZ, null)));
		// The codec decodes every option other than format, compression and context as a string,
		// so the Integer 42 arrives as "42".
		assertEquals("42", aReceived.getContext().getOptions().get(aLimit));
		assertEquals(ImmutableSet.copyOf(turtleStatements(aGraph)), ImmutableSet.copyOf(aReceived.getObject().statements()));
	}
}

/*
 * Writes graphs with Rio in each of three protobuf RDF formats, parses them back and compares them
 * as sets of statements. It also checks that the parsers refuse bytes holding a boolean query
 * result. The graphs cover default and named graphs, typed and language literals, blank nodes as
 * objects and as a graph, an empty model, and a large model that spans packets.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.rdf.query.resultio.ProtobufBooleanQueryResultFormat;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The protobuf RDF formats through Rio. Graphs are compared as sets of statements: blank node ids travel as they are,
 * and Sesame's Models.isomorphic ignores the graph of a statement with a blank node.
 */
public class ProtobufRDFFormatsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	private static final List<RDFFormat> FORMATS = Arrays.asList(ProtobufRDFFormat.Binary, ProtobufRDFFormat.QName, ProtobufRDFFormat.QNP);

	@BeforeClass
	public static void registerFormats() {
		// Runs once, before any test of the class calls Rio.write, Rio.parse or Rio.createParser
		// with these formats.
		ProtobufRDFFormat.registerFormats();
	}

	/**
	 * Named graphs, language and typed literals and blank nodes (also as a graph).
	 */
	static Model sample() {
		final Model aGraph = new LinkedHashModel();
		final IRI aSubject = VF.createIRI("http://example.org/s");
		final BNode aNode = VF.createBNode();

		aGraph.add(aSubject, RDFS.LABEL, VF.createLiteral("chat", "fr"), VF.createIRI("http://example.org/g"));
		aGraph.add(aSubject, RDFS.LABEL, VF.createLiteral("plain"));
		aGraph.add(aSubject, RDFS.COMMENT, VF.createLiteral("42", XMLSchema.INT));
		// This blank node is the object here, and on the next line it is both subject and graph,
		// so its id has to match in all three places after a round trip.
		aGraph.add(aSubject, RDFS.SEEALSO, aNode, VF.createIRI("urn:graph:2"));
		aGraph.add(aNode, RDFS.COMMENT, VF.createLiteral("x", VF.createIRI("http://example.org/dt#custom")), aNode);
		return aGraph;
	}

	/**
	 * About 1.5 MB of statements: more than one packet, with repeated subjects and changing graphs.
	 */
	private static Model large() {
		final Model aGraph = new LinkedHashModel();
		// The new array holds 500 NUL chars, and replacing them gives a padding of 500 'v' chars.
		final String aPadding = new String(new char[500]).replace('\0', 'v');

		// Subject i / 3 gives 1000 subjects with three consecutive statements each, and i % 4
		// cycles four predicates. The graph is the default when i % 1000 is below 500 and g(i /
		// 1000) otherwise: 0–499 default, 500–999 g0, 1000–1499 default, 1500–1999 g1, and so on
		// up to g2. Appending i makes every literal distinct, so the model keeps all 3000
		// statements.
		for (int i = 0; i < 3000; i++) {
			aGraph.add(VF.createIRI("http://example.org/s" + i / 3), VF.createIRI("http://example.org/p" + i % 4),
			           VF.createLiteral(aPadding + i), i % 1000 < 500 ? null : VF.createIRI("http://example.org/g" + i / 1000));
		}
		return aGraph;
	}

	@Test
	public void writesAndParsesGraphsInEachFormat() throws Exception {
		for (RDFFormat aFormat : FORMATS) {
			// The empty model checks that a stream with no statements still writes and parses.
			for (Model aGraph : Arrays.asList(sample(), new LinkedHashModel(), large())) {
				final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
				Rio.write(aGraph, aOut, aFormat);

				// The base URI is empty because every IRI in these graphs is absolute.
				final Model aRead = Rio.parse(new ByteArrayInputStream(aOut.toByteArray()), "", aFormat);
				// Statement equality covers blank node ids and graphs, so the sets match only if
				// both came back unchanged.
				assertEquals(aFormat + ", " + aGraph.size() + " statements", ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aRead));
			}
		}
	}

	@Test
	public void rejectsANonRdfPacket() throws Exception {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// A valid boolean query result serves as a well-formed packet that holds no RDF.
		QueryResultIO.writeBoolean(true, ProtobufBooleanQueryResultFormat.INSTANCE, aOut);

		for (RDFFormat aFormat : FORMATS) {
			final RDFParser aParser = Rio.createParser(aFormat);
			aParser.setRDFHandler(new StatementCollector());
			// The parser reports this input as an RDFHandlerException, not as an
			// RDFParseException.
			assertThrows(aFormat.getName(), RDFHandlerException.class, () -> aParser.parse(new ByteArrayInputStream(aOut.toByteArray()), ""));
		}
	}
}

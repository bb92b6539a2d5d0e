/*
 * Checks that two protobuf statement sources yield the statements of a graph: one over a packet
 * payload from a graph data stream, one over bytes from the compressed RDF writer. Each source is
 * read through statements() and again through the parse of its first stream, whose bytes-read
 * count must go from zero to its length. It also checks that the compressed source fails on a
 * packet that holds no RDF. Finally it checks that a reusable source, which parses on an executor,
 * rethrows that parse's failure from statements().
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.data.RDFDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.rdf.query.resultio.ProtobufBooleanQueryResultFormat;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.Model;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.query.impl.IteratingGraphQueryResult;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.StatementCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Statement sources over protobuf bytes, and the spooling of reusable sources.
 */
public class StatementSourcesTest {

	@BeforeClass
	public static void registerFormats() {
		ProtobufRDFFormat.registerFormats();
	}

	@Test
	public void readsStatementsFromProtobufBytes() throws Exception {
		for (Model aGraph : Arrays.asList(ProtobufRDFFormatsTest.sample(), new LinkedHashModel())) {
			// the payload of a type 64 packet, as a graph stream sends it
			final ByteString aPayload = RDFDataStream.create(new IteratingGraphQueryResult(Collections.emptyMap(), aGraph),
			                                                 new DefaultBigPacketFactory(Cores.uid(), 64, 64, null)).next().getPayload();
			final ProtobufStatementSource aSource = new ProtobufStatementSource(aPayload);

			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			// The compressed writer writes through a protobuf writer into aOut, so the compressed
			// source reads exactly the bytes that writer produced.
			Rio.write(aGraph, new ProtobufCompressedRDFWriter(new OutputStreamProtobufWriter(aOut)));
			final ProtobufCompressedStatementSource aCompressed = new ProtobufCompressedStatementSource(ByteString.copyFrom(aOut.toByteArray()));

			assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aSource.statements()));
			assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aCompressed.statements()));

			// Each source is read a second time through its first stream, apart from the
			// statements() read above.
			for (RDFStream aStream : Arrays.asList(aSource.streams().get(0), aCompressed.streams().get(0))) {
				// Nothing has been read before parse, so the progress count starts at zero.
				assertEquals(0, aStream.bytesRead());

				final StatementCollector aCollector = new StatementCollector();
				aStream.parse(aCollector);
				// After a full parse the bytes read must equal the length, so progress ends at
				// exactly the stream's size.
				assertEquals(aStream.length(), aStream.bytesRead());
				assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aCollector.getStatements()));
			}
		}
	}

	@Test
	public void compressedSourceRejectsANonRdfPacket() throws Exception {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		QueryResultIO.writeBoolean(true, ProtobufBooleanQueryResultFormat.INSTANCE, aOut);

		// The constructor, statements() and hasNext() sit in one lambda, so the
		// UncheckedIOException may come from any of them.
		assertThrows(UncheckedIOException.class, () -> new ProtobufCompressedStatementSource(ByteString.copyFrom(aOut.toByteArray())).statements().hasNext());
	}

	@Test
	public void reusableSourceThrowsTheSpoolFailureFromStatements() throws Exception {
		final ExecutorService aExecutor = Executors.newSingleThreadExecutor();
		try {
			// The Turtle line has only a subject and a predicate before the dot, so parsing it
			// fails.
			final StatementSource aSource = StreamStatementSources.reusable(aExecutor, ProtobufRDFFormat.QNP, new ParserConfig())
			                                                      .create(RDFFormat.TURTLE, ByteSource.wrap("<urn:a> <urn:b> .".getBytes(StandardCharsets.UTF_8)), null);

			// The parse runs on aExecutor, and its failure must reach the caller of statements()
			// as the RDFParseException itself.
			assertThrows(RDFParseException.class, aSource::statements);
			aSource.close();
		}
		finally {
			// shutdownNow in finally stops the worker thread even when an assertion above fails.
			aExecutor.shutdownNow();
		}
	}
}

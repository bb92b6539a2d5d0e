/*
 * Tests compressed RDF payloads: graphs and select results that are sent as dictionaries plus
 * compressed data, then decoded by a server pipeline back into equal values. One case builds its
 * packets by hand with PacketUtils. The others let the library's writers produce them through a
 * DownstreamChannelProtobufWriter that writes into a client channel. Pipelines.written drains that
 * channel, and Pipelines.decode feeds the packets into a fresh server channel. The received
 * statements are compared as sets, so their order does not matter.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.DefaultStreamedPacketWriter;
import com.selrobex.barc.io.DownstreamChannelProtobufWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.query.resultio.ProtobufCompressedTupleQueryResultWriter;
import com.selrobex.barc.rdf.rio.ProtobufCompressedRDFWriter;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import info.aduna.iteration.Iterations;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.IteratingTupleQueryResult;
import org.openrdf.rio.Rio;

import static org.junit.Assert.assertEquals;

/**
 * Compressed graphs and select results, and packets written into a channel by the stream writers.
 */
public class CompressedMessagesTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * The graph holds a statement in a named graph with a language literal, a typed literal in the
	 * default graph, and a blank node used as both subject and context. Each kind of value
	 * therefore has to pass through the dictionary.
	 */
	private static Model graph() {
		final Model aGraph = new LinkedHashModel();
		final BNode aNode = VF.createBNode("n1");
		aGraph.add(VF.createIRI("http://example.org/s"), RDFS.LABEL, VF.createLiteral("chat", "fr"), VF.createIRI("http://example.org/g"));
		aGraph.add(VF.createIRI("http://example.org/s"), RDFS.COMMENT, VF.createLiteral("42", XMLSchema.INT));
		aGraph.add(aNode, RDFS.SEEALSO, VF.createIRI("urn:x:1"), aNode);
		return aGraph;
	}

	/**
	 * A writer into the sender's channel from BigPacketDecoder's context, below BigPacketEncoder.
	 */
	private static DownstreamChannelProtobufWriter writer(final EmbeddedChannel theSender) {
		// Pipelines.channel adds BigPacketDecoder before BigPacketEncoder. Writes from the
		// decoder's context travel toward the channel head without passing the encoder, so they
		// leave the channel as the BigPackets the writer built.
		return new DownstreamChannelProtobufWriter(theSender.pipeline().context(BigPacketDecoder.class));
	}

	@Test
	public void compressedGraphAfterHeldDictionariesDecodesIntoAModel() throws Exception {
		final Model aGraph = graph();
		final Map<String, Integer> aLookup = new HashMap<>();
		final BARC.CompressedGraph.Builder aCompressed = BARC.CompressedGraph.newBuilder();
		for (Statement aStmt : aGraph) {
			// toStatement records in aLookup an integer for each string it encodes. The compressed
			// statements refer to values by these integers.
			aCompressed.addStatements(Converters.ToSNARL.toStatement(aStmt, aLookup));
		}

		// the dictionary in two packets, both held until the graph arrives
		final Map<Integer, String> aDictionary = HashBiMap.create(aLookup).inverse();
		final Core.UID aId = Cores.uid();
		// Even keys go into the first dictionary packet and odd keys into the second. The graph's
		// integers resolve only if the decoder merges both dictionaries. Only the last packet is a
		// plain packet carrying the delimited graph.
		final List<Protocol.BigPacket> aPackets = Arrays.asList(
			PacketUtils.streamPacket(aId, 58, 58, null, Converters.ToSNARL.buildDictionary(Maps.filterKeys(aDictionary, theKey -> theKey % 2 == 0))),
			PacketUtils.streamPacket(aId, 58, 58, null, Converters.ToSNARL.buildDictionary(Maps.filterKeys(aDictionary, theKey -> theKey % 2 == 1))),
			PacketUtils.packet(aId, 52, 52, null, Pipelines.delimited(aCompressed.build())));

		final Message<?, Model> aReceived = Pipelines.decode(Pipelines.channel(Pipelines.server()), aPackets);
		assertEquals(RDFTypes.CompressedGraph, aReceived.getDatatype());
		// ImmutableSet makes the comparison ignore the order of the statements.
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aReceived.getObject()));
	}

	@Test
	public void compressedGraphWrittenIntoAChannelArrivesAsAModel() throws Exception {
		// The empty model checks that a graph without statements still yields a message whose
		// object is an empty model.
		for (Model aGraph : Arrays.asList(graph(), new LinkedHashModel())) {
			final EmbeddedChannel aSender = Pipelines.channel(Pipelines.client());
			// Rio.write hands the graph to the writer, whose packets collect in the sender's
			// outbound queue until written() drains them.
			Rio.write(aGraph, new ProtobufCompressedRDFWriter(writer(aSender)));

			final Message<?, Model> aReceived = Pipelines.decode(Pipelines.channel(Pipelines.server()), Pipelines.written(aSender));
			assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aReceived.getObject()));
		}
	}

	@Test
	public void compressedSelectWrittenIntoAChannelArrivesAsATupleResult() throws Exception {
		final List<String> aNames = Arrays.asList("s", "o");

		// selectRows gives a full row and a row with "s" unbound, then no rows at all. In that
		// last round, the binding names must arrive even though no row does.
		for (List<BindingSet> aRows : Pipelines.selectRows()) {
			final EmbeddedChannel aSender = Pipelines.channel(Pipelines.client());
			// QueryResults.report passes the binding names and each row to the writer, which
			// writes packets into the sender channel.
			QueryResults.report(new IteratingTupleQueryResult(aNames, aRows), new ProtobufCompressedTupleQueryResultWriter(writer(aSender)));

			final TupleQueryResult aReceived = Pipelines.<TupleQueryResult>decode(Pipelines.channel(Pipelines.server()), Pipelines.written(aSender)).getObject();
			assertEquals(aNames, aReceived.getBindingNames());
			assertEquals(aRows.size() + " rows", aRows, Iterations.asList(aReceived));
		}
	}

	@Test
	public void graphStreamedIntoAChannelArrivesAsAStatementSource() throws Exception {
		final Model aGraph = graph();
		final EmbeddedChannel aSender = Pipelines.channel(Pipelines.client());

		// The factory holds one fresh id for the packets it builds, so the server receives a
		// single stream.
		final DefaultStreamedPacketWriter aWriter = new DefaultStreamedPacketWriter(writer(aSender), BARC.Graph.getDefaultInstance(), 1,
		                                                                            new DefaultBigPacketFactory(Cores.uid(), 64, 64, null));
		for (Statement aStmt : aGraph) {
			aWriter.write(Converters.ToSNARL.toStatement(aStmt));
		}
		// flush is called before the channel is drained, so written() sees everything the writer
		// produced.
		aWriter.flush();

		final Message<?, StatementSource> aReceived = Pipelines.decode(Pipelines.channel(Pipelines.server()), Pipelines.written(aSender));
		// statements() is compared as a set, as in the other tests.
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aReceived.getObject().statements()));
	}
}

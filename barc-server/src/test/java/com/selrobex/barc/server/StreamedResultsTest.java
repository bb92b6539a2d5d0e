/*
 * Streams graphs, statement sources and select results that span more than one packet, and checks
 * that the receiver iterates every element. sendSource serializes a model to Turtle and wraps it
 * in a one-time statement source. It then encodes that source on a channel from one injector and
 * decodes it on a channel from another, so a test picks the direction. The last test builds stream
 * packets by hand to show that empty messages inside a stream are skipped.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.Option;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;
import com.google.inject.Injector;

import info.aduna.iteration.Iterations;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.IteratingGraphQueryResult;
import org.openrdf.query.impl.IteratingTupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Graphs and select results streamed in packets and iterated by the receiver.
 */
public class StreamedResultsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * About 1.6 MB of statements, so they take more than one packet.
	 */
	private static Model large() {
		final Model aGraph = new LinkedHashModel();
		// A char array starts filled with '\0', so replacing that character gives a string of 400
		// 'v's.
		final String aPadding = new String(new char[400]).replace('\0', 'v');

		// 4000 statements times a literal of about 400 characters gives roughly 1.6 million
		// characters.
		for (int i = 0; i < 4000; i++) {
			// Appending the index keeps each subject and literal distinct, so the set compared
			// later has all 4000 statements.
			aGraph.add(VF.createIRI("http://example.org/s" + i), VF.createIRI("http://example.org/p"), VF.createLiteral(aPadding + i));
		}
		return aGraph;
	}

	private static Message<?, StatementSource> sendSource(final Injector theSender, final Injector theReceiver, final Model theGraph) throws Exception {
		final ByteArrayOutputStream aTurtle = new ByteArrayOutputStream();
		Rio.write(theGraph, aTurtle, RDFFormat.TURTLE);

		// A one-time source over the Turtle bytes, which the sender reads while encoding.
		final StatementSource aSource = StreamStatementSources.oneTime().create(RDFFormat.TURTLE, ByteSource.wrap(aTurtle.toByteArray()), null);
		// Each call builds fresh channels, so no state is left from an earlier send.
		return Pipelines.decode(Pipelines.channel(theReceiver),
		                        Pipelines.encode(Pipelines.channel(theSender), Message.create(UUID.randomUUID(), RDFTypes.GraphStream, RDFTypes.GraphStream, null, aSource)));
	}

	@Test
	public void graphResultArrivesAsAGraphQueryResult() throws Exception {
		final Model aGraph = large();

		final Message<?, GraphQueryResult> aReceived = Pipelines.send(Message.create(UUID.randomUUID(), RDFTypes.GraphResult, RDFTypes.GraphResult, null,
		                                                                             new IteratingGraphQueryResult(Collections.emptyMap(), aGraph)));
		// QueryResults.asModel drains the received result into a model, pulling the statements of
		// every packet.
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(QueryResults.asModel(aReceived.getObject())));
	}

	@Test
	public void statementSourceIsReusableOnTheServerAndOneTimeOnAClient() throws Exception {
		final Model aGraph = large();

		// A source decoded on the server can be read again: statements() is called twice below and
		// must give the full graph both times.
		final StatementSource aOnServer = sendSource(Pipelines.client(), Pipelines.server(), aGraph).getObject();
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aOnServer.statements()));
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aOnServer.statements()));
		aOnServer.close();

		// In the other direction the decoded source is one-time: the first read succeeds and a
		// second statements() throws IllegalStateException.
		final StatementSource aOnClient = sendSource(Pipelines.server(), Pipelines.client(), aGraph).getObject();
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(aOnClient.statements()));
		assertThrows(IllegalStateException.class, aOnClient::statements);
	}

	@Test
	public void selectResultsArriveWithTheirNamesAndRows() throws Exception {
		final List<String> aNames = Arrays.asList("s", "o");

		final Option<String> aUser = Option.create("user");
		final MessageContext aContext = new MessageContext(Collections.<Option<?>, Object>singletonMap(aUser, "bob"));

		// Each row list yielded by Pipelines.selectRows is sent as its own select result.
		for (List<BindingSet> aRows : Pipelines.selectRows()) {
			// The message type None differs from the datatype SelectResult, and the context must
			// survive alongside the streamed rows.
			final Message<?, TupleQueryResult> aMessage = Pipelines.send(Message.create(UUID.randomUUID(), PrimitiveTypes.None, RDFTypes.SelectResult, aContext,
			                                                                            new IteratingTupleQueryResult(aNames, aRows)));
			assertEquals(PrimitiveTypes.None, aMessage.getMessageType());
			assertEquals("bob", aMessage.getContext().get(aUser));

			final TupleQueryResult aReceived = aMessage.getObject();
			assertEquals(aNames, aReceived.getBindingNames());
			// Iterations.asList drains the received result, so the rows must arrive in order and
			// complete.
			assertEquals(aRows, Iterations.asList(aReceived));
		}
	}

	/**
	 * A message with no statements or rows inside a stream does not end what the receiver reads.
	 */
	@Test(timeout = 60000)
	public void emptyMessagesInsideAStreamAreSkipped() throws Exception {
		final IRI aValue = VF.createIRI("http://example.org/s");
		final Model aGraph = new LinkedHashModel(Collections.singleton(VF.createStatement(aValue, aValue, aValue)));
		// Both packets share this id, which lets the decoder join them into one message.
		final Core.UID aId = Cores.uid();

		// The first packet is a stream packet carrying an empty Graph, and the last one carries
		// the statement. The result must still hold the statement, so the empty message did not
		// end the stream; the timeout bounds a reader that keeps waiting.
		final Message<?, GraphQueryResult> aStatements = Pipelines.decode(Pipelines.channel(Pipelines.server()), Arrays.asList(
			PacketUtils.streamPacket(aId, 51, 51, null, Pipelines.delimited(BARC.Graph.getDefaultInstance())),
			PacketUtils.packet(aId, 51, 51, null, Pipelines.delimited(Converters.ToSNARL.toGraph(aGraph)))));
		assertEquals(ImmutableSet.copyOf(aGraph), ImmutableSet.copyOf(QueryResults.asModel(aStatements.getObject())));

		final Core.UID aSelect = Cores.uid();
		// A header stream packet names the variable "s". An empty Tuples stream packet follows,
		// and the last packet carries one binding set.
		final Message<?, TupleQueryResult> aRows = Pipelines.decode(Pipelines.channel(Pipelines.server()), Arrays.asList(
			PacketUtils.streamPacket(aSelect, 55, 55, null, BARC.SelectResult.newBuilder().addVariables("s").build()),
			PacketUtils.streamPacket(aSelect, 53, 53, null, Pipelines.delimited(BARC.Tuples.getDefaultInstance())),
			PacketUtils.packet(aSelect, 53, 53, null, Pipelines.delimited(BARC.Tuples.newBuilder().addBindingSets(
				BARC.LiteBindingSet.newBuilder().addBindings(Converters.ToSNARL.toValue(aValue))).build()))));
		// The row after the empty Tuples must bind "s" to the IRI sent.
		assertEquals(aValue, Iterations.asList(aRows.getObject()).get(0).getValue("s"));
	}
}

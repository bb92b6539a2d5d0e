/*
 * Tests what the server injector (BarcServerModule) and the client injector (BigPacketClientModule
 * with the test's bindings) provide. Each injector's pipeline encodes and decodes both a primitive
 * and an RDF datatype. The client also supplies a StatementSourceCreator that parses Turtle. Each
 * primitive datatype encodes into one packet, whose payload BigPacketPayloadDecoders.toObject
 * reads back as a plain Java value.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BigPacketPayloadDecoders;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.google.inject.Injector;
import com.google.protobuf.ByteString;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.rio.RDFFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/**
 * What BarcServerModule and BigPacketClientModule (with the client's bindings) give.
 */
public class ModulesTest {

	/**
	 * Each injector's encoder writes a primitive and an RDF datatype, and a second channel's decoder reads them.
	 */
	@Test
	public void modulesJoinBothCodecs() throws Exception {
		final IRI aIRI = SimpleValueFactory.getInstance().createIRI("urn:barc:x");

		// Sender and receiver come from the same injector, so each round checks that one set of
		// modules can both write and read.
		for (Injector aInjector : new Injector[] { Pipelines.server(), Pipelines.client() }) {
			final EmbeddedChannel aSender = Pipelines.channel(aInjector);
			final EmbeddedChannel aReceiver = Pipelines.channel(aInjector);

			final List<Protocol.BigPacket> aString = Pipelines.encode(aSender, Message.create(UUID.randomUUID(), PrimitiveTypes.String, PrimitiveTypes.String, null, "hi"));
			final List<Protocol.BigPacket> aResource = Pipelines.encode(aSender, Message.create(UUID.randomUUID(), RDFTypes.Resource, RDFTypes.Resource, null, aIRI));

			// For the primitive and the RDF codec alike, the first packet's type is the datatype's
			// value.
			assertEquals(PrimitiveTypes.String.value(), aString.get(0).getType());
			assertEquals(RDFTypes.Resource.value(), aResource.get(0).getType());
			assertEquals("hi", Pipelines.decode(aReceiver, aString).getObject());
			assertEquals(aIRI, Pipelines.decode(aReceiver, aResource).getObject());
		}

		// The client's StatementSourceCreator parses a Turtle document with one statement.
		// try-with-resources closes the iterator even if an assertion fails.
		final StreamStatementSources.StatementSourceCreator aCreator = Pipelines.client().getInstance(StreamStatementSources.StatementSourceCreator.class);
		final InputStream aTurtle = new ByteArrayInputStream("<urn:a> <urn:b> <urn:c> .".getBytes(StandardCharsets.UTF_8));
		try (StatementIterator aStatements = aCreator.create(RDFFormat.TURTLE, aTurtle, null).statements()) {
			assertEquals("urn:c", aStatements.next().getObject().stringValue());
			assertFalse(aStatements.hasNext());
		}
	}

	@Test
	public void payloadDecodersGivePlainValues() throws Exception {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		final byte[] aBytes = { 1, 2, 3 };

		// datatype, value sent, plain value of the packet
		final Object[][] aCases = {
			{ PrimitiveTypes.Long, 7L, 7L },
			{ PrimitiveTypes.Integer, 7, 7 },
			{ PrimitiveTypes.String, "s", "s" },
			{ PrimitiveTypes.Boolean, true, true },
			{ PrimitiveTypes.Float, 0.5f, 0.5f },
			{ PrimitiveTypes.Double, 0.25, 0.25 },
			{ PrimitiveTypes.ListStrings, Arrays.asList("a", "b"), Arrays.asList("a", "b") },
			{ PrimitiveTypes.Binary, new ByteArrayInputStream(aBytes), ByteString.copyFrom(aBytes) },
			{ PrimitiveTypes.None, null, null }
		};

		// Every case fits one packet. The Binary InputStream comes back as a ByteString rather
		// than a stream, and None with a null value gives null.
		for (Object[] aCase : aCases) {
			final List<Protocol.BigPacket> aPackets = Pipelines.encode(aClient, Message.create(UUID.randomUUID(), (PrimitiveTypes) aCase[0], (PrimitiveTypes) aCase[0], null, aCase[1]));
			assertEquals(aCase[0] + " packets", 1, aPackets.size());
			assertEquals(aCase[0] + " value", aCase[2], BigPacketPayloadDecoders.toObject(aPackets.get(0)));
		}

		// a primitive without a plain form
		final Protocol.BigPacket aShort = Pipelines.encode(aClient, Message.create(UUID.randomUUID(), PrimitiveTypes.Short, PrimitiveTypes.Short, null, 1)).get(0);
		// The Short message encodes without error; only toObject rejects the packet.
		assertThrows(IllegalArgumentException.class, () -> BigPacketPayloadDecoders.toObject(aShort));
	}
}

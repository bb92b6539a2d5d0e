package com.selrobex.barc.server;

import com.selrobex.barc.BigPacketDecoder;
import com.selrobex.barc.BigPacketEncoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.barc.client.BigPacketClientModule;
import com.selrobex.common.protocols.rpc.Message;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.google.protobuf.MessageLite;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Test pipelines as a host builds them: BigPacketDecoder and BigPacketEncoder from a server or a client injector, in an
 * EmbeddedChannel; what one side's encoder writes is fed into the other side's decoder.
 */
final class Pipelines {

	private Pipelines() {
	}

	static Injector server(final Module... theExtra) {
		// Copied into an ArrayList because the list from Arrays.asList cannot grow; the extra
		// modules come before BarcServerModule.
		final List<Module> aModules = new ArrayList<>(Arrays.asList(theExtra));
		aModules.add(new BarcServerModule());
		return Guice.createInjector(aModules);
	}

	static Injector client() {
		// Gives a client what RPCServerModule gives a server, with is.client bound to true and an
		// empty codec set.
		return Guice.createInjector(new BigPacketClientModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(Boolean.class).annotatedWith(Names.named("is.client")).toInstance(Boolean.TRUE);
				bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool());
				Multibinder.newSetBinder(binder(), ThrowableCodec.class);
			}
		});
	}

	static EmbeddedChannel channel(final Injector theInjector) {
		// The decoder sits before the encoder, so inbound packets reach the decoder, and writes
		// from the decoder's context skip the encoder.
		return new EmbeddedChannel(theInjector.getInstance(BigPacketDecoder.class), theInjector.getInstance(BigPacketEncoder.class));
	}

	/**
	 * Writes the message into the sender's encoder and returns the packets it produced.
	 */
	static List<Protocol.BigPacket> encode(final EmbeddedChannel theSender, final Message<?, ?> theMessage) {
		theSender.writeOutbound(theMessage);

		final List<Protocol.BigPacket> aPackets = new ArrayList<>();
		// Drains the outbound queue until readOutbound returns null, so packets from earlier
		// writes are returned too.
		for (Object aPacket = theSender.readOutbound(); aPacket != null; aPacket = theSender.readOutbound()) {
			aPackets.add((Protocol.BigPacket) aPacket);
		}
		return aPackets;
	}

	/**
	 * Returns the packets written into the channel's outbound side, e.g. by a writer from one of its handler contexts.
	 */
	static List<Protocol.BigPacket> written(final EmbeddedChannel theChannel) {
		final List<Protocol.BigPacket> aPackets = new ArrayList<>();
		for (Object aPacket = theChannel.readOutbound(); aPacket != null; aPacket = theChannel.readOutbound()) {
			aPackets.add((Protocol.BigPacket) aPacket);
		}
		return aPackets;
	}

	/**
	 * Feeds the packets into the receiver's decoder and returns the message it passed on, null if none.
	 */
	@SuppressWarnings("unchecked")
	static <T> Message<?, T> decode(final EmbeddedChannel theReceiver, final List<Protocol.BigPacket> thePackets) {
		for (Protocol.BigPacket aPacket : thePackets) {
			theReceiver.writeInbound(aPacket);
		}
		// Only the first inbound message is returned; any others stay queued in the channel.
		return (Message<?, T>) theReceiver.readInbound();
	}

	/**
	 * The message length-delimited, as the stream writers frame a payload.
	 */
	static byte[] delimited(final MessageLite theMessage) throws IOException {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// writeDelimitedTo puts a varint length before the message bytes.
		theMessage.writeDelimitedTo(aBytes);
		return aBytes.toByteArray();
	}

	/**
	 * Sends a message from a client pipeline to a server pipeline.
	 */
	static <T> Message<?, T> send(final Message<?, ?> theMessage) {
		// Builds fresh injectors and channels on every call, so no state carries over between
		// sends.
		return decode(channel(server()), encode(channel(client()), theMessage));
	}

	/**
	 * The rows of the select results the tests send: a full row and one with an unbound variable, then no rows.
	 */
	static List<List<BindingSet>> selectRows() {
		final ValueFactory aVF = SimpleValueFactory.getInstance();

		final MapBindingSet aFull = new MapBindingSet();
		aFull.addBinding("s", aVF.createIRI("http://example.org/s"));
		aFull.addBinding("o", aVF.createLiteral("chat", "fr"));

		final MapBindingSet aPartial = new MapBindingSet();
		aPartial.addBinding("o", aVF.createLiteral(7));

		// The second result has no rows.
		return Arrays.asList(Arrays.asList(aFull, aPartial), Collections.emptyList());
	}
}

/*
 * Tests how errors travel. A Throwable sent as an error message reaches the receiver as an
 * exception, an error for a stream still being read fails that stream's reader, and a codec added
 * to the ThrowableCodec set replaces the default mapping. It also drives a MessageStream directly
 * through its BigPacketCallback. Bad packets and unwritable messages must fail with an
 * IdAwareException that carries the message's id. halfSent opens a stream with only its first
 * packet, so the stream is still open when the error follows.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BigPacketCallback;
import com.selrobex.barc.CompositePayloadDecoder;
import com.selrobex.barc.DefaultThrowableCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamFactory;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.io.ByteStreams;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.protobuf.MessageLite;

import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Error messages (type 9), and the bad input the decoder and the encoder check.
 */
public class ErrorMessagesTest {

	@Test
	public void errorsArriveAsTheirClass() {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());

		// thrown, class received, message received: a subclass of a listed class is not listed
		final Object[][] aCases = {
			{ new IllegalStateException("bad state"), IllegalStateException.class, "bad state" },
			{ new ArithmeticException("/ by zero"), Exception.class, "/ by zero" },
			{ new FileNotFoundException(), FileNotFoundException.class, "java.io.FileNotFoundException" }
		};

		// Each case goes from the client's encoder to the server's decoder, and the id must
		// survive. A FileNotFoundException without a message arrives with its class name as the
		// message.
		for (Object[] aCase : aCases) {
			final UUID aId = UUID.randomUUID();
			final Message<?, ?> aReceived = Pipelines.decode(aServer, Pipelines.encode(aClient, error(aId, (Throwable) aCase[0])));

			assertEquals(aId, aReceived.getId());
			assertEquals(PrimitiveTypes.ErrorType, aReceived.getMessageType());
			assertEquals(aCase[1], aReceived.getException().getClass());
			assertEquals(aCase[2], aReceived.getException().getMessage());
		}

		// No codec knows code 99, so the receiver gets a DecodingException whose message includes
		// the sender's text.
		final Message<?, ?> aUnknown = Pipelines.decode(aServer, Collections.singletonList(PacketUtils.error(Cores.uid(), 99, "boom")));
		assertEquals(DecodingException.class, aUnknown.getException().getClass());
		assertTrue(aUnknown.getException().getMessage().contains("boom"));
	}

	@Test(timeout = 60000)
	public void errorForOpenStreamReachesItsReader() {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());
		final UUID aId = UUID.randomUUID();

		final InputStream aIn = halfSent(aClient, aServer, aId);
		// The error's id matches the open stream, so it goes to that stream's reader. No new
		// message is passed on, and decode returns null.
		assertNull(Pipelines.decode(aServer, Pipelines.encode(aClient, error(aId, new IOException("disk gone")))));

		// The reader gets an IOException whose cause is the exception rebuilt from the error
		// message.
		final IOException aFailure = assertThrows(IOException.class, () -> ByteStreams.toByteArray(aIn));
		assertEquals(IOException.class, aFailure.getCause().getClass());
		assertEquals("disk gone", aFailure.getCause().getMessage());

		// an error code that no codec knows still ends the stream, with the failure to decode it
		final UUID aOther = UUID.randomUUID();
		final InputStream aUnknown = halfSent(aClient, aServer, aOther);
		assertNull(Pipelines.decode(aServer, Collections.singletonList(PacketUtils.error(Cores.uid(aOther), 4242, "odd"))));
		assertEquals(DecodingException.class, assertThrows(IOException.class, () -> ByteStreams.toByteArray(aUnknown)).getCause().getClass());
	}

	@Test(timeout = 60000)
	public void codecFromTheSetWinsOverTheDefault() {
		// The extra module adds RefusalCodec to the ThrowableCodec set. Sender and receiver share
		// this injector, so one side encodes an IllegalArgumentException as code 100 and the other
		// decodes it as Refused.
		final Injector aInjector = Pipelines.server(new AbstractModule() {
			@Override
			protected void configure() {
				Multibinder.newSetBinder(binder(), ThrowableCodec.class).addBinding().toInstance(new RefusalCodec());
			}
		});
		final EmbeddedChannel aSender = Pipelines.channel(aInjector);
		final EmbeddedChannel aReceiver = Pipelines.channel(aInjector);

		final Message<?, ?> aReceived = Pipelines.decode(aReceiver, Pipelines.encode(aSender, error(UUID.randomUUID(), new IllegalArgumentException("no"))));
		assertEquals(Refused.class, aReceived.getException().getClass());
		assertEquals("no", aReceived.getException().getMessage());

		// the streams of the decoder use the set too
		final UUID aId = UUID.randomUUID();
		final InputStream aIn = halfSent(aSender, aReceiver, aId);
		Pipelines.decode(aReceiver, Pipelines.encode(aSender, error(aId, new IllegalArgumentException("no"))));
		// Through the stream as well, the cause is Refused rather than IllegalArgumentException.
		assertEquals(Refused.class, assertThrows(IOException.class, () -> ByteStreams.toByteArray(aIn)).getCause().getClass());
	}

	@Test(timeout = 60000)
	public void messageStreamEndsThroughItsCallback() throws Exception {
		// All packets here share one id. fed() builds a fresh stream for each case, so the cases
		// do not affect each other.
		final Core.UID aId = Cores.uid();

		// The second packet carries the end flag. After the two values, take() returns null and
		// the stream reports itself finished.
		final MessageStream aData = fed(longPacket(aId, 5, false), longPacket(aId, 6, true));
		assertEquals(5L, ((Protocol.LongMessage) aData.take()).getValue());
		assertEquals(6L, ((Protocol.LongMessage) aData.take()).getValue());
		assertNull(aData.take());
		assertTrue(aData.isFinished());

		// take() throws the decoded IllegalStateException itself, unwrapped, at once, even though
		// the value 5 arrived first and was never taken.
		final MessageStream aFailed = fed(longPacket(aId, 5, false), PacketUtils.error(aId, new DefaultThrowableCodec().encode(new IllegalStateException("gone"))));
		assertEquals("gone", assertThrows(IllegalStateException.class, aFailed::take).getMessage());
		assertTrue(aFailed.isFinished());

		// A stream that received no packets still fails on handleThrowable, and take() throws the
		// given IOException as is.
		final MessageStream aCut = fed();
		((BigPacketCallback) aCut).handleThrowable(aId, new IOException("cut"));
		assertEquals("cut", assertThrows(IOException.class, aCut::take).getMessage());

		// a reader already waiting in take() is woken by the throwable
		final MessageStream aWaited = fed();
		final FutureTask<MessageLite> aTake = new FutureTask<>(aWaited::take);
		final Thread aReader = new Thread(aTake);
		aReader.start();
		// The loop spins until the reader is parked inside take(), so the throwable arrives while
		// the reader waits rather than before. FutureTask.get wraps the IOException in an
		// ExecutionException, and the ten-second bound stops a missed wake-up from hanging the
		// test.
		while (aReader.getState() != Thread.State.WAITING) {
			Thread.yield();
		}
		((BigPacketCallback) aWaited).handleThrowable(aId, new IOException("cut"));
		assertEquals(IOException.class, assertThrows(ExecutionException.class, () -> aTake.get(10, TimeUnit.SECONDS)).getCause().getClass());

		// a primitive packet whose payload has no reader ends the stream with the failure
		final MessageStream aUnreadable = fed(PacketUtils.packet(aId, 6, 6, null, true, Protocol.IntegerMessage.newBuilder().setValue(1).build()));
		// The message of the DecodingException names the type 6. A second take() throws again, so
		// the failure stays with the stream.
		assertTrue(assertThrows(DecodingException.class, aUnreadable::take).getMessage().contains("6"));
		assertThrows(DecodingException.class, aUnreadable::take);
	}

	@Test
	public void badInputFailsWithItsId() {
		// Each case feeds a packet with an empty payload into the same server channel.
		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());

		// packet type, message type, cause: an unknown type, an RDF type without a reader, an unknown message type, a packet for an unknown stream
		final Object[][] aCases = {
			{ 30, 2, UnsupportedOperationException.class, "30" },
			{ 56, 50, DecodingException.class, "56" },
			{ 12, 30, DecodingException.class, "30" },
			{ 53, 55, IllegalArgumentException.class, "unknown" }
		};

		for (Object[] aCase : aCases) {
			// aCase[1] is passed before aCase[0], so the order of the arguments differs from the
			// order of the columns. The expected id is the packet's id turned back into a UUID.
			final Protocol.BigPacket aPacket = PacketUtils.packet(Cores.uid(), (Integer) aCase[1], (Integer) aCase[0], null, new byte[0]);
			assertFailure(Cores.uuid(aPacket.getId()), (Class<?>) aCase[2], (String) aCase[3], () -> aServer.writeInbound(aPacket));
		}

		// a datatype no codec writes, and one the RDF codec accepts but does not write
		final UUID aId = UUID.randomUUID();
		// EmbeddedChannel holds the exception the pipeline raised until checkException rethrows
		// it. The write's future fails with the bare UnsupportedOperationException instead of the
		// IdAwareException.
		final ChannelFuture aWrite = aServer.writeOneOutbound(Message.create(aId, PrimitiveTypes.String, () -> 30, null, "x"));
		assertFailure(aId, UnsupportedOperationException.class, "unsupported", aServer::checkException);
		assertTrue(aWrite.cause() instanceof UnsupportedOperationException);
		// writeOutbound rethrows the failure at once instead of holding it for checkException.
		assertFailure(aId, EncodingException.class, "Dictionary", () -> aServer.writeOutbound(Message.create(aId, RDFTypes.Dictionary, RDFTypes.Dictionary, null, "x")));
	}

	/**
	 * The action must throw an IdAwareException with the given id and a cause of exactly the given
	 * class whose message contains the text. The cause's message also serves as the assertion
	 * message.
	 */
	private static void assertFailure(final UUID theId, final Class<?> theCause, final String theText, final ThrowingRunnable theAction) {
		final IdAwareException aFailure = assertThrows(IdAwareException.class, theAction);

		assertEquals(theId, aFailure.getId());
		assertEquals(theCause, aFailure.getCause().getClass());
		assertTrue(aFailure.getCause().getMessage(), aFailure.getCause().getMessage().contains(theText));
	}

	/**
	 * Sends the first of several packets of a binary stream and returns the reader's stream.
	 */
	private static InputStream halfSent(final EmbeddedChannel theSender, final EmbeddedChannel theReceiver, final UUID theId) {
		// 2 << 20 zero bytes need several packets. Only the first is fed, which leaves the
		// receiver's stream open for whatever the test sends next under the same id.
		final Message<?, ?> aMessage = Message.create(theId, PrimitiveTypes.Binary, PrimitiveTypes.Binary, null, new ByteArrayInputStream(new byte[2 << 20]));

		return Pipelines.<InputStream>decode(theReceiver, Pipelines.encode(theSender, aMessage).subList(0, 1)).getObject();
	}

	/**
	 * A stream from the client's factory, given the packets through its BigPacketCallback.
	 */
	private static MessageStream fed(final Protocol.BigPacket... thePackets) {
		// Joins every PayloadDecoder bound in the client injector into one, and pairs it with a
		// new DefaultThrowableCodec rather than the bound codec set.
		final Injector aInjector = Pipelines.client();
		final PayloadDecoder aDecoder = new CompositePayloadDecoder(aInjector.getInstance(Key.get(new TypeLiteral<Set<PayloadDecoder>>() {})));
		final MessageStream aStream = aInjector.getInstance(MessageStreamFactory.class).create(aDecoder, new DefaultThrowableCodec());

		// Packets go straight into the stream's callback, with no channel in between. The cast
		// relies on the factory's streams implementing BigPacketCallback.
		for (Protocol.BigPacket aPacket : thePackets) {
			((BigPacketCallback) aStream).handleResult(aPacket);
		}
		return aStream;
	}

	private static Protocol.BigPacket longPacket(final Core.UID theId, final long theValue, final boolean theEnd) {
		// theEnd sets the end flag, marking the last packet of the stream.
		return PacketUtils.packet(theId, 0, 0, null, theEnd, Protocol.LongMessage.newBuilder().setValue(theValue).build());
	}

	private static Message<?, Throwable> error(final UUID theId, final Throwable theError) {
		// ErrorType serves as both message type and datatype, and the Throwable is the message's
		// object.
		return Message.create(theId, PrimitiveTypes.ErrorType, PrimitiveTypes.ErrorType, null, theError);
	}

	/**
	 * RefusalCodec.decode creates this class, and the codec test checks for it.
	 */
	public static final class Refused extends Exception {
		public Refused(final String theMessage) {
			super(theMessage);
		}
	}

	/**
	 * Sends an IllegalArgumentException as error 100, read back as Refused.
	 */
	private static final class RefusalCodec implements ThrowableCodec {
		@Override
		public boolean canTransform(final int theCode) {
			return theCode == 100;
		}

		@Override
		public boolean canTransform(final Throwable theThrowable) {
			return theThrowable instanceof IllegalArgumentException;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) {
			return (T) new Refused(theMessage.getMessage());
		}

		/**
		 * Only the code and the message text are set, so the class, the cause and the stack trace
		 * of the Throwable do not travel.
		 */
		@Override
		public Protocol.ErrorMessage encode(final Throwable theThrowable) {
			return Protocol.ErrorMessage.newBuilder().setError(100).setMessage(theThrowable.getMessage()).build();
		}
	}
}

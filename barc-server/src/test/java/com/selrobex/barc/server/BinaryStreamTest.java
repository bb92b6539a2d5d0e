/*
 * Tests binary streams end to end over Netty EmbeddedChannels built by Pipelines. A client
 * channel's encoder splits an InputStream message into BigPackets, and a server channel's decoder
 * turns them back into one message whose InputStream yields the same bytes. The cases cover packet
 * counts and the frame limit, the empty end packet, reads pausing while a stream holds too many
 * packets, and the encoder holding messages while the channel is unwritable. Payloads come from
 * random(), which is seeded by their size.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BigPacketPayloadDecoders;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ProtocolConstants;
import com.selrobex.barc.message.MessageInputStream;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.io.ByteStreams;
import com.google.protobuf.ByteString;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Binary streams (type 13) from a client's encoder into a server's decoder.
 */
public class BinaryStreamTest {

	@Test(timeout = 60000)
	public void largeStreamArrivesAsMessageInputStream() throws Exception {
		// 3 << 20 is 3,145,728 bytes, enough that the encoder must split it into more than two
		// packets.
		final byte[] aBytes = random(3 << 20);
		final List<Protocol.BigPacket> aPackets = Pipelines.encode(Pipelines.channel(Pipelines.client()), binary(aBytes));

		assertTrue(aPackets.size() > 2);
		// Every packet must stay under MAX_FRAME_SIZE_IN_BYTES, and isStreamComplete must be true
		// for the last packet only.
		for (int i = 0; i < aPackets.size(); i++) {
			assertTrue(aPackets.get(i).getSerializedSize() < ProtocolConstants.MAX_FRAME_SIZE_IN_BYTES);
			assertEquals("end of sequence on packet " + i, i == aPackets.size() - 1, PacketUtils.isStreamComplete(aPackets.get(i)));
		}

		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());
		final Message<?, InputStream> aMessage = Pipelines.decode(aServer, aPackets);

		assertNull("packets after the first go into the stream", aServer.readInbound());
		// A message spread over several packets is read through a MessageInputStream, unlike the
		// ByteArrayInputStream of a message that fits one packet.
		assertTrue(aMessage.getObject() instanceof MessageInputStream);
		assertArrayEquals(aBytes, ByteStreams.toByteArray(aMessage.getObject()));
	}

	@Test
	public void smallStreamArrivesWhole() throws Exception {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());

		// Both sizes fit in one packet, including the empty payload. The same two channels serve
		// both rounds, so the first message must not leave state that disturbs the second.
		for (int aSize : new int[] { 0, 10 }) {
			final byte[] aBytes = random(aSize);
			final List<Protocol.BigPacket> aPackets = Pipelines.encode(aClient, binary(aBytes));
			assertEquals(1, aPackets.size());

			final Message<?, InputStream> aMessage = Pipelines.decode(aServer, aPackets);
			assertTrue(aMessage.getObject() instanceof ByteArrayInputStream);
			assertArrayEquals(aBytes, ByteStreams.toByteArray(aMessage.getObject()));
		}
	}

	/**
	 * Input that ends where a packet ends is closed by an empty end packet, which the reader skips.
	 */
	@Test(timeout = 60000)
	public void streamEndingOnPacketBoundary() throws Exception {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		// The first packet of a 2 << 20 (2,097,152) byte input shows how many bytes one packet
		// carries. An input of exactly that length then fills one packet and needs a second, empty
		// one to close the stream.
		final Protocol.BigPacket aFull = Pipelines.encode(aClient, binary(random(2 << 20))).get(0);
		final byte[] aBytes = random(BigPacketPayloadDecoders.BINARY.decode(aFull).getBytes().size());

		final List<Protocol.BigPacket> aPackets = Pipelines.encode(aClient, binary(aBytes));
		assertEquals(2, aPackets.size());
		assertTrue(BigPacketPayloadDecoders.BINARY.decode(aPackets.get(1)).getBytes().isEmpty());

		final Message<?, InputStream> aMessage = Pipelines.decode(Pipelines.channel(Pipelines.server()), aPackets);
		assertArrayEquals(aBytes, ByteStreams.toByteArray(aMessage.getObject()));
	}

	/**
	 * A stream holding 150 unread packets stops the channel's reads; they resume once 10 slots are free.
	 */
	@Test(timeout = 60000)
	public void fullStreamPausesReading() throws Exception {
		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());
		// Every packet uses this one id, so all of them belong to the stream that packet 0 opens.
		final Core.UID aId = Cores.uid();

		final InputStream aIn = Pipelines.<InputStream>decode(aServer, Collections.singletonList(onePart(aId, 0))).getObject();
		// Reads stay on for packets 1 to 149. Together with packet 0, that makes 150 packets the
		// reader has not consumed, and only then is autoRead off.
		for (int i = 1; i < 150; i++) {
			assertTrue("reading before packet " + i, aServer.config().isAutoRead());
			aServer.writeInbound(onePart(aId, i));
		}
		assertFalse(aServer.config().isAutoRead());

		// Each read takes the single byte of one packet, 0 to 9 in order. Reads stay off until the
		// tenth byte is taken.
		for (int i = 0; i < 10; i++) {
			assertFalse(aServer.config().isAutoRead());
			assertEquals(i, aIn.read());
		}
		assertTrue(aServer.config().isAutoRead());
	}

	/**
	 * While the channel is full, a stream waits in the encoder; one written after it waits behind it, and a close fails
	 * the writer of a stream still waiting.
	 */
	@Test(timeout = 60000)
	public void streamsWaitWhileTheChannelIsFull() throws Exception {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		final ChannelOutboundBuffer aBuffer = aClient.unsafe().outboundBuffer();
		final Message<?, InputStream> aLarge = binary(random(3 << 20));
		final Message<?, InputStream> aSmall = binary(random(10));

		// Bit 1 of the user-defined writability makes the channel unwritable without filling its
		// buffer, so the encoder has to hold both messages.
		aBuffer.setUserDefinedWritability(1, false);
		final ChannelFuture aFirst = aClient.writeOneOutbound(aLarge);
		final ChannelFuture aSecond = aClient.writeOneOutbound(aSmall);
		assertTrue(Pipelines.written(aClient).isEmpty());

		aBuffer.setUserDefinedWritability(1, true);
		// runPendingTasks runs what the pipeline queued on the embedded event loop, so any write
		// the encoder deferred can finish before the futures are checked.
		aClient.runPendingTasks();
		assertTrue(aFirst.isSuccess());
		assertTrue(aSecond.isSuccess());

		final List<Protocol.BigPacket> aPackets = Pipelines.written(aClient);
		// The large message's id is on the first packet and the small one's on the last, so the
		// small message did not overtake the large one.
		assertEquals(Cores.uid(aLarge.getId()), aPackets.get(0).getId());
		assertEquals(Cores.uid(aSmall.getId()), aPackets.get(aPackets.size() - 1).getId());

		aBuffer.setUserDefinedWritability(1, false);
		final ChannelFuture aCut = aClient.writeOneOutbound(binary(random(3 << 20)));
		final ChannelFuture aBehind = aClient.writeOneOutbound(binary(random(10)));
		aClient.close();
		assertTrue(aCut.cause() instanceof ClosedChannelException);
		assertTrue(aBehind.cause() instanceof ClosedChannelException);
	}

	/**
	 * Builds one stream packet holding a single byte. The cast keeps only the low 8 bits, and the
	 * tests read back only the values 0 to 9.
	 */
	private static Protocol.BigPacket onePart(final Core.UID theId, final int theByte) {
		final Protocol.BinaryMessage aBytes = Protocol.BinaryMessage.newBuilder().setBytes(ByteString.copyFrom(new byte[] { (byte) theByte })).build();

		return PacketUtils.streamPacket(theId, PrimitiveTypes.Binary.value(), PrimitiveTypes.Binary.value(), null, aBytes);
	}

	/**
	 * Each call gets its own random UUID, so packets of two messages carry different ids.
	 */
	private static Message<?, InputStream> binary(final byte[] theBytes) {
		return Message.create(UUID.randomUUID(), PrimitiveTypes.Binary, PrimitiveTypes.Binary, null, new ByteArrayInputStream(theBytes));
	}

	/**
	 * Seeding Random with the size makes equal sizes give equal bytes, so a failing run can be
	 * repeated.
	 */
	private static byte[] random(final int theSize) {
		final byte[] aBytes = new byte[theSize];
		new Random(theSize).nextBytes(aBytes);
		return aBytes;
	}
}

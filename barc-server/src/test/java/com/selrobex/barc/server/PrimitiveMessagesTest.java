/*
 * Round-trips one message per primitive datatype between two embedded channels. Each case is
 * encoded on the client channel, and its packets are decoded on the server channel. The received
 * message is then compared with the sent one on value, datatype, message type, id and context.
 * Both channels and the context are reused by every case in turn, so each decode runs on channels
 * that already handled the earlier cases.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.Protocol;
import com.selrobex.common.base.Option;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Each primitive value, written by a client's BigPacketEncoder, read back by a server's BigPacketDecoder.
 */
public class PrimitiveMessagesTest {

	@Test
	public void primitiveValuesArriveAsSent() {
		final EmbeddedChannel aClient = Pipelines.channel(Pipelines.client());
		final EmbeddedChannel aServer = Pipelines.channel(Pipelines.server());
		// Option equality goes by name alone, so the lookup at the end of the loop matches any
		// option named "user", including one rebuilt by the decoder.
		final Option<String> aUser = Option.create("user");
		final MessageContext aContext = new MessageContext(Collections.<Option<?>, Object>singletonMap(aUser, "bob"));
		final UUID aUUID = UUID.randomUUID();
		// File equality compares paths, so the decoded file must come back with exactly this
		// absolute path.
		final File aFile = new File("data", "in.ttl").getAbsoluteFile();

		// datatype, value sent, value expected
		final Object[][] aCases = {
			{ PrimitiveTypes.Long, Long.MIN_VALUE, Long.MIN_VALUE },
			{ PrimitiveTypes.Long, null, null },
			{ PrimitiveTypes.Integer, -7, -7 },
			{ PrimitiveTypes.String, "h\u00e9llo", "h\u00e9llo" },
			{ PrimitiveTypes.Boolean, true, true },
			{ PrimitiveTypes.Float, 1.5f, 1.5f },
			{ PrimitiveTypes.Double, Math.PI, Math.PI },
			{ PrimitiveTypes.Short, (short) 300, (short) 300 },
			{ PrimitiveTypes.Byte, (byte) -3, (byte) -3 },
			{ PrimitiveTypes.UUID, aUUID, aUUID },
			{ PrimitiveTypes.ListStrings, Arrays.asList("a", "", "c"), Arrays.asList("a", "", "c") },
			{ PrimitiveTypes.File, aFile, aFile },
			{ PrimitiveTypes.None, null, null }
		};

		// The cases cover edge values: Long.MIN_VALUE, a null Long, a non-ASCII string, an empty
		// string inside a list, and None with null.
		for (Object[] aCase : aCases) {
			// A fresh id per case lets the id check tie the received message to this send and not
			// to an earlier one.
			final UUID aId = UUID.randomUUID();
			final List<Protocol.BigPacket> aPackets = Pipelines.encode(aClient, Message.create(aId, PrimitiveTypes.None, (PrimitiveTypes) aCase[0], aContext, aCase[1]));
			// Every case must fit in a single packet, and the datatype prefixes each message so a
			// failure names its case.
			assertEquals(aCase[0] + " packets", 1, aPackets.size());

			final Message<?, Object> aReceived = Pipelines.decode(aServer, aPackets);
			assertEquals(aCase[0] + " value", aCase[2], aReceived.getObject());
			assertEquals(aCase[0] + " datatype", aCase[0], aReceived.getDatatype());
			// The message type is always None here, whatever the datatype, so this checks that the
			// two travel separately.
			assertEquals(aCase[0] + " message type", PrimitiveTypes.None, aReceived.getMessageType());
			assertEquals(aCase[0] + " id", aId, aReceived.getId());
			assertEquals(aCase[0] + " context", "bob", aReceived.getContext().get(aUser));
		}
	}
}

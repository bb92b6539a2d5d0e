/*
 * Routes incoming packets to the streams of a MessageStreamGroup by UUID. Packets put with
 * putDictionary wait per id until the next sendToStream for that id, which offers them before the
 * packet itself. An error packet is decoded into an exception for the stream; any other packet is
 * offered as it is. When the packet or a pending dictionary completes the stream, the stream is
 * removed from the group and given EOS.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.UUID;

public final class MessageStreamGroupHandler {

	private final MessageStreamGroup mMessageStreamGroup;

	private final PayloadDecoder mDecoder;

	/**
	 * A HashMultimap keeps one copy of equal packets per id and does not keep insertion order, so
	 * pending dictionaries may be offered in any order.
	 */
	private final Multimap<UUID, Protocol.BigPacket> mPendingDictionaries = HashMultimap.create();

	private final ThrowableCodec mThrowableCodec;

	public MessageStreamGroupHandler(final PayloadDecoder theDecoder, final ThrowableCodec theThrowableCodec, final MessageStreamGroup theMessageStreamGroup) {
		mDecoder = theDecoder;
		mMessageStreamGroup = theMessageStreamGroup;
		mThrowableCodec = theThrowableCodec;
	}

	public void sendToStream(UUID theId, Protocol.BigPacket thePacket) throws DecodingException {
		final MessageStream aStream = mMessageStreamGroup.getStream(theId);

		// Packets for a closed or never opened id are refused, and that id's pending dictionaries
		// stay held.
		if (aStream == null) {
			throw new IllegalArgumentException("Mismatched payload, ID is unknown");
		}

		boolean sendEOS = PacketUtils.isStreamComplete(thePacket);

		// pending dictionaries for this stream are delivered ahead of the packet
		if (mPendingDictionaries.containsKey(theId)) {
			for (Protocol.BigPacket aPacket : mPendingDictionaries.removeAll(theId)) {
				aStream.offer(aPacket);
				sendEOS = sendEOS || PacketUtils.isStreamComplete(aPacket);
			}
		}

		if (thePacket.getMessageType() == PrimitiveTypes.ErrorType.value()) {
			// The error's decoded form must be an Exception; other Throwables would fail the cast.
			// No EOS is offered here unless the stream also completes. An error code that no codec
			// knows gives the stream the failure to decode it.
			Exception aException;
			try {
				aException = (Exception) mThrowableCodec.decode((Protocol.ErrorMessage) mDecoder.decode(thePacket));
			}
			catch (DecodingException e) {
				aException = e;
			}
			aStream.offerException(aException);
		}
		else {
			aStream.offer(thePacket);
		}

		if (sendEOS) {
			// EOS is queued after the offered packets, so the reader gets them before the end.
			mMessageStreamGroup.closeStream(theId);
		}
	}

	public MessageStream openStream(UUID theId) {
		return mMessageStreamGroup.openStream(theId);
	}

	public MessageStream getStream(UUID theId) {
		return mMessageStreamGroup.getStream(theId);
	}

	public boolean containsStream(UUID theId) {
		return mMessageStreamGroup.containsStream(theId);
	}

	public void close() {
		mMessageStreamGroup.close();

		mPendingDictionaries.clear();
	}

	public void putDictionary(UUID theId, Protocol.BigPacket theCmd) {
		mPendingDictionaries.put(theId, theCmd);
	}

	public Collection<Protocol.BigPacket> removeDictionaries(UUID theId) {
		// Returns and forgets the held packets; an id with none gives an empty collection.
		return mPendingDictionaries.removeAll(theId);
	}
}

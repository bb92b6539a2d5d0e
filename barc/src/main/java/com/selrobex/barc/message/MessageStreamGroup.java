/*
 * Keeps the open MessageStreams of one owner, keyed by UUID. openStream builds a stream from the
 * factory with the shared decoder and codec and registers it. If a stream is already held under
 * that id, it is replaced without being closed. closeStream and close unregister streams and offer
 * each one EOS, so their readers see the end after draining what is already queued.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.ThrowableCodec;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * This class manages a group of MessageStreams.  It handles removing complete streams and closing streams by offering them EOS.
 */
public final class MessageStreamGroup {

	/**
	 * A synchronized wrapper; close also holds its lock while iterating.
	 */
	private final Map<UUID, MessageStream> mOpenStreams = Collections.synchronizedMap(Maps.<UUID, MessageStream>newHashMap());

	private final MessageStreamFactory mMessageStreamProvider;

	private final ThrowableCodec mThrowableCodec;

	private final PayloadDecoder mPayloadDecoder;

	public MessageStreamGroup(final MessageStreamFactory theMessageStreamProvider, final PayloadDecoder thePayloadDecoder, final ThrowableCodec theThrowableCodec) {
		mMessageStreamProvider = theMessageStreamProvider;
		mPayloadDecoder = thePayloadDecoder;
		mThrowableCodec = theThrowableCodec;
	}

	public MessageStream openStream(UUID theStreamId) {
		final MessageStream aStream = mMessageStreamProvider.create(mPayloadDecoder, mThrowableCodec);
		mOpenStreams.put(theStreamId, aStream);
		return aStream;
	}

	public MessageStream getStream(UUID theStreamId) {
		return mOpenStreams.get(theStreamId);
	}

	public void closeStream(UUID theStreamId) {
		final MessageStream aStream = mOpenStreams.get(theStreamId);
		// Unknown or already closed ids are ignored.
		if (aStream != null) {
			mOpenStreams.remove(theStreamId);
			// The stream is removed first, so getStream no longer finds it while its reader
			// drains.
			aStream.offer(MessageStream.EOS);
		}
	}

	/**
	 * Holds the synchronized map's lock while iterating, so opens or closes during shutdown wait.
	 */
	public void close() {
		synchronized (mOpenStreams) {
			for (MessageStream aStream : mOpenStreams.values()) {
				aStream.offer(MessageStream.EOS);
			}
			mOpenStreams.clear();
		}
	}

	public boolean containsStream(UUID theId) {
		return mOpenStreams.containsKey(theId);
	}
}

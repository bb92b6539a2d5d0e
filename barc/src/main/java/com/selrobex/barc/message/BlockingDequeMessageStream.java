/*
 * Backs a message stream with an unbounded blocking deque. Offers append, and take blocks until a
 * packet is queued; both ignore thread interrupts.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.concurrent.LinkedBlockingDeque;

public final class BlockingDequeMessageStream extends AbstractCallbackMessageStream {

	private final LinkedBlockingDeque<Protocol.BigPacket> mQueue;

	/**
	 * Only remainingCapacity uses this and nothing enforces it, so 160 queued packets report a
	 * capacity of -10.
	 */
	private static final int MAX = 150;

	@AssistedInject
	public BlockingDequeMessageStream(@Assisted PayloadDecoder theDecoder, @Assisted ThrowableCodec theThrowableCodec) {
		super(theDecoder, theThrowableCodec);
		mQueue = new LinkedBlockingDeque<Protocol.BigPacket>();
	}

	@Override
	public void close() {
		super.close();

		// Drops every packet not yet taken, including a queued EOS.
		mQueue.clear();
	}

	@Override
	protected void _offer(Protocol.BigPacket theMsg) {
		Uninterruptibles.putUninterruptibly(mQueue, theMsg);
	}

	@Override
	protected Protocol.BigPacket _take() throws Exception {
		// Waits without a timeout.
		return Uninterruptibles.takeUninterruptibly(mQueue);
	}

	@Override
	public int size() {
		return mQueue.size();
	}

	@Override
	public int remainingCapacity() {
		return MAX - mQueue.size();
	}

}

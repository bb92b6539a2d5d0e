/*
 * Base for packet-backed message streams. Subclasses store and return raw packets through _offer
 * and _take, and take decodes those packets, ends the stream at EOS and reports stored failures. A
 * stored failure ends the stream: take throws it and marks the stream finished, and any take after
 * that throws NoSuchElementException. Registered listeners are checked after every offer and every
 * take.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;
import com.google.protobuf.MessageLite;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * <p>Base message stream implementation.  Handles EOS and exception marshalling.</p>
 */
public abstract class AbstractMessageStream implements MessageStream {

	protected boolean mFinished = false;

	protected Throwable mException = null;

	protected final PayloadDecoder mPayloadDecoder;

	protected final ThrowableCodec mThrowableCodec;

	public AbstractMessageStream(PayloadDecoder theDecoder, ThrowableCodec theThrowableCodec) {
		mPayloadDecoder = theDecoder;
		mThrowableCodec = theThrowableCodec;
	}


	@Override
	public final void offerException(Throwable theThrowable) {
		// Only the latest failure is kept. take reports it before handing out any packet still
		// queued.
		mException = theThrowable;
	}

	@Override
	public final boolean isFinished() {
		return mFinished;
	}

	@Override
	public void close() {
		// NOP;
	}

	@Override
	public final MessageLite take() throws Exception {
		if (mFinished) {
			throw new NoSuchElementException();
		}
		else if (mException != null) {
			// the failure ends the stream: it is thrown and the stream is finished
			mFinished = true;
			Throwables.propagateIfInstanceOf(mException, Exception.class);
			throw new Exception(mException);
		}

		Protocol.BigPacket aMsg = _take();
		
		notifyListeners();

		// EOS is matched by reference, so only the shared default instance ends the stream, not
		// another empty packet.
		if (aMsg == EOS) {
			mFinished = true;
			// A failure offered while the reader was waiting is thrown together with the end of
			// the stream, instead of returning null.
			if (mException != null) {
				Throwables.propagateIfInstanceOf(mException, Exception.class);
				throw new Exception(mException);
			}
			return null;
		}

		try {
			return mPayloadDecoder.decode(aMsg);
		} catch (DecodingException e) {
			// The decode failure is thrown now and also kept, so the next take throws it again and
			// finishes the stream before it reaches the queued EOS.
			mException = e;
			offer(EOS);
			throw e;
		}
	}

	@Override
	public final void offer(Protocol.BigPacket theBigPacket) {
		_offer(theBigPacket);
		notifyListeners();
	}

	protected abstract void _offer(Protocol.BigPacket theBigPacket);

	@Override
	public int remainingCapacity() {
		// Unbounded unless a subclass overrides it.
		return Integer.MAX_VALUE;
	}

	protected abstract Protocol.BigPacket _take() throws Exception;

	/**
	 * Keyed by predicate, so registering the same predicate again replaces its consumer.
	 */
	private final ConcurrentMap<Predicate<MessageStream>, Consumer<MessageStream>> mListeners = new MapMaker().concurrencyLevel(2).makeMap();

	@Override
	public void invokeWhen(Consumer<MessageStream> theFunction, Predicate<MessageStream> thePredicate) {
		mListeners.put(thePredicate, theFunction);
	}

	private void notifyListeners() {
		final Iterator<Map.Entry<Predicate<MessageStream>, Consumer<MessageStream>>> aIter = mListeners.entrySet().iterator();
		while (aIter.hasNext()) {
			final Map.Entry<Predicate<MessageStream>, Consumer<MessageStream>> aEntry = aIter.next();
			if (aEntry.getKey().test(this)) {
				// Removing the entry before running its consumer makes each listener fire at most
				// once, even when the consumer changes the stream again.
				aIter.remove();
				aEntry.getValue().accept(this);
			}
		}
	}
}

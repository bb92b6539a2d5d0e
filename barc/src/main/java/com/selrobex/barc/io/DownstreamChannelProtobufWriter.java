/*
 * Sends protocol-buffer messages through a Netty channel context, writing and flushing each one
 * with its own promise. A write that has already failed when writeAndFlush returns throws at once.
 * A write still pending gets a listener that records its failure in a shared atomic slot. Every
 * write checks that slot first, so an asynchronous failure surfaces as an IOException on a
 * following write, not on the one that caused it. The slot is never cleared, so every later write
 * throws it too.
 */
package com.selrobex.barc.io;

import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Atomics;
import com.google.protobuf.MessageLite;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>Protocol-buffer writer which uses the provided {@link ChannelHandlerContext} to write the content out over the network.</p>
 */
public final class DownstreamChannelProtobufWriter implements ProtobufWriter {

	private final ChannelHandlerContext mChannelHandlerContext;

	private final AtomicReference<Exception> mException = Atomics.newReference();

	public DownstreamChannelProtobufWriter(final ChannelHandlerContext theChannelHandlerContext) {
		mChannelHandlerContext = theChannelHandlerContext;
	}

	@Deprecated
	public ChannelHandlerContext getChannelHandlerContext() {
		return mChannelHandlerContext;
	}

	@Override
	public void write(final MessageLite theMessage) throws IOException {

		Exception aException = mException.get();

		// A stored IOException is rethrown as it is; any other stored failure is wrapped in a new
		// IOException.
		if (aException != null) {
			Throwables.propagateIfInstanceOf(aException, IOException.class);
			throw new IOException(aException);
		}

		final ChannelPromise aPromise = mChannelHandlerContext.newPromise();

		mChannelHandlerContext.writeAndFlush(theMessage, aPromise);

		if (aPromise.isDone()) {
			if (!aPromise.isSuccess() && aPromise.cause() != null) {
				Throwables.propagateIfInstanceOf(aPromise.cause(), IOException.class);
				throw new IOException(aPromise.cause());
			}
		}
		else {
			// remember the first asynchronous failure so the next write reports it
			aPromise.addListener(
					new GenericFutureListener<Future<Void>>() {
						@Override
						public void operationComplete(Future<Void> future) throws Exception {
							try {
								future.get();
							}
							catch(Exception e) {
								// compareAndSet against null keeps only the first failure when
								// several pending writes fail.
								mException.compareAndSet(null, e);
							}
						}
					});
		}
	}
}

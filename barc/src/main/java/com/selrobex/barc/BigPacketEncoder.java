package com.selrobex.barc;

import com.selrobex.barc.data.DataStream;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Shared across channels, so all per-channel state, the pending stream and the write promise,
 * lives in channel attributes, not fields.
 */
@ChannelHandler.Sharable
@Singleton
public final class BigPacketEncoder extends ChannelDuplexHandler {

	private final ImmutableSet<PacketDatatypeCodec> mTransformers;

	@Inject
	public BigPacketEncoder(OptionalConstructorParam<Set<PacketDatatypeCodec>> theTransformers) {
		mTransformers = ImmutableSet.copyOf(theTransformers.or(Collections.<PacketDatatypeCodec>emptySet()));
	}

	@Override
	public void channelWritabilityChanged(final ChannelHandlerContext ctx) throws Exception {
		super.channelWritabilityChanged(ctx);

		// Resumes a partly written stream when the channel drains; write returns at once if no
		// stream is pending. The stream leaves its attribute while it is written, so a writability
		// event raised by its own flush does not resume it a second time.
		if (ctx.channel().isWritable()) {
			write(ctx, ctx.attr(STREAM).getAndRemove());
		}
	}

	@Override
	public void close(final ChannelHandlerContext ctx, final ChannelPromise future) throws Exception {
		super.close(ctx, future);
		cleanStream(ctx);
	}

	@Override
	public void deregister(final ChannelHandlerContext ctx, final ChannelPromise future) throws Exception {
		super.deregister(ctx, future);
		cleanStream(ctx);
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {
		super.channelUnregistered(ctx);
		cleanStream(ctx);
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		cleanStream(ctx);
	}

	@Override
	public void disconnect(final ChannelHandlerContext ctx, final ChannelPromise future) throws Exception {
		super.disconnect(ctx, future);
		cleanStream(ctx);
	}

	/**
	 * Removes the attributes atomically before closing, so repeated close, deregister and inactive
	 * events close the stream only once. The writers of the parked stream and of those waiting
	 * behind it learn that the channel closed.
	 */
	private void cleanStream(final ChannelHandlerContext ctx) throws Exception {
		DataStream aStream = ctx.attr(STREAM).getAndRemove();
		if (aStream != null) {
			aStream.close();
			ctx.attr(PROMISE).getAndRemove().tryFailure(new ClosedChannelException());
		}
		Queue<Map.Entry<DataStream, ChannelPromise>> aWaiting = ctx.attr(WAITING).getAndRemove();
		if (aWaiting != null) {
			for (Map.Entry<DataStream, ChannelPromise> aNext : aWaiting) {
				aNext.getKey().close();
				aNext.getValue().tryFailure(new ClosedChannelException());
			}
		}
	}

	@Override
	public void write(final ChannelHandlerContext theChannelHandlerContext,
	                  final Object theMessage,
	                  final ChannelPromise thePromise) throws Exception {

		Message aResponse = (Message) theMessage;

		try {
			for (PacketDatatypeCodec aTransformer : mTransformers) {
				if (aTransformer.canEncode(aResponse)) {
					DataStream aStream = aTransformer.encode(aResponse);

					// While a stream is parked, a later one waits behind it with its own promise.
					if (theChannelHandlerContext.attr(STREAM).get() != null) {
						theChannelHandlerContext.attr(WAITING).setIfAbsent(new ArrayDeque<>());
						theChannelHandlerContext.attr(WAITING).get().add(Maps.immutableEntry(aStream, thePromise));
						return;
					}

                    // The promise is completed only when the last packet of the stream has been
                    // written, not on the first flush.
                    theChannelHandlerContext.attr(PROMISE).set(thePromise);

                    write(theChannelHandlerContext, aStream);
                    return;
				}
			}

			throw new UnsupportedOperationException("Unknown or unsupported message type: " + aResponse.getMessageType());
		}
		catch (Throwable ex) {
			thePromise.tryFailure(ex);
			theChannelHandlerContext.fireExceptionCaught(new IdAwareException(aResponse.getId(), ex));
		}
	}

	public static final AttributeKey<DataStream> STREAM = AttributeKey.valueOf("STREAM");
	public static final AttributeKey<ChannelPromise> PROMISE = AttributeKey.valueOf("PROMISE");
	public static final AttributeKey<Queue<Map.Entry<DataStream, ChannelPromise>>> WAITING = AttributeKey.valueOf("WAITING");

	private void write(ChannelHandlerContext theContext, DataStream theStream) throws Exception {
		if (theStream == null) {
			return;
		}

		final ChannelPromise aPromise = theContext.attr(PROMISE).get();
		try {
			// Writes only while the channel is writable; the rest is parked in STREAM and resumed
			// by channelWritabilityChanged. A packet that fails to go out fails the promise.
			while(theContext.channel().isWritable() && theStream.hasNext()) {
				theContext.writeAndFlush(theStream.next()).addListener(theWrite -> {
					if (!theWrite.isSuccess()) {
						aPromise.tryFailure(theWrite.cause());
					}
				});
			}

			if (theStream.hasNext()) {
				theContext.attr(STREAM).set(theStream);
			}
			else {
				theContext.attr(STREAM).remove();
				theContext.attr(PROMISE).getAndRemove().trySuccess();
				theStream.close();

				// the stream that waited behind this one goes next
				Map.Entry<DataStream, ChannelPromise> aNext = theContext.attr(WAITING).get() == null ? null : theContext.attr(WAITING).get().poll();
				if (aNext != null) {
					theContext.attr(PROMISE).set(aNext.getValue());
					write(theContext, aNext.getKey());
				}
			}

		}
		catch (Exception e) {
			// On failure the stream is dropped so a later writability event cannot resume it, and
			// its promise fails.
			theStream.close();
            theContext.attr(STREAM).remove();
			aPromise.tryFailure(e);
			throw e;
		}

	}
}

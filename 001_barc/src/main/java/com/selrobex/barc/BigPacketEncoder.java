package com.selrobex.barc;

import com.selrobex.barc.data.DataStream;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.AttributeKey;

import java.util.Collections;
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
		// stream is pending.
		if (ctx.channel().isWritable()) {
			write(ctx, ctx.attr(STREAM).get());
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
	 * Removes the attribute atomically before closing, so repeated close, deregister and inactive
	 * events close the stream only once.
	 */
	private void cleanStream(final ChannelHandlerContext ctx) throws Exception {
		DataStream aStream = ctx.attr(STREAM).getAndRemove();
		if (aStream != null) {
			aStream.close();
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

                    // The promise is completed only when the last packet of the stream has been
                    // written, not on the first flush.
                    theChannelHandlerContext.attr(PROMISE).set(thePromise);

                    write(theChannelHandlerContext, aStream);
                    return;
				}
			}

			theChannelHandlerContext.fireExceptionCaught(new IdAwareException(aResponse.getId(), new UnsupportedOperationException("Unknown or unsupported message type: " + aResponse.getMessageType())));
		}
		catch (Throwable ex) {
			theChannelHandlerContext.fireExceptionCaught(new IdAwareException(aResponse.getId(), ex));
		}
	}

	public static final AttributeKey<DataStream> STREAM = AttributeKey.valueOf("STREAM");
	public static final AttributeKey<ChannelPromise> PROMISE = AttributeKey.valueOf("PROMISE");

	private void write(ChannelHandlerContext theContext, DataStream theStream) throws Exception {
		if (theStream == null) {
			return;
		}

		try {
			// Writes only while the channel is writable; the rest is parked in STREAM and resumed
			// by channelWritabilityChanged.
			while(theContext.channel().isWritable() && theStream.hasNext()) {
				theContext.writeAndFlush(theStream.next());
			}

			if (theStream.hasNext()) {
				theContext.attr(STREAM).set(theStream);
			}
			else {
				theContext.attr(STREAM).remove();
				theContext.attr(PROMISE).getAndRemove().setSuccess();
				theStream.close();
			}

		}
		catch (Exception e) {
			// On failure the stream is dropped so a later writability event cannot resume it; the
			// promise is left in its attribute.
			theStream.close();
            theContext.attr(STREAM).remove();
			throw e;
		}

	}
}

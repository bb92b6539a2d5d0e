/*
 * Netty inbound handler that turns each incoming BigPacket into a Message using the first
 * registered PacketDatatypeCodec whose canDecode accepts it, and fires that Message down the
 * pipeline. Packets the codec routes to an open message stream produce no read event; instead,
 * when that stream is full, automatic reading on the channel is paused until the stream has room
 * again. The stream group is closed when the channel goes inactive or is unregistered, and
 * failures while decoding are reported as an IdAwareException carrying the packet id.
 */
package com.selrobex.barc;

import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamFactory;
import com.selrobex.barc.message.MessageStreamGroup;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.rpc.IdAwareException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.inject.Inject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Collections;
import java.util.Set;

public final class BigPacketDecoder extends ChannelInboundHandlerAdapter {

	private final Set<PacketDatatypeCodec> mTransformers;
	private final MessageStreamGroupHandler mStreamHandler;

	@Inject
	public BigPacketDecoder(MessageStreamFactory theMessageStreamFactory,
	                        OptionalConstructorParam<Set<PacketDatatypeCodec>> theTransformers,
	                        OptionalConstructorParam<Set<ThrowableCodec>> theThrowableCodecs,
	                        Set<PayloadDecoder> thePayloadDecoders) {

		// Both optional sets default to empty; with no transformers every packet is reported as
		// unsupported.
		mTransformers = theTransformers.or(Collections.<PacketDatatypeCodec>emptySet());

		CompositeThrowableCodec aCodec = new CompositeThrowableCodec(theThrowableCodecs.or(Collections.<ThrowableCodec>emptySet()));

		CompositePayloadDecoder aDecoder = new CompositePayloadDecoder(thePayloadDecoders);

		// The same payload decoder and throwable codec are shared by the group handler and the
		// stream group it wraps, and each decoder instance owns one group handler.
		mStreamHandler = new MessageStreamGroupHandler(aDecoder, aCodec, new MessageStreamGroup(theMessageStreamFactory, aDecoder, aCodec));
	}

	@Override
	public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		mStreamHandler.close();
	}

	@Override
	public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {
		super.channelUnregistered(ctx);
		mStreamHandler.close();
	}

	@Override
	public void channelRead(final ChannelHandlerContext theChannelHandlerContext, final Object theMessage) throws Exception {

		// The cast comes before the try block, whose catch needs the packet id; a non-BigPacket
		// object therefore throws out of channelRead instead of being reported.
		Protocol.BigPacket aRemote = (Protocol.BigPacket)theMessage;

		try {
            Message aMessage = null;

			boolean found = false;
			// Only the first codec in the Set's iteration order that accepts the packet decodes
			// it; the loop then returns or breaks.
			for (PacketDatatypeCodec aTransformer : mTransformers) {
				if(aTransformer.canDecode(aRemote)) {
                    found = true;
					aMessage = aTransformer.decode(aRemote, mStreamHandler);

					if (aMessage == RPCConsts.DATA_STREAMED) {
						MessageStream aStream = mStreamHandler.getStream(Cores.uuid(aRemote.getId()));

						// When the stream has no capacity left, autoRead is switched off so no
						// further packets are read, and a callback turns it back on once at least
						// 10 slots are free. A missing stream skips this.
						if (aStream != null && aStream.remainingCapacity() == 0) {
							theChannelHandlerContext.channel().config().setAutoRead(false);

							aStream.invokeWhen(theMessageStream -> theChannelHandlerContext.channel().config().setAutoRead(true),
								 theMessageStream -> theMessageStream.remainingCapacity() >= 10);
						}

						return;
					}

					break;
				}
			}

            if (!found ){
                theChannelHandlerContext.fireExceptionCaught(new IdAwareException(Cores.uuid(aRemote.getId()), new UnsupportedOperationException("Unknown or unsupported packet type: " + aRemote.getType())));
                return;
            }

            if (aMessage == RPCConsts.DATA_STREAMED) {

				theChannelHandlerContext.fireExceptionCaught(new IdAwareException(Cores.uuid(aRemote.getId()), new UnsupportedOperationException("Unknown or unsupported packet type: " + aRemote.getType())));
                return;
            }

            theChannelHandlerContext.fireChannelRead(aMessage);
		}
		catch (Throwable e) {
			// Any failure while decoding is reported downstream tagged with the packet id instead
			// of being thrown.
			theChannelHandlerContext.fireExceptionCaught(new IdAwareException(Cores.uuid(aRemote.getId()), e));
		}
	}
}

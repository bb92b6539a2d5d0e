/*
 * Converts RPC Message objects of primitive datatypes to and from BigPacket protobuf packets.
 * encode picks a payload message by datatype, adds the encoded connection context, id and message
 * type, and returns the result as a DataStream. decode reverses this after first decoding the
 * context. Error and binary packets whose id already has an open stream in the
 * MessageStreamGroupHandler are handed to that stream, and decode returns the DATA_STREAMED
 * sentinel instead of a new Message. Throwables are mapped through the injected ThrowableCodecs,
 * with a built-in default codec as the fallback.
 */
package com.selrobex.barc;

import com.selrobex.barc.data.BinaryDataStream;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageInputStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Callers check canEncode or canDecode first, but a datatype accepted there that no switch case
 * handles still ends in an EncodingException or DecodingException.
 */
public final class BigPacketCodec implements PacketDatatypeCodec, PrimitiveTypes.Consts {
	private final BarcContextEncoder<MessageContext> mContextEncoder;
	private final BarcContextDecoder<MessageContext> mContextDecoder;

	private final Set<ThrowableCodec> mThrowableCodecs;
	/**
	 * Built here rather than injected, it is the fallback in both directions: toErrorMessage uses
	 * it for any throwable no injected codec claims, while toException uses it only if it accepts
	 * the error value.
	 */
	private final ThrowableCodec mDefaultThrowableCodec = new DefaultThrowableCodec();
	private final CompositeMessageTypeDecoder mMessageTypeDecoder;

	/**
	 * The context encoder and decoder arrive as raw types and are stored in fields typed for
	 * MessageContext, so the injected instances must actually handle MessageContext.
	 */
	@Inject
	public BigPacketCodec(BarcContextEncoder theContextEncoder, BarcContextDecoder theContextDecoder, Set<ThrowableCodec> theThrowableCodecs, CompositeMessageTypeDecoder theMessageTypeDecoder) {
		mContextEncoder = theContextEncoder;
		mContextDecoder = theContextDecoder;
        mMessageTypeDecoder = theMessageTypeDecoder;

        mThrowableCodecs = theThrowableCodecs;
	}

	@Override
	public boolean canDecode(Protocol.BigPacket thePacket) {
		// Selection works on the numeric packet type alone; a type inside the range that no decode
		// case handles still fails later in decode with a DecodingException.
		return PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType());
	}

	@Override
	public boolean canEncode(Message theMessage) {
		return PrimitiveTypes.contains(theMessage.getDatatype());
	}

	@Override
	public DataStream encode(Message theMessage) throws EncodingException {
		DataStream aStream = null;

		// The context is encoded once before the switch; the error case 9 does not use it, since
		// PacketUtils.error is given only the id and the error message.
		Protocol.ConnectionContext aContext = mContextEncoder.encode(theMessage.getContext());
		switch(theMessage.getDatatype().value()) {
			case 0: {
				// Long is the only case that maps a null object to something: toLongMessage
				// substitutes NO_DATA, and decode maps an empty Long payload back to a null value.
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                                 theMessage.getMessageType().value(),
				                                                 PrimitiveTypes.Long.value(),
				                                                 aContext,
				                                                 toLongMessage((Long) theMessage.getObject())));
				break;
			}
			case 1: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                                 theMessage.getMessageType().value(),
				                                                 PrimitiveTypes.Integer.value(),
				                                                 aContext,
				                                                 Protocol.IntegerMessage.newBuilder().setValue((Integer) theMessage.getObject()).build()));
				break;
			}
			case 2: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.String.value(),
				                                    aContext,
				                                    Protocol.StringMessage.newBuilder().setValue((String) theMessage.getObject()).build()));
				break;
			}
			case 3: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.Boolean.value(),
				                                    aContext,
				                                    Protocol.BoolMessage.newBuilder().setValue((Boolean) theMessage.getObject()).build()));
				break;
            }
			case 4: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.Float.value(),
				                                    aContext,
				                                    Protocol.FloatMessage.newBuilder().setValue((Float) theMessage.getObject()).build()));
				break;
			}
			case 5: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.Double.value(),
				                                    aContext,
				                                    Protocol.DoubleMessage.newBuilder().setValue((Double) theMessage.getObject()).build()));
				break;
			}
			case 6: {
				// Short and Byte share IntegerMessage with Integer, widened through
				// Number.intValue; only the datatype code written into the packet tells decode to
				// narrow them again.
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.Short.value(),
				                                    aContext,
				                                    Protocol.IntegerMessage.newBuilder().setValue(((Number) theMessage.getObject()).intValue()).build()));
				break;
			}
			case 7: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.Byte.value(),
				                                    aContext,
				                                    Protocol.IntegerMessage.newBuilder().setValue(((Number) theMessage.getObject()).intValue()).build()));
				break;
			}
			case 8: {
                aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                    theMessage.getMessageType().value(),
				                                    PrimitiveTypes.UUID.value(),
				                                    aContext,
				                                    Cores.uid((UUID) theMessage.getObject())));
				break;
			}
			case 9: {
				// Error packets carry only the id and the ErrorMessage from toErrorMessage; no
				// context or message type is written, and decode sets the message type to
				// ErrorType.
				aStream = SingletonDataStream.of(PacketUtils.error(Cores.uid(theMessage.getId()), toErrorMessage(theMessage.getException())));
				break;
			}
			case 10: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                                    theMessage.getMessageType().value(),
				                                                    PrimitiveTypes.ListStrings.value(), aContext,
				                                                    Cores.toStringList((Collection<String>)theMessage.getObject())));
				break;
			}
			case 11: {
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                                     theMessage.getMessageType().value(),
				                                     PrimitiveTypes.File.value(),
				                                     aContext,
				                                     Protocol.FileMessage.newBuilder().setFileName(((File) theMessage.getObject()).getAbsolutePath()).build()));
				break;
			}
			case 12: {
				// None is sent as a packet with no payload message, and decode creates the Message
				// without a value.
				aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
				                      theMessage.getMessageType().value(),
				                      PrimitiveTypes.None.value(),
				                      aContext));
				break;
			}
			case 13: {
				// Binary data is not built into one packet here: BinaryDataStream gets the
				// InputStream and a DefaultBigPacketFactory holding the id, message type, datatype
				// value and context. An IOException from it is rethrown as an EncodingException.
				try {
					aStream = BinaryDataStream.of((InputStream) theMessage.getObject(), new DefaultBigPacketFactory(Cores.uid(theMessage.getId()), theMessage.getMessageType().value(), theMessage.getDatatype().value(), aContext));
				}
				catch (IOException e) {
					throw new EncodingException(e);
				}
				break;
			}
		}

		// Reached when the datatype value matches none of the cases 0 to 13, even if canEncode
		// accepted it.
		if (aStream == null) {
			throw new EncodingException("Unknown or unsupported message type");
		}

		return aStream;

	}

	@Override
	public Message decode(Protocol.BigPacket thePacket, MessageStreamGroupHandler theGroup) throws DecodingException {
		Message aMessage = null;

		// The context is decoded before the type switch, so a failing context decode aborts even
		// packets that would have been routed to an open stream.
		MessageContext aContext = mContextDecoder.decode(thePacket.getContext());

		try {
			switch (thePacket.getType()) {
				case 0: {
					// Only Long checks for an empty payload: with no bytes the message carries a
					// null value instead of a parsed LongMessage.
					Protocol.LongMessage aMsg = !thePacket.getPayload().isEmpty() ? PacketUtils.decode(thePacket, Protocol.LongMessage.PARSER) : null;
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Long, aContext, aMsg == null ? null : aMsg.getValue());
					break;
				}
				case 1: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Integer, aContext, PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER).getValue());
					break;
				}
				case 2: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.String, aContext, PacketUtils.decode(thePacket, Protocol.StringMessage.PARSER).getValue());
					break;
				}
				case 3: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Boolean, aContext, PacketUtils.decode(thePacket, Protocol.BoolMessage.PARSER).getValue());
					break;
				}
				case 4: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Float, aContext, PacketUtils.decode(thePacket, Protocol.FloatMessage.PARSER).getValue());
					break;
				}
				case 5: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Double, aContext, PacketUtils.decode(thePacket, Protocol.DoubleMessage.PARSER).getValue());
					break;
				}
				case 6: {
					// The IntegerMessage value is narrowed with a plain cast, so an out-of-range
					// value wraps: 70000 becomes 70000 - 65536 = 4464.
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Short, aContext, (short) PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER).getValue());
					break;
				}
				case 7: {
					// Same narrowing for bytes: 200 becomes 200 - 256 = -56.
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Byte, aContext, (byte) PacketUtils.decode(thePacket, Protocol.IntegerMessage.PARSER).getValue());
					break;
				}
				case 8: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.UUID, aContext, Cores.uuid(PacketUtils.decode(thePacket, Core.UID.PARSER)));
					break;
				}
				case 9: {
					UUID aUID = Cores.uuid(thePacket.getId());
					// An error packet whose id has an open stream is delivered to that stream
					// rather than turned into a separate Message, and the caller gets
					// DATA_STREAMED.
					if (theGroup.containsStream(aUID)) {
						theGroup.sendToStream(aUID, thePacket);
						return RPCConsts.DATA_STREAMED;
					}

					// ErrorType serves as both message type and datatype; the value is the
					// exception rebuilt by toException, which is a DecodingException when no codec
					// accepts the error.
					aMessage = Message.create(aUID, PrimitiveTypes.ErrorType, PrimitiveTypes.ErrorType, aContext, toException(thePacket));
					break;
				}
				case 10: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.ListStrings, aContext, decodeStringList(thePacket.getPayload()));
					break;
				}
				case 11: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.File, aContext, new File(PacketUtils.decode(thePacket, Protocol.FileMessage.PARSER).getFileName()));
					break;
				}
				case 12: {
					aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.None, aContext);
					break;
				}
				case 13: {
					UUID aId = Cores.uuid(thePacket.getId());
					// Later packets of a binary transfer find the stream opened by the first one
					// and are forwarded to it.
					if (theGroup.containsStream(aId)) {
						theGroup.sendToStream(aId, thePacket);
						return RPCConsts.DATA_STREAMED;
					}
					else {
						// A binary message complete in a single packet is held in memory as a
						// ByteArrayInputStream, and no stream is opened.
						if (PacketUtils.isStreamComplete(thePacket)) {
							aMessage = Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Binary, aContext, new ByteArrayInputStream(PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER).getBytes().toByteArray()));
						}
						else {
							// we need to open a stream for this message
							MessageStream aStream = theGroup.openStream(aId);
							// The stream is opened before this first packet is sent, so packets
							// that follow with the same id take the containsStream branch above;
							// the Message value reads, through MessageInputStream, from the stream
							// that this and later packets are sent to.
							theGroup.sendToStream(aId, thePacket);

							aMessage = Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), PrimitiveTypes.Binary, aContext, new MessageInputStream(aStream));
						}
					}
					break;
				}
			}
		}
		catch (IOException e) {
			// Only IOException from payload parsing is wrapped as a DecodingException; runtime
			// exceptions pass through unchanged.
			throw new DecodingException(e);
		}

		// Reached for a packet type that no case handles.
		if (aMessage == null) {
			throw new DecodingException("Unknown or unsupported message type");
		}

		return aMessage;
	}

	/**
	 * Parses the ErrorMessage and asks each injected codec, in the Set's iteration order, whether
	 * it accepts the error value; the first match decodes it. For an error no codec accepts, the
	 * DecodingException is returned as the message value, not thrown; only a parse failure throws.
	 */
	private Exception toException(Protocol.BigPacket thePacket) throws DecodingException {
		try {
			Protocol.ErrorMessage aErrorMessage = PacketUtils.decode(thePacket, Protocol.ErrorMessage.PARSER);

			for(ThrowableCodec aThrowableCodec : mThrowableCodecs) {
				if (aThrowableCodec.canTransform(aErrorMessage.getError())) {

					return (Exception) aThrowableCodec.decode(aErrorMessage);
				}
			}

			if (mDefaultThrowableCodec.canTransform(aErrorMessage.getError())) {
				return (Exception) mDefaultThrowableCodec.decode(aErrorMessage);
			}
			else {
				return new DecodingException(String.format("Unknown error %s, unable to decode.  Message was: %s", aErrorMessage.getError(), aErrorMessage.getMessage()));
			}

		}
		catch (IOException e) {
			throw new DecodingException("Fatal exception while decoding an error packet", e);
		}
	}

	/**
	 * The first injected codec in iteration order that accepts the throwable encodes it; otherwise
	 * the default codec encodes it without a canTransform check, so every throwable reaches some
	 * codec.
	 */
	private Protocol.ErrorMessage toErrorMessage(Throwable theThrowable) throws EncodingException {
		for(ThrowableCodec aThrowableCodec : mThrowableCodecs) {
			if (aThrowableCodec.canTransform(theThrowable)) {
				return aThrowableCodec.encode(theThrowable);
			}
		}

		return mDefaultThrowableCodec.encode(theThrowable);
	}

	/**
	 * A null Long becomes the NO_DATA constant instead of a LongMessage.
	 */
	private MessageLite toLongMessage(Long theLong) {
		if (theLong != null) {
			return Protocol.LongMessage.newBuilder().setValue(theLong).build();
		}
		else {
			return ProtocolConstants.NO_DATA;
		}
	}

	/**
	 * A null result from PacketUtils.decode yields a new empty ArrayList; otherwise the parsed
	 * string list is returned directly.
	 */
	private List<String> decodeStringList(ByteString thePayload) throws DecodingException {
		try {
			Core.ListOfStrings aPayload = PacketUtils.decode(thePayload, Core.ListOfStrings.PARSER);

			if (aPayload == null) {
				return Lists.newArrayList();
			}
			else {
				return aPayload.getStringsList();
			}
		}
		catch (IOException e) {
			throw new DecodingException(e);
		}
	}
}

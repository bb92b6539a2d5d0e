/*
 * Holds one shared payload decoder for each primitive value kind and one for a list of strings,
 * plus a static toObject that picks a decoder by the packet's type number and unwraps the decoded
 * message into a plain value. Each decoder has two entry points. decode(BigPacket) checks the
 * packet type, then hands the payload to decode(ByteString). That method parses the payload with
 * the message's PARSER through PacketUtils and wraps any IOException in a DecodingException. Each
 * canDecode accepts a packet whose message type or type matches, and the class is only used
 * through its static members.
 */
package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.protobuf.ByteString;

import java.io.IOException;

/**
 * <p>Default / raw decoders for the messages</p>
 *
 */
public final class BigPacketPayloadDecoders {

	/**
	 * Throwing here stops even reflective instantiation, so the static members are the only way
	 * in.
	 */
	private BigPacketPayloadDecoders() {
		throw new AssertionError();
	}

	/**
	 * <p>Convert the payload of the packet to an object</p>
	 *
	 * @param theBigPacket the packet payload to convert
	 * @return the object
	 * @throws DecodingException if the payload cannot be decoded
	 */
	public static Object toObject(final Protocol.BigPacket theBigPacket) throws DecodingException {
		// Picks a decoder by the raw type number, and that decoder checks the type again against
		// its PrimitiveTypes constant before parsing. For example, type 1 goes to INTEGER, which
		// parses the payload with IntegerMessage.PARSER, and the message's value is returned.
		switch (theBigPacket.getType()) {
			case 0:
				return LONG.decode(theBigPacket).getValue();
			case 1:
				return INTEGER.decode(theBigPacket).getValue();
			case 2:
				return STRING.decode(theBigPacket).getValue();
			case 3:
				return BOOLEAN.decode(theBigPacket).getValue();
			case 4:
				return FLOAT.decode(theBigPacket).getValue();
			case 5:
				return DOUBLE.decode(theBigPacket).getValue();
			// Binary payloads come back as the message's bytes field rather than a value field.
			case 13:
				return BINARY.decode(theBigPacket).getBytes();
			// The only list type handled here, and the result is the message's strings list.
			case 10:
				return STRING_LIST.decode(theBigPacket).getStringsList();
			// Type 12 is not decoded at all and yields null, so callers must expect a null result.
			case 12:
				return null;
			// Any other type ends in an unchecked IllegalArgumentException with no message, not in
			// a DecodingException, so the throws clause does not cover it.
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Shared decoder for boolean messages, and the primitive decoders below follow the same
	 * pattern with their own message class and PrimitiveTypes constant.
	 */
	public static PayloadDecoder<Protocol.BoolMessage> BOOLEAN = new PayloadDecoder<Protocol.BoolMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			// Matches on either the message type or the packet type, so it can return true for a
			// packet whose type differs, and decode then rejects that packet.
			return theBigPacket.getMessageType() == PrimitiveTypes.Boolean.value() || theBigPacket.getType() == PrimitiveTypes.Boolean.value();
		}

		@Override
		public Protocol.BoolMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			// Only the packet type is checked here, so a match on message type alone is not
			// enough.
			if (thePacket.getType() == PrimitiveTypes.Boolean.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		// Parsing step behind decode(BigPacket): an IOException from the parser is rethrown as a
		// DecodingException with the cause kept.
		public Protocol.BoolMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.BoolMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Decoder for string-list payloads, which toObject uses for type 10.
	 */
	public static PayloadDecoder<Core.ListOfStrings> STRING_LIST = new PayloadDecoder<Core.ListOfStrings>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.ListStrings.value() || theBigPacket.getType() == PrimitiveTypes.ListStrings.value();
		}

		@Override
		public Core.ListOfStrings decode(Protocol.BigPacket thePacket) throws DecodingException {
			// Unlike the primitive decoders, this does not check the packet type, so any packet's
			// payload is parsed as a list of strings.
			return decode(thePacket.getPayload());
		}

		public Core.ListOfStrings decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Core.ListOfStrings.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Same shape as BOOLEAN but for string messages, and toObject reaches it through type 2.
	 */
	public static PayloadDecoder<Protocol.StringMessage> STRING = new PayloadDecoder<Protocol.StringMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.String.value() || theBigPacket.getType() == PrimitiveTypes.String.value();
		}

		@Override
		public Protocol.StringMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (thePacket.getType() == PrimitiveTypes.String.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		public Protocol.StringMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.StringMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Same shape as BOOLEAN but for long messages, and toObject reaches it through type 0.
	 */
	public static PayloadDecoder<Protocol.LongMessage> LONG = new PayloadDecoder<Protocol.LongMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.Long.value() || theBigPacket.getType() == PrimitiveTypes.Long.value();
		}

		@Override
		public Protocol.LongMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (thePacket.getType() == PrimitiveTypes.Long.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		public Protocol.LongMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.LongMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Same shape as BOOLEAN but for integer messages, and toObject reaches it through type 1.
	 */
	public static PayloadDecoder<Protocol.IntegerMessage> INTEGER = new PayloadDecoder<Protocol.IntegerMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.Integer.value() || theBigPacket.getType() == PrimitiveTypes.Integer.value();
		}

		@Override
		public Protocol.IntegerMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (thePacket.getType() == PrimitiveTypes.Integer.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		public Protocol.IntegerMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.IntegerMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Same shape as BOOLEAN but for float messages, and toObject reaches it through type 4.
	 */
	public static PayloadDecoder<Protocol.FloatMessage> FLOAT = new PayloadDecoder<Protocol.FloatMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.Float.value() || theBigPacket.getType() == PrimitiveTypes.Float.value();
		}

		@Override
		public Protocol.FloatMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (thePacket.getType() == PrimitiveTypes.Float.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		public Protocol.FloatMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.FloatMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Same shape as BOOLEAN but for double messages, and toObject reaches it through type 5.
	 */
	public static PayloadDecoder<Protocol.DoubleMessage> DOUBLE = new PayloadDecoder<Protocol.DoubleMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.Double.value() || theBigPacket.getType() == PrimitiveTypes.Double.value();
		}

		@Override
		public Protocol.DoubleMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (thePacket.getType() == PrimitiveTypes.Double.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		public Protocol.DoubleMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.DoubleMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Same shape as BOOLEAN but for binary messages, and toObject reaches it through type 13.
	 */
	public static PayloadDecoder<Protocol.BinaryMessage> BINARY = new PayloadDecoder<Protocol.BinaryMessage>() {
		@Override
		public boolean canDecode(Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == PrimitiveTypes.Binary.value() || theBigPacket.getType() == PrimitiveTypes.Binary.value();
		}

		@Override
		public Protocol.BinaryMessage decode(final Protocol.BigPacket thePacket) throws DecodingException {
			if (thePacket.getType() == PrimitiveTypes.Binary.value()) {
				return decode(thePacket.getPayload());
			}
			else {
				throw new DecodingException(String.format("Unsupported datatype %s", thePacket.getType()));
			}
		}

		// A parse failure surfaces as a DecodingException wrapping the IOException, the same as in
		// every other decoder in this class.
		public Protocol.BinaryMessage decode(final ByteString theByteString) throws DecodingException {
			try {
				return PacketUtils.decode(theByteString, Protocol.BinaryMessage.PARSER);
			} catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};
}

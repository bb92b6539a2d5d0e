package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p>Decoder which *only* decodes the payload of packets carrying one of the primitive value types</p>
 *
 */
public final class BigPacketPayloadDecoder implements PayloadDecoder, PrimitiveTypes.Consts {

	@Override
	public boolean canDecode(Protocol.BigPacket theBigPacket) {
		// Only the type code is checked here, so a type inside the range but without a case below
		// passes canDecode and still fails in decode.
		return PrimitiveTypes.VALUE_RANGE.contains(theBigPacket.getType());
	}

	/**
	 * <p>Decode the payload of a packet which is assumed to contain what method it should be used for, as well
	 * as a payload which may or may not be the correct type for that method.</p>
	 *
	 * @param thePacket the packet to decode
	 * @return the message which the payload object represents
	 * @throws DecodingException if the packet type is not supported or the payload cannot be parsed
	 */
	@Override
	public MessageLite decode(final Protocol.BigPacket thePacket) throws DecodingException {
		try {
			switch (thePacket.getType()) {
			case 0:
				return BigPacketPayloadDecoders.LONG.decode(thePacket);
			case 1:
				return BigPacketPayloadDecoders.INTEGER.decode(thePacket);
			case 2:
				return BigPacketPayloadDecoders.STRING.decode(thePacket);
			case 3:
				return BigPacketPayloadDecoders.BOOLEAN.decode(thePacket);
			case 4:
				return BigPacketPayloadDecoders.FLOAT.decode(thePacket);
			case 5:
				return BigPacketPayloadDecoders.DOUBLE.decode(thePacket);
			case 13:
				return BigPacketPayloadDecoders.BINARY.decode(thePacket);
			// A type 12 packet carries nothing to decode, so callers get null rather than a
			// message and must allow for it.
			case 12:
				// Don't decode it.
				return null;
			// Type 9 is parsed as an error message.
			case 9:
				return PacketUtils.decode(thePacket, Protocol.ErrorMessage.PARSER);
			default:
				throw new DecodingException(String.format("Unsupported datatype %s for default decoder", thePacket.getType()));
			}
		} catch (IOException e) {
			// Parse failures are rethrown as DecodingException so callers deal with a single
			// checked exception type.
			throw new DecodingException(e);
		}
	}
}

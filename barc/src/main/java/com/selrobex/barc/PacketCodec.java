/*
 * Converts between typed RPC messages and BigPacket wire packets for one connection-context type,
 * with the two can methods reporting whether a message or packet is handled before encode or
 * decode is called.
 */
package com.selrobex.barc;

import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.ConnectionContext;
import com.selrobex.common.protocols.rpc.Message;

public interface PacketCodec<C extends ConnectionContext> {

	boolean canEncode(Message<C, ?> theMessage);
	boolean canDecode(Protocol.BigPacket thePacket);

	Protocol.BigPacket encode(Message<C, ?> theMessage, ProtobufWriter theWriter) throws EncodingException;
	/**
	 * Unlike encode, decoding also receives the message stream group handler.
	 */
	Message<C, ?> decode(Protocol.BigPacket thePacket, MessageStreamGroupHandler theStreams) throws DecodingException;
}

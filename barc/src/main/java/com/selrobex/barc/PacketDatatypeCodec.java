/*
 * Contract for converting between Message objects and BigPacket data: encode turns a message into
 * a DataStream of packets, and decode rebuilds a message from one packet with help from a
 * MessageStreamGroupHandler. Callers check canEncode or canDecode before the matching call.
 */
package com.selrobex.barc;

import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;

public interface PacketDatatypeCodec<C extends MessageContext> {

    boolean canEncode(Message<C, ?> theMessage);

    boolean canDecode(Protocol.BigPacket theBigPacket);

    DataStream encode(Message<C, ?> theMessage) throws EncodingException;

    Message<C, ?> decode(Protocol.BigPacket theBigPacket, MessageStreamGroupHandler theHandler) throws DecodingException;
}

/*
 * Contract for parsing a BigPacket payload into a typed protobuf message, gated by canDecode.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.google.protobuf.MessageLite;

public interface PayloadDecoder<Type extends MessageLite> {

    boolean canDecode(Protocol.BigPacket theBigPacket);

    Type decode(Protocol.BigPacket theBigPacket) throws DecodingException;
}

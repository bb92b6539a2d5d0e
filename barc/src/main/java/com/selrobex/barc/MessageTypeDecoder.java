/*
 * Contract for mapping an integer message-type code to a MessageType, with canDecode checked
 * first.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;

public interface MessageTypeDecoder {

    boolean canDecode(int theMessageType);

    MessageType decode(int theValue) throws DecodingException;
}

/*
 * Maps message-type codes to RDFTypes values, accepting only codes inside RDFTypes.VALUE_RANGE.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;

public final class RDFTypesMessageTypeDecoder implements MessageTypeDecoder {

    @Override
    public boolean canDecode(int theMessageType) {
        return RDFTypes.VALUE_RANGE.contains(theMessageType);
    }

    @Override
    public MessageType decode(int theValue) throws DecodingException {
        // The range check is repeated so an out-of-range code gives DecodingException even when
        // canDecode was skipped.
        if (RDFTypes.VALUE_RANGE.contains(theValue)) {
            return RDFTypes.valueOf(theValue);
        }

        throw new DecodingException("Unsupported datatype " + theValue);
    }
}

/*
 * A closeable iterator of BigPacket values, the output of PacketDatatypeCodec.encode.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Protocol;
import com.selrobex.common.base.CloseableIterator;

public interface DataStream extends CloseableIterator<Protocol.BigPacket>{
}

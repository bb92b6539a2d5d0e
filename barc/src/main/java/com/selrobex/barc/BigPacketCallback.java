package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.rpc.Callback;

/**
 * <p><code>Call</code> details which receive {@link com.selrobex.barc.Protocol.BigPacket}
 * messages will be represented by a {@code BigPacketCallback}.</p>
 *
 * <p>An extension of a {@link Callback} providing native support
 * for {@code ID} being {@link com.selrobex.common.protobuf.core.Core.UID}.</p>
 *
 */
public interface BigPacketCallback extends Callback<Protocol.BigPacket, Core.UID> {

}

package com.selrobex.barc;

import com.selrobex.common.protocols.Encoder;
import com.selrobex.common.protocols.rpc.MessageContext;

/**
 * <p>A specialized {@link com.selrobex.common.protocols.Encoder} which will
 * encode {@link com.selrobex.common.protocols.rpc.MessageContext}s into {@link Protocol.ConnectionContext}
 * messages.</p>
 *
 * @param <C> the type of context to encode from
 *
 */
public interface BarcContextEncoder<C extends MessageContext> extends Encoder<C, Protocol.ConnectionContext> {}

package com.selrobex.barc;

import com.selrobex.common.protocols.Decoder;
import com.selrobex.common.protocols.rpc.MessageContext;

/**
 * <p>A specialized {@link com.selrobex.common.protocols.Decoder} which
 * will decode SNARL {@link Protocol.ConnectionContext} messages into {@link com.selrobex.common.protocols.rpc.MessageContext}
 * objects.</p>
 *
 * @param <C> the type of context to decode into
 *
 */
public interface BarcContextDecoder<C extends MessageContext> extends Decoder<Protocol.ConnectionContext, C> {}

package com.selrobex.common.protocols.client.rpc;

import com.selrobex.common.protocols.rpc.ConnectionContext;

/**
 * <p>Marks a client of an RPC protocol.</p>
 *
 * @param <C> the type of the context of its connections
 */
public interface RPCClient<C extends ConnectionContext> {
}

package com.selrobex.barc.client;

import com.selrobex.common.protocols.client.rpc.RPCClient;
import com.selrobex.common.protocols.rpc.ConnectionContext;

/**
 * RPCClient to handle execution of the Big Packet transport layer.
 *
 */
public interface BigPacketClient<C extends ConnectionContext> extends RPCClient<C> {
}

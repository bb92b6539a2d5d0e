package com.selrobex.common.protocols.rpc;

import java.util.UUID;

/**
 * <p>Constants of the RPC layer.</p>
 */
public interface RPCConsts {

	/**
	 * Returned by a codec in place of a message when the packet it decoded went into an open stream;
	 * compare it by identity.
	 */
	Message<MessageContext, Object> DATA_STREAMED = Message.create(new UUID(0L, 0L), PrimitiveTypes.None, PrimitiveTypes.None, null);
}

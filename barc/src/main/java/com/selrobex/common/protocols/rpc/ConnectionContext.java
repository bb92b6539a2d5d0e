package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;

import java.util.Map;

/**
 * <p>The options which go with the messages of one connection.</p>
 */
public class ConnectionContext extends MessageContext {

	/**
	 * MessageContext copies the options, so later changes to the given map do not reach this
	 * context.
	 */
	public ConnectionContext(final Map<Option<?>, Object> theOptions) {
		super(theOptions);
	}
}

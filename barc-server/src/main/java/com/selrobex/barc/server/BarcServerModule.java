/*
 * Combines the RPC server bindings and the Barc application bindings into one Guice module for the
 * server.
 */
package com.selrobex.barc.server;

import com.selrobex.barc.BarcModule;
import com.selrobex.common.protocols.server.rpc.RPCServerModule;
import com.google.inject.AbstractModule;

/**
 * <p>The Guice module for the server application</p>
 *
 */
public final class BarcServerModule extends AbstractModule {

	@Override
	protected void configure() {
		// Guice rejects a key bound in both installed modules when the injector is created.
		install(new RPCServerModule());
		install(new BarcModule());
	}
}

/*
 * Guice module for the client that pulls in the shared BARC bindings and supplies the statement
 * source creator.
 */
package com.selrobex.barc.client;

import com.selrobex.barc.BarcModule;
import com.selrobex.common.protocols.client.ClientModule;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.google.inject.AbstractModule;

/**
 * Module for configuring how to create the {@link BigPacketClient}.
 */
public final class BigPacketClientModule extends AbstractModule implements ClientModule {

	@Override
	protected void configure() {
		install(new BarcModule());

		// toInstance binds one shared creator object, so every injection point receives that same
		// instance.
		bind(StreamStatementSources.StatementSourceCreator.class).toInstance(StreamStatementSources.oneTime());
	}

}

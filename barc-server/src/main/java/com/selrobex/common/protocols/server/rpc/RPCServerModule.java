package com.selrobex.common.protocols.server.rpc;

import com.selrobex.barc.ThrowableCodec;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Binds what a server needs besides the codecs: {@code @Named("is.client")} false, an {@link ExecutorService} of daemon
 * threads, and the set of {@link ThrowableCodec}s, empty until an application adds to it.</p>
 */
public final class RPCServerModule extends AbstractModule {

	@Override
	protected void configure() {
		// The client binds this key to true instead; Guice refuses a second binding of the same
		// key in one injector, so a client and this module cannot share an injector.
		bind(Boolean.class).annotatedWith(Names.named("is.client")).toInstance(Boolean.FALSE);

		// Daemon threads let the JVM exit while the pool still holds idle threads.
		bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true)
		                                                                                                 .setNameFormat("rpc-server-%d")
		                                                                                                 .build()));

		// Declares the set even when empty, so Set<ThrowableCodec> can be injected; other modules
		// add codecs through their own Multibinder.
		Multibinder.newSetBinder(binder(), ThrowableCodec.class);
	}
}

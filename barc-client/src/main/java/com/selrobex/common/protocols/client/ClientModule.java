package com.selrobex.common.protocols.client;

/**
 * <p>Marks a Guice module which configures a client.</p>
 */
public interface ClientModule {
}

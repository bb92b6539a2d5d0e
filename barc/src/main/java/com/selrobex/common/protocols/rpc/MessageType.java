package com.selrobex.common.protocols.rpc;

/**
 * <p>The type of a message or of the data it carries, known on the wire by its number.</p>
 */
public interface MessageType {

	/**
	 * @return the number which stands for this type on the wire
	 */
	int value();
}

package com.selrobex.common.protobuf.io;

import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p>Reads protocol buffer messages of one type, one after the other.</p>
 *
 * @param <T> the type of the messages
 */
public interface ProtobufReader<T extends MessageLite> {

	/**
	 * @return the next message
	 * @throws IOException if it cannot be read
	 */
	T read() throws IOException;
}

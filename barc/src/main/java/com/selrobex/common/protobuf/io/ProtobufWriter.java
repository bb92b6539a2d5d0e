package com.selrobex.common.protobuf.io;

import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p>Writes protocol buffer messages somewhere.</p>
 */
public interface ProtobufWriter {

	/**
	 * @param theMessage the message to write
	 * @throws IOException if it cannot be written
	 */
	void write(MessageLite theMessage) throws IOException;
}

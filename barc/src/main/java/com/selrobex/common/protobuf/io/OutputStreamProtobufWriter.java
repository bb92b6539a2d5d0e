package com.selrobex.common.protobuf.io;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Writes each message to an {@link OutputStream}, prefixed by its size as a varint.</p>
 */
public final class OutputStreamProtobufWriter implements ProtobufWriter {

	private final OutputStream mStream;

	public OutputStreamProtobufWriter(final OutputStream theStream) {
		mStream = theStream;
	}

	/**
	 * Writes the message and flushes the stream, so no packet stays in a buffer after the last write.
	 */
	@Override
	public void write(final MessageLite theMessage) throws IOException {
		// The varint size prefix tells a reader where each message ends, since a protobuf encoding
		// carries no length of its own.
		theMessage.writeDelimitedTo(mStream);
		mStream.flush();
	}
}

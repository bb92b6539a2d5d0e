package com.selrobex.common.protobuf.io;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Reads the messages an {@link OutputStreamProtobufWriter} wrote; reading past the last one throws {@link EOFException}.</p>
 *
 * @param <T> the type of the messages
 */
public final class InputStreamSizeDelimitedProtobufReader<T extends MessageLite> implements ProtobufReader<T> {

	private final InputStreamRawProtobufReader<T> mReader;

	public InputStreamSizeDelimitedProtobufReader(final InputStream theStream, final T thePrototype) {
		mReader = new InputStreamRawProtobufReader<>(theStream, thePrototype);
	}

	public InputStreamSizeDelimitedProtobufReader(final InputStream theStream, final T thePrototype, final ExtensionRegistryLite theRegistry) {
		mReader = new InputStreamRawProtobufReader<>(theStream, thePrototype, theRegistry);
	}

	@Override
	public T read() throws IOException {
		final T aMessage = mReader.read();

		// A null from the inner reader counts as the end of the stream, so read never returns null
		// and callers stop on EOFException instead.
		if (aMessage == null) {
			throw new EOFException("No more messages in the stream");
		}

		return aMessage;
	}
}

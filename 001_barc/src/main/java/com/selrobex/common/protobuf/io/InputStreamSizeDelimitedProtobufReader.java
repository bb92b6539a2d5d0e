package com.selrobex.common.protobuf.io;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Reads the messages an {@link OutputStreamProtobufWriter} wrote; reading past the last one throws {@link EOFException}.</p>
 *
 * @param <T> the type of the messages
 */
public final class InputStreamSizeDelimitedProtobufReader<T extends MessageLite> implements ProtobufReader<T> {

	private final InputStream mStream;
	private final Parser<T> mParser;
	private final ExtensionRegistryLite mRegistry;

	public InputStreamSizeDelimitedProtobufReader(final InputStream theStream, final T thePrototype) {
		this(theStream, thePrototype, ExtensionRegistryLite.getEmptyRegistry());
	}

	@SuppressWarnings("unchecked")
	public InputStreamSizeDelimitedProtobufReader(final InputStream theStream, final T thePrototype, final ExtensionRegistryLite theRegistry) {
		mStream = theStream;
		mParser = (Parser<T>) thePrototype.getParserForType();
		mRegistry = theRegistry;
	}

	@Override
	public T read() throws IOException {
		final T aMessage = mParser.parseDelimitedFrom(mStream, mRegistry);

		if (aMessage == null) {
			throw new EOFException("No more messages in the stream");
		}

		return aMessage;
	}
}

package com.selrobex.common.protobuf.io;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Reads messages, each prefixed by its size as a varint, from an {@link InputStream}; reading past the last one gives
 * null.</p>
 *
 * @param <T> the type of the messages
 */
public final class InputStreamRawProtobufReader<T extends MessageLite> implements ProtobufReader<T> {

	private final InputStream mStream;
	private final Parser<T> mParser;
	private final ExtensionRegistryLite mRegistry;

	public InputStreamRawProtobufReader(final InputStream theStream, final T thePrototype) {
		// The empty registry recognises no extensions.
		this(theStream, thePrototype, ExtensionRegistryLite.getEmptyRegistry());
	}

	@SuppressWarnings("unchecked")
	public InputStreamRawProtobufReader(final InputStream theStream, final T thePrototype, final ExtensionRegistryLite theRegistry) {
		mStream = theStream;
		// getParserForType is not typed by the message, but the prototype's parser yields messages
		// of the prototype's type, so the cast holds.
		mParser = (Parser<T>) thePrototype.getParserForType();
		mRegistry = theRegistry;
	}

	/**
	 * @return the next message, null at the end of the input
	 */
	@Override
	public T read() throws IOException {
		// Null comes back only when the stream ends before a message starts; a message cut short
		// throws instead.
		return mParser.parseDelimitedFrom(mStream, mRegistry);
	}
}

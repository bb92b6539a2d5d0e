/*
 * Reads the bytes of BinaryMessage payloads from a MessageStream as a single InputStream.
 * ensureBuffer takes messages until one has unread bytes or the stream is finished, skipping empty
 * payloads and the null that marks EOS. The read methods then copy from that payload, and return
 * -1 once it is used up and the stream is finished.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.Protocol;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>MessageInputStream</pre>
 * <p>
 * InputStream over a message stream - that is it marshals BinaryMessages to Java Streams.
 * </p>
 */
public final class MessageInputStream extends InputStream {

	private final MessageStream mStream;

	private ByteString mBuffer;

	private int mOffset;

	public MessageInputStream(final MessageStream theStream) {
		mStream = theStream;
	}

	private void ensureBuffer() throws IOException {

		while (bufferIsEmpty() && !mStream.isFinished()) {
			try {
				// Any failure of take is wrapped in an IOException, including a cast failure when
				// the message is not a BinaryMessage.
				final Protocol.BinaryMessage aMsg = (Protocol.BinaryMessage) mStream.take();
				if (aMsg != null) {
					mBuffer = aMsg.getBytes();
					mOffset = 0;
				}
			}
			catch (Exception e) {
				throw new IOException(e);
			}
		}
	}

	private boolean bufferIsEmpty() {
		return mBuffer == null || mBuffer.size() == 0 || mOffset == mBuffer.size();
	}

	@Override
	public int read() throws IOException {

		ensureBuffer();

		if (bufferIsEmpty() && mStream.isFinished()) {
			return -1;
		}

		// Masking to 0..255 keeps a 0xFF byte distinct from the -1 end marker.
		return mBuffer.byteAt(mOffset++) & 0xFF;
	}

	@Override
	public int read(final byte[] theBytes) throws IOException {
		return read(theBytes, 0, theBytes.length);
	}

	@Override
	public int read(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {

		ensureBuffer();

		if (bufferIsEmpty() && mStream.isFinished()) {
			return -1;
		}

		// A read stops at the end of the current payload: with 10 bytes left, a request for 100
		// returns 10.
		final int aLen = Math.min(theLength, mBuffer.size() - mOffset);
		mBuffer.copyTo(theBytes, mOffset, theOffset, aLen);
		mOffset += aLen;

		return aLen;
	}
}

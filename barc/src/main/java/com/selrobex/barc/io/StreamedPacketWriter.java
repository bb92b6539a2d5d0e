/*
 * Packs a series of protocol-buffer messages, each written as field mTag, into BigPackets and
 * sends them through a ProtobufWriter. write appends to an in-memory buffer and sends that buffer
 * as a non-final packet whenever a size limit is passed. finish sends whatever remains as the
 * end-of-stream packet. Each of these sends runs the prePacketWrite hook first, builds the payload
 * in packet, and resets the buffer afterwards.
 */
package com.selrobex.barc.io;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.google.common.primitives.Bytes;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>Writes protocol buffers through a {@link ProtobufWriter} and handles packetized output if necessary.</p>
 */
public abstract class StreamedPacketWriter {

	/**
	 * Buffered content is written out as a packet before it would grow beyond this size
	 */
	private static final int THRESHOLD = PacketUtils.MAX_PACKET_SIZE - 1024;

	/**
	 * A write that takes the buffer past this lower limit sends the buffer, including that
	 * message, right after writing it.
	 */
	private static final int SOFT_THRESHOLD = Math.min(THRESHOLD, 1047552);

	private final ProtobufWriter mWriter;

	private final CodedOutputStream coded;

	private final ByteArrayOutputStream mBytes;

	private final int mTag;

	private final byte[] mPrototypeAsBytes;

	private final DefaultBigPacketFactory mPacketFactory;

	/**
	 * Set by the first write and never cleared, so every later packet, the final one included,
	 * gets the length and prototype prefix.
	 */
	private boolean mHasWrite = false;

	public StreamedPacketWriter(final ProtobufWriter theWriter, final MessageLite thePrototype, final int theTag, final DefaultBigPacketFactory thePacketFactory) {
		mWriter = theWriter;
		mBytes = new ByteArrayOutputStream(Math.min(THRESHOLD, 64 * 1024));
		coded = CodedOutputStream.newInstance(mBytes);

		mPacketFactory = thePacketFactory;
		mTag = theTag;
		mPrototypeAsBytes = thePrototype.toByteArray();
	}

	protected void writeImmediately(Protocol.BigPacket thePacket) throws IOException {
		_write(thePacket);
	}

	protected void write(final MessageLite aObj) throws IOException {
		mHasWrite = true;

		final int aObjSize = aObj.getSerializedSize();
		final int aCurrSize = mBytes.size();
		final int aNewSize = aObjSize + aCurrSize;
		// If the buffer plus this message would pass THRESHOLD, the buffer goes out first.
		// aNewSize keeps the sum from before that flush, so the soft check below also holds, and
		// the new message is then sent as a packet on its own.
		if (aNewSize > THRESHOLD) {
			prePacketWrite();

			_write(packet(false));
			mBytes.reset();
		}

		coded.writeMessage(mTag, aObj);
		coded.flush();

		if (aNewSize > SOFT_THRESHOLD) { // soft limit reached
			prePacketWrite();

			_write(packet(false));
			mBytes.reset();
		}
	}

	private void _write(Protocol.BigPacket theBigPacket) throws IOException {
		mWriter.write(theBigPacket);
	}

    /**
     * Hook for subclasses. It runs before each packet that write or finish sends, but not before
     * writeImmediately.
     */
    protected void prePacketWrite() throws IOException { }

    protected void finish() throws IOException {
        prePacketWrite();
	    _write(packet(true));
	    mBytes.reset();
	}

    private Protocol.BigPacket packet(boolean theEndOfStream) throws IOException {

		coded.flush();

		byte[] aBytes = mBytes.toByteArray();

		// Once messages were written, the payload is prefixed with its varint length
		// followed by the prototype bytes, making it a length delimited message.
		if (mHasWrite) {

            // Protobuf merges concatenated encodings, so the prototype's fields followed by the
            // tagged messages parse as one message. Example: a 3-byte prototype and 200 buffered
            // bytes give a length of 203, written as a 2-byte varint and followed by 203 payload
            // bytes.
            final int sz = CodedOutputStream.computeRawVarint32Size(aBytes.length + mPrototypeAsBytes.length);
            byte[] size = new byte[sz];
            CodedOutputStream c = CodedOutputStream.newInstance(size);
            c.writeRawVarint32(aBytes.length + mPrototypeAsBytes.length);
						
			return mPacketFactory.createPacket(Bytes.concat(size, mPrototypeAsBytes, aBytes), theEndOfStream);
		}
		else {
			return mPacketFactory.createPacket(aBytes, theEndOfStream);
		}
	}
}

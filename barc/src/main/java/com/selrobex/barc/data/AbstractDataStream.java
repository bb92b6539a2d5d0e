/*
 * Turns an iterator of protobuf messages into a lazy sequence of BigPacket values. Each message is
 * appended to a byte buffer as a length-delimited field under one tag; when the buffer passes a
 * size limit it is cut into a packet and queued, and when the iterator runs out the remainder goes
 * out as the final packet. computeNext drives this: header once, refill from the iterator, footer
 * and final packet once, then queued packets in order. Subclasses hook in through writeHeader,
 * writeFooter, prePacketWrite and writeImmediately.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Queue;

public abstract class AbstractDataStream extends AbstractIterator<Protocol.BigPacket> implements DataStream {
    private boolean initialized = false;
    private boolean footer = true;
    /**
     * Packets built but not yet returned; header packets and buffer cuts land here and computeNext
     * hands out one per call.
     */
    private Queue<Protocol.BigPacket> pendingWrites = Lists.newLinkedList();

    public AbstractDataStream(Iterator<MessageLite> theIter, MessageLite thePrototype, int theTag, DefaultBigPacketFactory thePacketFactory) {
        mIter = theIter;
        // min(16,776,192, 65,536) = 65,536 bytes; the stream grows past this as needed.
        mBytes = new ByteArrayOutputStream(Math.min(THRESHOLD, 64 * 1024)); // initial size of 64 KB
        coded = CodedOutputStream.newInstance(mBytes);
        mPacketFactory = thePacketFactory;
        mTag = theTag;
        mPrototypeAsBytes = thePrototype.toByteArray();
    }

    protected void writeHeader() {
        // noop
    }
    protected void writeFooter() {}

    /**
     * Add the items to the stream.
     * Will decouple adding to stream and consuming from steam.
     * Very useful for when items need to be added to stream out of band from consuming.
     */
    @Override
    protected final Protocol.BigPacket computeNext() {
        if (!initialized) {
            initialized = true;
            writeHeader();
        }
        // Stops as soon as a write has queued a packet, so messages are pulled from the source
        // only as packets are consumed.
        while (pendingWrites.isEmpty() && mIter.hasNext()) {
            write(mIter.next());
        }
        // Runs once, after the source is exhausted; with an empty source a final packet is still
        // produced.
        if (footer && !mIter.hasNext()) {
            footer = false;
            writeFooter();
            finish();
        }

        if (!pendingWrites.isEmpty()) {
            return pendingWrites.poll();
        }
        return endOfData();
    }

    private final Iterator<MessageLite> mIter;

    private static final int THRESHOLD = PacketUtils.MAX_PACKET_SIZE - 1024;
    /**
     * min(16,776,192, 1,047,552) = 1,047,552 bytes; a buffer past this is cut right after the
     * write.
     */
    private static final int SOFT_THRESHOLD = Math.min(THRESHOLD, 1023 * 1024);
    private final ByteArrayOutputStream mBytes;
    private final CodedOutputStream coded;
    protected final DefaultBigPacketFactory mPacketFactory;

    private final int mTag;

    private final byte[] mPrototypeAsBytes;

    /**
     * Set by the first write and never cleared, so every later packet carries the length prefix.
     */
    private boolean mHasWrite = false;

    protected void writeImmediately(Protocol.BigPacket thePacket) {
        _write(thePacket);
    }

    protected boolean write(MessageLite aObj) {
        try {
            boolean canWriteMore = true;
            mHasWrite = true;

            final int aObjSize = aObj.getSerializedSize();
            final int aCurrSize = mBytes.size();
            // Counts only message bodies, not the tag and length bytes writeMessage adds, so the
            // buffer can run slightly past this estimate.
            int aNewSize = aObjSize + aCurrSize;

            if (aNewSize > THRESHOLD) {
                // Adding this object would exceed the limit, write out what we have first.
                prePacketWrite();
                _write(packet(false));
                mBytes.reset();
                canWriteMore = false;
            }
            coded.writeMessage(mTag, aObj);
            coded.flush();

            // writing this object brings us close to the 1 MB limit
            // write out what we have
            if (aNewSize > SOFT_THRESHOLD) {
                // Example: with 1,000,000 bytes buffered and a 50,000-byte message, aNewSize
                // 1,050,000 passes SOFT_THRESHOLD, so the buffer including this message becomes
                // one packet.
                prePacketWrite();
                _write(packet(false));
                mBytes.reset();
                canWriteMore = false;
            }
            return canWriteMore;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void _write(Protocol.BigPacket theBigPacket) {
        pendingWrites.offer(theBigPacket);
    }

    protected void prePacketWrite() {
    }

    private void finish() {
        prePacketWrite();
        _write(packet(true));
        mBytes.reset();
    }

    private Protocol.BigPacket packet(boolean theEndOfStream) {
        try {
            coded.flush();

            byte[] aBytes = mBytes.toByteArray();

            if (mHasWrite) {
                // we need to write the size of the message too
                final int sz = CodedOutputStream.computeRawVarint32Size(aBytes.length + mPrototypeAsBytes.length);
                byte[] size = new byte[sz];
                CodedOutputStream c = CodedOutputStream.newInstance(size);
                c.writeRawVarint32(aBytes.length + mPrototypeAsBytes.length);

                return mPacketFactory.createPacket(Bytes.concat(size, mPrototypeAsBytes, aBytes), theEndOfStream);
            }

            return mPacketFactory.createPacket(aBytes, theEndOfStream);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Splits an InputStream into BigPacket values, each payload being one length-delimited protobuf
 * field 1 holding a chunk of the raw bytes. computeNext reads about a megabyte per call, frames it
 * with the field tag and a varint length, and flags the packet as end of sequence when the input
 * reaches end of file during that read; mSentEOS ensures a single end-of-sequence packet goes out.
 * close closes the underlying stream.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.common.primitives.ArrayUtil;
import com.google.common.collect.AbstractIterator;
import com.google.common.primitives.Bytes;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class BinaryDataStream extends AbstractIterator<Protocol.BigPacket> implements DataStream {

    private static final int THRESHOLD = PacketUtils.MAX_PACKET_SIZE - 1024;
    private static final int SOFT_THRESHOLD = Math.min(THRESHOLD, 1023 * 1024);

    private final InputStream mStream;
    private final DefaultBigPacketFactory mFactory;
    /**
     * Encoded tag for field 1 with length-delimited wire type, built once and prepended to every
     * payload.
     */
    private final byte[] mHeader;
    private final byte[] mBuffer = new byte[8096];

    private boolean mSentEOS = false;

    private BinaryDataStream(InputStream theStream, DefaultBigPacketFactory theFactory) throws IOException {
        mStream = theStream;
        mFactory = theFactory;

        ByteArrayOutputStream aOut = new ByteArrayOutputStream(4);
        CodedOutputStream coded = CodedOutputStream.newInstance(aOut);
        coded.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        coded.flush();
        mHeader = aOut.toByteArray();
    }

    public static BinaryDataStream of(InputStream theStream, DefaultBigPacketFactory theFactory) throws IOException {
        return new BinaryDataStream(theStream, theFactory);
    }

    @Override
    protected Protocol.BigPacket computeNext() {
        try {
            // Initial capacity 65,536 bytes, the smaller of 16,776,192 and 64 KB.
            ByteArrayOutputStream aBytes = new ByteArrayOutputStream(Math.min(THRESHOLD, 64 * 1024));
            int aRead = 0;

            int aNumRead = 0;

            // Reads until SOFT_THRESHOLD (1,047,552) is reached or passed, so a chunk can
            // overshoot by up to one buffer; with full 8096-byte reads it stops after 130 reads at
            // 1,052,480 bytes.
            while (aNumRead != -1 && (aRead < SOFT_THRESHOLD)) {
                aNumRead = mStream.read(mBuffer);
                if (aNumRead != -1) {
                    aRead += aNumRead;
                    aBytes.write(mBuffer, 0, aNumRead);
                }
            }

            if (aRead > 0) {
                // Zero-length, so aLen is just the chunk length.
                byte[] aPrototypeAsBytes = new byte[0];
                int aLen = aBytes.size() + aPrototypeAsBytes.length;
                final int sz = CodedOutputStream.computeRawVarint32Size(aLen);
                byte[] size = new byte[sz];
                CodedOutputStream c = CodedOutputStream.newInstance(size);
                c.writeRawVarint32(aLen);

                byte[] aPayload = Bytes.concat(mHeader, size, aPrototypeAsBytes, aBytes.toByteArray());
                // aNumRead is -1 only if end of file was seen during this call, which makes this
                // the last packet.
                mSentEOS = (aNumRead == -1);
                return mFactory.createPacket(aPayload, aNumRead == -1);
            }
            else if (!mSentEOS && aNumRead == -1) {
                // the end of the stream was reached with no data left to send,
                // so send an empty packet marking the end of the stream

                mSentEOS = true;
                // Reached when the input is empty or ended exactly where the previous call
                // stopped; mSentEOS keeps this empty end packet from repeating.
                final int sz = CodedOutputStream.computeRawVarint32Size(0);
                byte[] size = new byte[sz];
                CodedOutputStream c = CodedOutputStream.newInstance(size);
                c.writeRawVarint32(0);


                // Same layout as a data packet, with a zero length and no data.
                byte[] aPayload = Bytes.concat(mHeader, size, ArrayUtil.EMPTY_BYTE_ARRAY, ArrayUtil.EMPTY_BYTE_ARRAY);
                return mFactory.createPacket(aPayload, true);
            }
            else {
                return endOfData();
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            mStream.close();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}

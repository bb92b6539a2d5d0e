/*
 * Public face of StreamedPacketWriter: write buffers a tagged message and sends packets as size
 * limits require, and flush ends the stream.
 */
package com.selrobex.barc.io;

import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public final class DefaultStreamedPacketWriter extends StreamedPacketWriter {

    public DefaultStreamedPacketWriter(final ProtobufWriter theWriter, final MessageLite thePrototype, final int theTag, final DefaultBigPacketFactory thePacketFactory) {
        super(theWriter, thePrototype, theTag, thePacketFactory);
    }

    /**
     * Sends the buffered rest as the end-of-stream packet and empties the buffer.
     */
    public void flush() throws IOException {
        super.finish();
    }

    @Override
    public void write(final MessageLite aObj) throws IOException {
        super.write(aObj);
    }
}

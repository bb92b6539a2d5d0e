/*
 * Wraps one ready-made BigPacket as a DataStream: the first computeNext returns it and every later
 * call ends the iteration. close has nothing to release.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Protocol;
import com.google.common.collect.AbstractIterator;

public final class SingletonDataStream extends AbstractIterator<Protocol.BigPacket> implements DataStream {
    private final Protocol.BigPacket mBigPacket;
    private boolean mWritten = false;

    private SingletonDataStream(Protocol.BigPacket theBigPacket) {
        mBigPacket = theBigPacket;
    }

    public static DataStream of(Protocol.BigPacket thePacket) {
        return new SingletonDataStream(thePacket);
    }

    @Override
    protected Protocol.BigPacket computeNext() {
        if (!mWritten) {
            // Set before returning so the next call reaches endOfData instead of repeating the
            // packet.
            mWritten = true;
            return mBigPacket;
        }

        return endOfData();
    }

    @Override
    public void close() throws RuntimeException {
    }
}

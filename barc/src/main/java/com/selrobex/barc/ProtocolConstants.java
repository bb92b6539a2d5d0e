package com.selrobex.barc;

import com.selrobex.common.base.Option;
import com.google.protobuf.MessageLite;

public interface ProtocolConstants {

    public static final int DEFAULT_PORT = 5820;

    /**
     * The port on which the server is running.
     */
    public static final Option<Integer> RPC_PORT = Option.create("server.port", DEFAULT_PORT);

    public static final int VERSION = 7;

    public static final int VERSION_5 = 5;

    /**
     * The frame length occupies three bytes, so the limit below is 2^(3*8) = 16,777,216 bytes.
     */
    public static final int SIZE_FRAME_IN_BYTES = 3;

    public static final int MAX_FRAME_SIZE_IN_BYTES = (int) Math.pow(2, SIZE_FRAME_IN_BYTES * 8);

    /**
     * Represents the fact that the data type does not have an associated data object.
     */
    public static final MessageLite NO_DATA = null;

    public static final boolean SSL_ENABLED = true;

    public static final boolean SSL_DISABLED = false;
}

/*
 * Builds BigPackets that all carry the id, type, datatype and connection context fixed at
 * construction. Both createPacket overloads pass those four values to PacketUtils.packet, together
 * with the caller's payload and end-of-stream flag. StreamedPacketWriter holds one of these and
 * calls it for every chunk it sends.
 */
package com.selrobex.barc.io;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protobuf.core.Core;
import com.google.protobuf.ByteString;

import java.io.IOException;

/**
 * <p>Creates {@link Protocol.BigPacket packets} with a fixed id, type, datatype and connection context.</p>
 */
public final class DefaultBigPacketFactory {

	protected final int mType;
	protected final Core.UID mId;
	private final Protocol.ConnectionContext mContext;
	private final int mDatatype;


	public DefaultBigPacketFactory(Core.UID theId, int theType, int theDatatype, Protocol.ConnectionContext theContext) {
		mType = theType;
		mId = theId;
		mContext = theContext;
		mDatatype = theDatatype;
	}

	public Core.UID getId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public Protocol.ConnectionContext getContext() {
		return mContext;
	}

	/**
	 * StreamedPacketWriter sends through this byte-array form, and passes true for end-of-stream
	 * only from finish.
	 */
	public Protocol.BigPacket createPacket(byte[] thePayload, boolean theEndOfStream) throws IOException {
		return PacketUtils.packet(mId, mType, mDatatype, mContext, thePayload, theEndOfStream);
	}

    public Protocol.BigPacket createPacket(ByteString thePayload, boolean theEndOfStream) throws IOException {
        return PacketUtils.packet(mId, mType, mDatatype, mContext, thePayload, theEndOfStream);
    }
}

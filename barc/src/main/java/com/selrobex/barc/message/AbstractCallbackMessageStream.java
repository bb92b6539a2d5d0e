package com.selrobex.barc.message;

import com.selrobex.barc.BigPacketCallback;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;

public abstract class AbstractCallbackMessageStream extends AbstractMessageStream implements BigPacketCallback {

	public AbstractCallbackMessageStream(PayloadDecoder theDecoder, ThrowableCodec theThrowableCodec) {
		super(theDecoder, theThrowableCodec);
	}

	@Override
	public final void handleResult(Protocol.BigPacket theCommand) {
		// mFinished is read without locking, so a packet arriving around close may still be
		// handled.
		if (mFinished) {
			// simple wait free check in case the stream is already closed
			return; // discard packet
		}

		// An error packet stores the decoded failure and ends the stream; the next take() throws
		// it.
		if (theCommand.getMessageType() == PrimitiveTypes.ErrorType.value()) {
			// error packet from the other side
			mException = toException(theCommand);
			offer(EOS);
		}
		else {
			// normal command
			processPacket(theCommand);
		}
	}

	protected Throwable toException(Protocol.BigPacket theCommand) {
		try {
			return mThrowableCodec.decode(PacketUtils.decode(theCommand, Protocol.ErrorMessage.PARSER));
		}
		catch (Exception e) {
			// If decoding the error fails, that failure is reported in its place so the stream
			// still ends with an exception.
			return e;
		}
	}

	@Override
	public final void handleThrowable(Core.UID theId, Throwable theThrowable) {
		offerException(theThrowable);
		offer(EOS);
	}

	/**
	 * Subclasses may override to move delivery off the calling thread; order of packet then EOS
	 * must be preserved.
	 */
	protected void processPacket(Protocol.BigPacket theCommand) {
		offer(theCommand);
		if (PacketUtils.isStreamComplete(theCommand)) {
			// the last packet of a stream is followed by EOS
			offer(EOS);
		}
	}
}

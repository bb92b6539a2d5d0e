/*
 * Writes a boolean result as one AskResult BigPacket through a ProtobufWriter, tagged with an id.
 * The id defaults to a freshly generated UID; it can be given at construction or replaced with
 * setId before the value is written. Write I/O failures surface as QueryResultHandlerException.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.openrdf.query.AbstractBooleanQueryResultWriter;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;

import java.io.IOException;

import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.BooleanQueryResultWriter;

/**
 * A Boolean Query result writer in the Protobuf format
 * </p>
 *
 */
public final class ProtobufBooleanQueryResultWriter extends AbstractBooleanQueryResultWriter implements BooleanQueryResultWriter {

	private final ProtobufWriter mWriter;

	/**
	 * The id stamped on the packet. It takes effect only if it is set before writeBooleanValue
	 * runs.
	 */
	private Core.UID mId = Cores.uid();

	public ProtobufBooleanQueryResultWriter(ProtobufWriter theWriter) {
		super(ProtobufBooleanQueryResultFormat.INSTANCE);
		mWriter = theWriter;
	}

	public ProtobufBooleanQueryResultWriter(ProtobufWriter theWriter, Core.UID theId) {
		this(theWriter);
		mId = theId;
	}

	public Core.UID getId() {
		return mId;
	}

	public void setId(Core.UID theId) {
		mId = theId;
	}

	@Override
	public void writeBooleanValue(boolean theResult) throws QueryResultHandlerException {
		try {
			Protocol.BigPacket aResponse = PacketUtils.packet(mId, RDFTypes.AskResult.value(), RDFTypes.AskResult.value(), null, BARC.AskResult.newBuilder().setResult(theResult).build());

			// Each call writes a separate packet, so calling this twice puts two AskResult packets
			// on the stream.
			mWriter.write(aResponse);
		} catch (IOException e) {
			throw new QueryResultHandlerException(e);
		}
	}
}

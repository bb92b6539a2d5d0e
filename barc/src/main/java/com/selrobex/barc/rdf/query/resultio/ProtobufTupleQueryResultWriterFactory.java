/*
 * Supplies the plain protobuf tuple format and, on each getWriter call, a new
 * ProtobufTupleQueryResultWriter that writes BigPacket messages through an
 * OutputStreamProtobufWriter wrapped around the given stream.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

/**
 * TupleQueryResultWriterFactory for producing streams of PB encoded tuple results
 */
public final class ProtobufTupleQueryResultWriterFactory implements TupleQueryResultWriterFactory {

	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	public TupleQueryResultWriter getWriter(final OutputStream out) {
		return new ProtobufTupleQueryResultWriter(new OutputStreamProtobufWriter(out));
	}
}

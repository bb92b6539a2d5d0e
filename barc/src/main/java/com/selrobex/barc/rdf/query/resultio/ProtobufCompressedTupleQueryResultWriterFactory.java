/*
 * Supplies the compressed tuple result format and, on each getWriter call, a new
 * ProtobufCompressedTupleQueryResultWriter that writes through an OutputStreamProtobufWriter
 * wrapped around the given stream.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

/**
 * TupleQueryResultWriterFactory for producing streams of compressed PB encoded result streams
 */
public final class ProtobufCompressedTupleQueryResultWriterFactory implements TupleQueryResultWriterFactory {

	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	public TupleQueryResultWriter getWriter(final OutputStream out) {
		return new ProtobufCompressedTupleQueryResultWriter(new OutputStreamProtobufWriter(out));
	}
}

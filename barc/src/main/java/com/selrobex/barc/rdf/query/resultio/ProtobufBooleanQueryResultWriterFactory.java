/*
 * Builds boolean result writers in the protobuf format. Each getWriter call wraps the given
 * OutputStream in a new OutputStreamProtobufWriter and uses the single-argument writer
 * constructor, so every writer gets its own freshly generated id.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultWriter;
import org.openrdf.query.resultio.BooleanQueryResultWriterFactory;

/**
 * A factory for building a BooleanQueryResultWriter in the Protobuf format
 * </p>
 *
 */
public final class ProtobufBooleanQueryResultWriterFactory implements BooleanQueryResultWriterFactory {

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public BooleanQueryResultWriter getWriter(OutputStream theOutputStream) {
		return new ProtobufBooleanQueryResultWriter(new OutputStreamProtobufWriter(theOutputStream));
	}
}

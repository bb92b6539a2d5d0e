/*
 * Round-trips SELECT and ASK results through the protobuf result formats using only QueryResultIO,
 * so each writer and parser has to be reachable from its format alone. Each tuple format writes a
 * two-row result and an empty one, and must read back the same binding names and rows in the same
 * order. The boolean format round-trips both values. The last test feeds the parsers bytes of the
 * wrong kind, or a result cut short, and checks which exception each one throws.
 */
package com.selrobex.barc.rdf.query.resultio;

import info.aduna.iteration.Iterations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.IteratingTupleQueryResult;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The protobuf query result formats through QueryResultIO, which finds them through META-INF/services.
 */
public class QueryResultFormatsTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Both tuple formats run through every tuple check, and each failing assertion names its
	 * format in the message.
	 */
	private static final List<TupleQueryResultFormat> TUPLE_FORMATS = Arrays.asList(ProtobufTupleQueryResultFormat.INSTANCE,
	                                                                                ProtobufCompressedTupleQueryResultFormat.INSTANCE);

	/**
	 * These are the header names; the partial row leaves "s" unbound, so a parser must keep a name
	 * that a row does not use.
	 */
	private static final List<String> NAMES = Arrays.asList("s", "o");

	@Test
	public void writesAndParsesTupleResults() throws Exception {
		final MapBindingSet aFull = new MapBindingSet();
		aFull.addBinding("s", VF.createIRI("http://example.org/s"));
		aFull.addBinding("o", VF.createLiteral("chat", "fr"));

		final MapBindingSet aPartial = new MapBindingSet();
		// Only "o" is bound here, and to an integer literal, so the two rows differ in width and
		// in the kind of value.
		aPartial.addBinding("o", VF.createLiteral(7));

		for (TupleQueryResultFormat aFormat : TUPLE_FORMATS) {
			// Each format writes the two rows and then no rows at all; with no rows, the names
			// have to come back from the header alone.
			for (List<BindingSet> aRows : Arrays.<List<BindingSet>>asList(Arrays.asList(aFull, aPartial), Collections.emptyList())) {
				final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
				QueryResultIO.writeTuple(new IteratingTupleQueryResult(NAMES, aRows), aFormat, aOut);

				final TupleQueryResult aRead = QueryResultIO.parseTuple(new ByteArrayInputStream(aOut.toByteArray()), aFormat);
				assertEquals(aFormat.getName(), NAMES, aRead.getBindingNames());
				// The rows are compared as lists, so their order has to survive as well as their
				// contents.
				assertEquals(aFormat.getName(), aRows, Iterations.asList(aRead));
			}
		}
	}

	@Test
	public void writesAndParsesBooleans() throws Exception {
		for (boolean aValue : new boolean[] { true, false }) {
			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			QueryResultIO.writeBoolean(aValue, ProtobufBooleanQueryResultFormat.INSTANCE, aOut);

			assertEquals(aValue, QueryResultIO.parseBoolean(new ByteArrayInputStream(aOut.toByteArray()), ProtobufBooleanQueryResultFormat.INSTANCE));
		}
	}

	@Test
	public void rejectsAMalformedOrTruncatedResult() throws Exception {
		final ByteArrayOutputStream aBoolean = new ByteArrayOutputStream();
		// This is a valid boolean result, used below as the wrong kind of input for the tuple
		// parsers.
		QueryResultIO.writeBoolean(true, ProtobufBooleanQueryResultFormat.INSTANCE, aBoolean);

		for (TupleQueryResultFormat aFormat : TUPLE_FORMATS) {
			assertThrows(aFormat.getName(), QueryResultParseException.class,
			             () -> QueryResultIO.parseTuple(new ByteArrayInputStream(aBoolean.toByteArray()), aFormat));

			// the header alone: the stream ends before its last packet
			final ByteArrayOutputStream aHeader = new ByteArrayOutputStream();
			((TupleQueryResultWriter) QueryResultIO.createWriter(aFormat, aHeader)).startQueryResult(NAMES);
			// endQueryResult is never called, so these bytes hold the names but no end; the parser
			// fails with EOFException rather than a parse error.
			assertThrows(aFormat.getName(), EOFException.class, () -> QueryResultIO.parseTuple(new ByteArrayInputStream(aHeader.toByteArray()), aFormat));

			// The boolean parser also refuses the same tuple header, as a result of the wrong
			// kind.
			assertThrows(aFormat.getName(), QueryResultParseException.class,
			             () -> QueryResultIO.parseBoolean(new ByteArrayInputStream(aHeader.toByteArray()), ProtobufBooleanQueryResultFormat.INSTANCE));
		}
	}
}

/*
 * Writes a Sesame tuple query result as BigPacket messages that ProtobufTupleQueryResultParser can
 * read back. startQueryResult saves the variable list and sends a SelectResult header packet at
 * once. Each handleSolution call turns one BindingSet into a positional LiteBindingSet and hands
 * it to the inherited write, which packs rows into BARC.Tuples packets of type 53. endQueryResult
 * calls finish on the base writer. The calls must come in that order, because handleSolution reads
 * the variable list saved by startQueryResult.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 * <p>Writer for Protocol Buffer-based result streams.</p>
 * <p/>
 * <p>Sesame writers are different in how they handle querys in comparison with SNARL.
 * In this case, query results are sent to the writer in a stream of calls preceded by
 * a single set of variable names.  In this writer, an initial send packet is used for
 * the set of variables, and then each call to handleSolution writes a binding set.</p>
 */
public final class ProtobufTupleQueryResultWriter extends StreamedPacketWriter implements TupleQueryResultWriter {

	/**
	 * Set only by startQueryResult, and iterated by handleSolution, so it must be set before the
	 * first row.
	 */
	private List<String> mVars;
	/**
	 * The header packet is stamped with this same id as the tuple packets built by the
	 * DefaultBigPacketFactory, so they all carry one id.
	 */
	private final Core.UID mId;

	public ProtobufTupleQueryResultWriter(final ProtobufWriter theWriter) {
		this(theWriter, Cores.uid());
	}

	public ProtobufTupleQueryResultWriter(final ProtobufWriter theWriter, final Core.UID theId) {
		// Tuple packets get id theId and type 53, which is the type the parser insists on for
		// every packet after the header.
		super(theWriter,
			  BARC.Tuples.getDefaultInstance(),
			  1,
			  new DefaultBigPacketFactory(theId, 53, 53, null));

		mId = theId;
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public final void startQueryResult(final List<String> theStrings) throws TupleQueryResultHandlerException {
		mVars = theStrings;

		// The header is sent with writeImmediately rather than write, so it goes out as its own
		// SelectResult packet; the parser requires this packet first.
		Protocol.BigPacket aStartResponse = PacketUtils.streamPacket(mId, RDFTypes.SelectResult.value(), RDFTypes.SelectResult.value(), null, BARC.SelectResult.newBuilder().addAllVariables(theStrings).build());
		try {
			writeImmediately(aStartResponse);
		} catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	public final void endQueryResult() throws TupleQueryResultHandlerException {
		try {
			// This is the only place here that calls finish. The parser stops only on a packet
			// flagged stream-complete, so endQueryResult must be called for a reader to see the
			// end.
			finish();
		} catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	/**
	 * One builder is reused for every row. clearBindings at the start of handleSolution keeps
	 * values from one row out of the next.
	 */
	private final BARC.LiteBindingSet.Builder mBuilder = BARC.LiteBindingSet.newBuilder();
	@Override
	public final void handleSolution(final BindingSet theBindingSet) throws TupleQueryResultHandlerException {
		try {
			mBuilder.clearBindings();
			// Values are written by position in mVars order, and an unbound variable becomes
			// VALUE_NULL, so every row has exactly mVars.size() entries. For example, vars [s, p]
			// with only p bound give [VALUE_NULL, value of p].
			for (String aVar : mVars) {
				Value aValue = theBindingSet.getValue(aVar);
				mBuilder.addBindings(aValue != null ? Converters.ToSNARL.toValue(aValue) : Converters.ToSNARL.VALUE_NULL);
			}

			write(mBuilder.build());
		} catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	public QueryResultFormat getQueryResultFormat() {
		return getTupleQueryResultFormat();
	}

	/**
	 * The format carries only variable names and rows, so header, namespace, document and
	 * stylesheet events are accepted and dropped.
	 */
	@Override
	public void endHeader() throws QueryResultHandlerException {

	}

	@Override
	public void handleNamespace(final String thePrefix, final String theNamespace) throws QueryResultHandlerException {

	}

	@Override
	public void startDocument() throws QueryResultHandlerException {

	}

	@Override
	public void handleStylesheet(final String theStylesheetURL) throws QueryResultHandlerException {

	}

	@Override
	public void startHeader() throws QueryResultHandlerException {

	}

	@Override
	public void setWriterConfig(final WriterConfig theWriterConfig) {

	}

	/**
	 * Configuration is not kept: setWriterConfig discards its argument, and this returns a fresh
	 * default each time.
	 */
	@Override
	public WriterConfig getWriterConfig() {
		return new WriterConfig();
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return Collections.emptySet();
	}

	@Override
	public void handleBoolean(final boolean theResult) throws QueryResultHandlerException {
		// Only tuple results have a packet layout here; boolean results are rejected outright.
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleLinks(final List<String> theStrings) throws QueryResultHandlerException {

	}
}

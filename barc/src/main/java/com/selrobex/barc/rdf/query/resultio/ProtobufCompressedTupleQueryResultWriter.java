/*
 * Writes SELECT results in compressed protobuf form, building on StreamedPacketWriter to pack
 * CompressedBindingSet messages into CompressedTuples packets. startQueryResult sends a
 * SelectResult header at once and records the variable order. Each handleSolution encodes one
 * value per variable in that order, interning values into a string-to-id dictionary. Before a
 * pending packet is written, the prePacketWrite hook sends that dictionary as a Dictionary packet
 * and then empties it, which matches the parser replacing its dictionary on each Dictionary
 * packet. endQueryResult completes the stream through finish.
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
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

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
 * A compressed Tuple Query result writer, in the protobuf format
 * </p>
 *
 */
public final class ProtobufCompressedTupleQueryResultWriter extends StreamedPacketWriter implements TupleQueryResultWriter {

	/**
	 * Variable order from startQueryResult. handleSolution iterates over this list, so
	 * startQueryResult must be called first.
	 */
	private List<String> mVars;
	
	/**
	 * Maps interned strings to integer ids; Converters.ToSNARL.toValue fills it. Its inverse
	 * becomes the Dictionary packet, and the map is emptied after each one is sent.
	 */
	private final BiMap<String, Integer> map = HashBiMap.create();

	private final Core.UID mId;
	
	public ProtobufCompressedTupleQueryResultWriter(ProtobufWriter theWriter) {
		this(Cores.uid(), theWriter);
	}
	
	public ProtobufCompressedTupleQueryResultWriter(Core.UID theId, ProtobufWriter theWriter) {
		// The packet factory stamps every batched packet with this id and the CompressedTuples
		// type.
		super(theWriter, BARC.CompressedTuples.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, RDFTypes.CompressedTuples.value(), RDFTypes.CompressedTuples.value(), null));
		mId = theId;
	}

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public final void startQueryResult(List<String> theStrings) throws TupleQueryResultHandlerException {
		mVars = theStrings;

		try {
			// The header goes out directly rather than through batching, so it precedes every
			// tuple packet.
			writeImmediately(PacketUtils.streamPacket(mId, RDFTypes.SelectResult.value(), RDFTypes.SelectResult.value(), null, BARC.SelectResult.newBuilder().addAllVariables(theStrings).build()));
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	public final void endQueryResult() throws TupleQueryResultHandlerException {
		try {
			finish();
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	/**
	 * One builder is reused for all solutions; clearBindings resets its values at the start of
	 * each call.
	 */
	private BARC.CompressedBindingSet.Builder mBuilder = BARC.CompressedBindingSet.newBuilder();

	@Override
	public final void handleSolution(BindingSet theBindingSet) throws TupleQueryResultHandlerException {
		try {
			mBuilder.clearBindings();
			for (String aVar : mVars) {
				Value aValue = theBindingSet.getValue(aVar);

				// An unbound variable gets CVALUE_NULL, so every binding set keeps exactly one
				// entry per variable. The parser matches those entries to the header variables by
				// position.
				mBuilder.addBindings(aValue != null ? Converters.ToSNARL.toValue(aValue, map) : Converters.ToSNARL.CVALUE_NULL);
			}

			// Passes the encoded set to the superclass, which decides when a packet is written.
			write(mBuilder.build());
		}
		catch (IOException e) {
			throw new TupleQueryResultHandlerException(e);
		}
	}

	@Override
	protected void prePacketWrite() throws IOException {
		super.prePacketWrite();

		// send the dictionary for the pending packet ahead of it, then start a fresh one
		Protocol.BigPacket aDictCmd = PacketUtils.streamPacket(mId, RDFTypes.Dictionary.value(), RDFTypes.Dictionary.value(), null, Converters.ToSNARL.buildDictionary(map.inverse()));

		writeImmediately(aDictCmd);

		// Emptying the map means the next packet's values are interned into a fresh dictionary
		// that is sent ahead of that packet.
		map.clear();
	}

	private Iterable<? extends BARC.CompressedValue> toOrderedValues(List<String> theVars, BindingSet theBindingSet) {
		List<BARC.CompressedValue> aValueList = Lists.newArrayListWithCapacity(theVars.size());

		for (String aVar : theVars) {
			Value aValue = theBindingSet.getValue(aVar);

			aValueList.add(Converters.ToSNARL.toValue(aValue, map));
		}

		return aValueList;
	}

	@Override
	public QueryResultFormat getQueryResultFormat() {
		return getTupleQueryResultFormat();
	}

	@Override
	public void endHeader() throws QueryResultHandlerException {
		// no op
	}

	@Override
	public void handleNamespace(String thePrefix, String theUri) throws QueryResultHandlerException {
		// no op
	}

	@Override
	public void startDocument() throws QueryResultHandlerException {
		// no op
	}

	@Override
	public void handleStylesheet(String theStylesheet) throws QueryResultHandlerException {
		// no op
	}

	@Override
	public void startHeader() throws QueryResultHandlerException {
		// no op
	}

	@Override
	public void setWriterConfig(WriterConfig theWriterConfig) {
		// no op
	}

	@Override
	public WriterConfig getWriterConfig() {
		// Returns a new default config on every call, since setWriterConfig keeps nothing.
		return new WriterConfig();
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return Collections.emptySet();
	}

	@Override
	public void handleBoolean(boolean theResult) throws QueryResultHandlerException {
		// A tuple writer cannot carry a boolean result, so this always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleLinks(List<String> theStrings) throws QueryResultHandlerException {
		// no op
	}
}

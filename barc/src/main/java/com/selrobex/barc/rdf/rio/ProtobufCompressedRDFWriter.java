/*
 * Writes Sesame statements in the compressed graph format as BigPacket messages. Each statement is
 * converted by Converters.ToSNARL.toStatement, which is given the shared string-to-integer map,
 * and is then handed to the inherited write, which batches statements into CompressedGraph
 * packets. Before each packet is written, prePacketWrite sends the current map as a Dictionary
 * packet and empties it. So each dictionary covers only the batch that follows it, and
 * ProtobufCompressedRDFReader replaces its map to match. endRDF calls finish on the base writer.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 * Writes RDF using the BARC compressed graph format
 */
public final class ProtobufCompressedRDFWriter extends StreamedPacketWriter implements RDFWriter {

	/**
	 * Filled as statements are converted, and emptied after each dictionary goes out, so it only
	 * holds entries for the batch that has not yet been written.
	 */
	private final BiMap<String,Integer> map = HashBiMap.create();
	private final Core.UID mId;

	/**
	 * Both Dictionary and CompressedGraph packets are stamped with theId.
	 */
	protected ProtobufCompressedRDFWriter(final Core.UID theId, final ProtobufWriter theWriter) {
		super(theWriter, BARC.CompressedGraph.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, RDFTypes.CompressedGraph.value(), RDFTypes.CompressedGraph.value(), null));
		mId = theId;
	}

	public ProtobufCompressedRDFWriter(final ProtobufWriter theWriter) {
		this(Cores.uid(), theWriter);
	}


	/**
	 * Settings are ignored; the writer is returned unchanged.
	 */
	public <T> RDFWriter set(final RioSetting<T> setting, final T value) {
		return this;
	}

	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.QName;
	}

	/**
	 * No header packet is written, so the first packet on the wire is the first batch's
	 * Dictionary.
	 */
	public void startRDF() throws RDFHandlerException {

	}

	public void endRDF() throws RDFHandlerException {
		try {
			finish();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	public void handleNamespace(final String thePrefix, final String theURI) throws RDFHandlerException {

	}

	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		try {
			write(Converters.ToSNARL.toStatement(theStatement, map));
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	protected void prePacketWrite() throws IOException {
		super.prePacketWrite();

		// the dictionary for the pending statements goes out ahead of them
		writeImmediately(PacketUtils.streamPacket(mId, RDFTypes.Dictionary.value(), RDFTypes.Dictionary.value(), null, Converters.ToSNARL.buildDictionary(map.inverse())));

		// Clearing here starts the next batch with an empty dictionary; without it, later
		// dictionaries would repeat entries that earlier ones already sent.
		map.clear();
	}

	public void handleComment(final String theComment) throws RDFHandlerException {

	}

	public Collection<RioSetting<?>> getSupportedSettings() {
		return Collections.emptySet();
	}

	/**
	 * The configuration is discarded, and getWriterConfig always returns a fresh default.
	 */
	public RDFWriter setWriterConfig(final WriterConfig theWriterConfig) {
		return this;
	}

	public WriterConfig getWriterConfig() {
		return new WriterConfig();
	}
}

/*
 * Adapts Rio's RDFWriter callbacks onto a stream of protobuf Graph packets. Each statement given
 * to handleStatement is converted by Converters.ToSNARL and passed to the inherited write, and
 * endRDF calls the inherited finish. Namespaces, comments and all Rio settings are dropped, so
 * only statements reach the output.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

public final class ProtobufRDFWriter extends StreamedPacketWriter implements RDFWriter {
	public ProtobufRDFWriter(ProtobufWriter theWriter) {
		// Each writer built this way gets a newly generated id from Cores.uid().
		this(theWriter, Cores.uid());
	}

	public ProtobufRDFWriter(ProtobufWriter theWriter, Core.UID theId) {
		// Fixes the message prototype to BARC.Graph with tag 1; the third constructor lets a
		// caller supply these and the packet factory instead.
		super(theWriter, BARC.Graph.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, RDFTypes.Graph.value(), RDFTypes.Graph.value(), null));
	}

	public ProtobufRDFWriter(ProtobufWriter theWriter, MessageLite thePrototype, int theTag, DefaultBigPacketFactory thePacketFactory) {
		super(theWriter, thePrototype, theTag, thePacketFactory);
	}

	public <T> RDFWriter set(final RioSetting<T> theSetting, final T theValue) {
		// The setting is discarded and the writer returned unchanged, consistent with the empty
		// getSupportedSettings.
		return this;
	}

	@Override
	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.Binary;
	}

	@Override
	public final void startRDF() throws RDFHandlerException {
		// no-op
	}

	@Override
	public final void endRDF() throws RDFHandlerException {
		try {
			// endRDF is the only caller of finish here, so output is completed only if it is
			// called after the last statement; the IOException is rewrapped to fit the Rio
			// signature.
			finish();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleNamespace(final String prefix, final String uri) throws RDFHandlerException {
		// namespaces are not encoded
	}

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		try {
			write(Converters.ToSNARL.toStatement(theStatement));
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleComment(final String comment) throws RDFHandlerException {
		// comments are not encoded
	}

	@Override
	public Collection<RioSetting<?>> getSupportedSettings() {
		return Collections.emptySet();
	}

	@Override
	public RDFWriter setWriterConfig(final WriterConfig theWriterConfig) {
		return this;
	}

	@Override
	public WriterConfig getWriterConfig() {
		// A fresh default config is built on every call, since setWriterConfig stores nothing.
		return new WriterConfig();
	}
}

/*
 * Exposes a byte buffer of compressed-graph BigPacket messages as a repeatable statement source.
 * Every statements() or streams() call opens a new input over the same bytes, with its own lazy
 * iterator. The iterator reads packets only when its current batch is used up. It applies
 * Dictionary packets by replacing its map and decodes CompressedGraph packets into a statement
 * batch. It stops reading after the packet flagged stream-complete. IOExceptions from reading come
 * out as UncheckedIOException.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.InputStreamRawProtobufReader;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.CountingInputStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public final class ProtobufCompressedStatementSource implements StatementSource {

	private final ByteString mBytes;
	/**
	 * Built once, then shared by every iterator this source creates.
	 */
	private final ExtensionRegistry mRegistry;

	public ProtobufCompressedStatementSource(final ByteString theBytes) {
		mBytes = theBytes;
		mRegistry = ExtensionRegistry.newInstance();
		BARC.registerAllExtensions(mRegistry);
	}

	@Override
	public StatementIterator statements() {
		return new ProtobufCompressedStatementIterator(mBytes.newInput(), mRegistry);
	}

	public Resource getContext() {
		// This source never reports a context.
		return null;
	}

	@Override
	public void close() throws IOException {

	}

	public List<RDFStream> streams() {
		// The counting stream is handed to ProtobufRDFStream along with the iterator that reads
		// from it and the total byte count.
		CountingInputStream aInputStream = new CountingInputStream(mBytes.newInput());

		ProtobufCompressedStatementIterator aStatements = new ProtobufCompressedStatementIterator(aInputStream, mRegistry);
		return ImmutableList.<RDFStream>of(new ProtobufRDFStream(aInputStream, aStatements, mBytes.size()));
	}

	private static class ProtobufCompressedStatementIterator extends AbstractStatementIterator {

		private InputStream mInputStream;
		private InputStreamRawProtobufReader<Protocol.BigPacket> mReader;
		/**
		 * Becomes false after the stream-complete packet is read, and after that no more packets
		 * are read.
		 */
		private boolean mMoreGraphs = true;
		/**
		 * Starts empty, so the first hasNext or next triggers a packet read.
		 */
		private Iterator<BARC.CompressedStatement> mStmts = ImmutableSet.<BARC.CompressedStatement>of().iterator();
		private Map<Integer, String> mDict = Maps.newHashMap();

		private ProtobufCompressedStatementIterator(final InputStream theInputStream, final ExtensionRegistry theRegistry) {
			mInputStream = theInputStream;
			mReader = new InputStreamRawProtobufReader<Protocol.BigPacket>(theInputStream, Protocol.BigPacket.getDefaultInstance(), theRegistry);
		}


		@Override
		public void close() {
			try {
				mInputStream.close();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public boolean hasNext() {
			try {
				// This may block to read packets, and it returns false once the stream is complete
				// and no statements are left.
				if (!mStmts.hasNext()) {
					moveToNextGraph();
				}

				return mStmts.hasNext();
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public Statement next() {
			try {
				if (!mStmts.hasNext()) {
					// If the stream is exhausted, mStmts is still empty after this, and
					// mStmts.next() throws NoSuchElementException.
					moveToNextGraph();
				}

				BARC.CompressedStatement aStmt = mStmts.next();
				return Converters.ToSesame.toStatement(aStmt, mDict);
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private void moveToNextGraph() throws IOException {
			// Dictionary packets and empty or null graphs leave mStmts empty, so the loop keeps
			// reading. For example, with [Dictionary, Graph of 2 statements flagged complete], one
			// call reads both packets and ends with 2 statements pending and mMoreGraphs false.
			while (mMoreGraphs && !mStmts.hasNext()) {
				Protocol.BigPacket aCmd = mReader.read();

				if (aCmd.getType() == RDFTypes.CompressedGraph.value()) {
					BARC.CompressedGraph aGraph = PacketUtils.parseDelimitedFrom(aCmd, BARC.CompressedGraph.PARSER);
					if (aGraph != null) {
						mStmts = aGraph.getStatementsList().iterator();
					}
				}
				else if (aCmd.getType() == RDFTypes.Dictionary.value()){
					BARC.Dictionary aResponse = PacketUtils.decode(aCmd, BARC.Dictionary.PARSER);
					mDict = Cores.toIntStringMap(aResponse.getMappingsList());

					// The batch is reset to empty, so the loop goes on to read the graph that this
					// dictionary applies to.
					mStmts = ImmutableSet.<BARC.CompressedStatement>of().iterator();
				}
				else {
					// This surfaces to callers as UncheckedIOException from hasNext or next.
					throw new IOException("Malformed result, non-rdf result found");
				}

				mMoreGraphs = !PacketUtils.isStreamComplete(aCmd);
			}
		}
	}
}

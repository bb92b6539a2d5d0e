/*
 * Presents serialized BARC.Graph messages held in a ByteString as a StatementSource. Each call to
 * statements or streams opens a new input over the same bytes, so iterations don't disturb each
 * other. The private iterator reads one graph at a time through a raw protobuf reader and converts
 * each statement back to Sesame form with Converters.ToSesame as it is requested.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.io.InputStreamRawProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CountingInputStream;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public final class ProtobufStatementSource implements StatementSource {
	private final ByteString mBytes;

	public ProtobufStatementSource(final ByteString theBytes) {
		mBytes = theBytes;
	}

	@Override
	public StatementIterator statements() {
		return new ProtobufStatementIterator(mBytes.newInput());
	}

	public Resource getContext() {
		return null;

	}

	@Override
	public void close() throws IOException {
		// no op
		
	}

	public List<RDFStream> streams() {
		// The iterator reads through this counting wrapper, and the same wrapper plus the total
		// length from mBytes.size() are given to ProtobufRDFStream.
		CountingInputStream aInputStream = new CountingInputStream(mBytes.newInput());
		ProtobufStatementIterator aStatements = new ProtobufStatementIterator(aInputStream);

		return ImmutableList.of(new ProtobufRDFStream(aInputStream, aStatements, mBytes.size()));
	}

	// Reads graphs one at a time from the stream and iterates over their statements
	private static class ProtobufStatementIterator extends AbstractStatementIterator {
		private InputStream mInputStream;

		private ProtobufReader<BARC.Graph> mReader;

		/**
		 * Set to false once the reader returns null, so later calls never read again.
		 */
		private boolean mMoreGraphs = true;

		/**
		 * Starts empty so the first hasNext or next call triggers reading the first graph.
		 */
		private Iterator<BARC.Statement> mStmts = ImmutableSet.<BARC.Statement>of().iterator();

		private ProtobufStatementIterator(InputStream theInputStream) {
			mInputStream = theInputStream;
			mReader = new InputStreamRawProtobufReader<>(theInputStream, BARC.Graph.getDefaultInstance());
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
			// Reads the next graph only when the current one is used up; once the end is reached
			// an empty iterator is installed and this returns false.
			if (!mStmts.hasNext()) {
				moveToNextGraph();
			}

			return mStmts.hasNext();
		}

		@Override
		public Statement next() {
			if (!mStmts.hasNext()) {
				moveToNextGraph();
			}

			// If no graph remained, mStmts is empty and this next throws NoSuchElementException,
			// as the Iterator contract requires.
			BARC.Statement aStmt = mStmts.next();
			return Converters.ToSesame.toStatement(aStmt);
		}

		private void moveToNextGraph() {
			try {
				if (!mMoreGraphs) {
					return;
				}

				BARC.Graph aGraph = mReader.read();
				if (aGraph == null) {
					mMoreGraphs = false;
					mStmts = ImmutableSet.<BARC.Statement>of().iterator();
				}
				else {
					mStmts = aGraph.getStatementsList().iterator();
				}
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}

/*
 * Turns a message stream into an iterator of RDF statements, decoding protobuf messages lazily
 * whenever the local queue runs dry. Graph messages are converted directly. A Dictionary message
 * is read together with the message after it, and that message's compressed statements are
 * expanded with the dictionary's integer-to-string lookup. Decoded statements wait in a FIFO
 * queue, so a message holding many statements is handed out one statement per call. namespaces()
 * always returns an empty list.
 */
package com.selrobex.barc.rdf;

import com.selrobex.barc.BarcException;
import com.selrobex.barc.Converters;
import com.selrobex.barc.message.AbstractStreamIterator;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.StatementIterator;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.Queue;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * A statement iterator over a {@link MessageStream}
 * </p>
 *
 *
 */
public final class StreamStatementIterator extends AbstractStreamIterator<Statement> implements StatementIterator {

	/**
	 * Statements decoded from a message but not yet returned. The queue is drained before another
	 * message is taken, which keeps stream order.
	 */
	private final Queue<Statement> mCachedStatements = Lists.newLinkedList();

	public StreamStatementIterator(MessageStream theStream) {
		super(theStream);
	}

	public Iterable<Namespace> namespaces() {
		return ImmutableList.of();
	}

	@Override
	public void close() throws BarcException {
		super.close();

		// Drops any statements that were decoded but never returned.
		mCachedStatements.clear();
	}

	@Override
	protected Statement computeNext() throws BarcException {
		if (!mCachedStatements.isEmpty()) {
			return mCachedStatements.remove();
		}
		else if (mStream.isFinished()) {
			return endOfData();
		}

		try {
			MessageLite aMsg = mStream.take();

			// A null take ends iteration even when isFinished reported false.
			if (aMsg == null) {
				return endOfData();
			}

			// This call may consume a second message from the stream when the first is a
			// Dictionary.
			queueStatements(aMsg);

			// A message that yields no statements is skipped and the next message is read.
			return mCachedStatements.isEmpty() ? computeNext() : mCachedStatements.remove();
		}
		catch (Exception ex) {
			// A BarcException is rethrown unchanged; any other exception is wrapped once, so
			// callers only ever see BarcException.
			Throwables.propagateIfInstanceOf(ex, BarcException.class);
			throw new BarcException(ex);
		}
	}

	/**
	 * Appends the statements carried by one message to the queue. A message of any other type adds
	 * nothing, so computeNext moves on to the next message.
	 */
	private void queueStatements(MessageLite theMsg) throws Exception {
		if (theMsg instanceof BARC.Graph) {
			((BARC.Graph) theMsg).getStatementsList()
				           .stream()
				           .map(Converters.ToSesame.toStatementFunction())
				           .forEach(mCachedStatements::add);
		}
		else if (theMsg instanceof BARC.Dictionary) {
			BARC.Dictionary aDictResponse = (BARC.Dictionary) theMsg;
			// The lookup is local and applies only to the message taken next; it is not kept for
			// later messages.
			final Map<Integer, String> aLookup = Cores.toIntStringMap(aDictResponse.getMappingsList());

			MessageLite aMsg = mStream.take();

			// if there's no more messages, bail.
			if (aMsg == null) {
				return;
			}

			// Only a CompressedGraph is expanded with the lookup; any other message taken here is
			// consumed without producing statements.
			if (aMsg instanceof BARC.CompressedGraph) {
				((BARC.CompressedGraph) aMsg).getStatementsList()
					.stream()
		          .map(Converters.ToSesame.toStatementFunction(aLookup))
		          .forEach(mCachedStatements::add);
			}

		}
	}

}

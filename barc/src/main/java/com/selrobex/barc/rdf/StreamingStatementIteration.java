/*
 * Turns a stream of graph messages into statements, one per call. Plain graph messages are
 * converted directly. A dictionary message is followed by a compressed graph whose statements are
 * decoded through that dictionary's integer-to-string lookup. Converted statements wait in a queue
 * that is drained before the stream is read again, so one message can supply many results.
 */
package com.selrobex.barc.rdf;

import com.selrobex.barc.BarcException;
import com.selrobex.barc.Converters;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.StreamIteration;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.Queue;

import org.openrdf.model.Statement;

public final class StreamingStatementIteration extends StreamIteration<Statement, BarcException> implements StatementIteration<BarcException> {
    /**
     * Statements converted from the last message read but not yet returned.
     */
    private final Queue<Statement> mCachedStatements = Lists.newLinkedList();

    public StreamingStatementIteration(final MessageStream theStream) {
        super(theStream);
    }

    @Override
    public void close() throws BarcException {
        super.close();
        mCachedStatements.clear();
    }

    @Override
    protected Statement computeNext() throws BarcException {
        if (!mCachedStatements.isEmpty()) {
            return mCachedStatements.remove();
        }

        // The queue is drained before this check, so statements already buffered are still
        // returned after the stream reports it is finished.
        if (mStream.isFinished()) {
            return endOfData();
        }
        else {

            try {
                MessageLite aMsg = mStream.take();

                // A null from take is treated as the end of the stream.
                if (aMsg == null) {
                    return endOfData();
                }

                queueStatements(aMsg);

                // A message that yields no statements is skipped and the next message is read.
                return mCachedStatements.isEmpty() ? computeNext() : mCachedStatements.remove();
            }
            catch (Exception e) {
                // A BarcException is rethrown unchanged; any other exception is wrapped in one.
                Throwables.propagateIfInstanceOf(e, BarcException.class);
                throw new BarcException(e);
            }
        }
    }

    private void queueStatements(MessageLite theMsg) throws Exception {

        if (theMsg instanceof BARC.Graph) {
            Iterables.addAll(mCachedStatements, Iterables.transform(((BARC.Graph) theMsg).getStatementsList(), Converters.ToSesame.toStatementFunction()));
        }
        else if (theMsg instanceof BARC.Dictionary) {
            final BARC.Dictionary aDictResponse = (BARC.Dictionary) theMsg;
            final Map<Integer, String> aLookup = Cores.toIntStringMap(aDictResponse.getMappingsList());

            // a dictionary is followed by the compressed graph it decodes
            final MessageLite aMsg = mStream.take();

            // The dictionary is used only for the message right after it; if that message is null
            // or is not a compressed graph, nothing is queued and the caller reads on.
            if (aMsg == null) {
                return;
            }
            else if (aMsg instanceof BARC.CompressedGraph) {
                Iterables.addAll(mCachedStatements, Iterables.transform(((BARC.CompressedGraph) aMsg).getStatementsList(),
                                                              Converters.ToSesame.toStatementFunction(aLookup)));
            }
        }
    }
}

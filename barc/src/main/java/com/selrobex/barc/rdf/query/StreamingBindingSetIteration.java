/*
 * Turns a stream of query-result messages into binding sets. The first call to computeNext or
 * getBindingNames reads ahead until the select result with the variable names arrives, buffering
 * tuples and dictionaries seen earlier. Later messages are converted one at a time using those
 * names. Compressed tuples are decoded through the integer-to-string dictionary sent before them.
 * Converted binding sets wait in a queue that is drained before the stream is read again.
 */
package com.selrobex.barc.rdf.query;

import com.selrobex.barc.Converters;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.StreamIteration;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.query.BindingSetIteration;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;

public final class StreamingBindingSetIteration extends StreamIteration<BindingSet, QueryEvaluationException> implements BindingSetIteration<QueryEvaluationException> {
    /**
     * Variable names from the select result; null until the header has been read, and that null is
     * what triggers the header read exactly once.
     */
    private List<String> mBindings = null;
    private final Queue<BindingSet> mCachedBindings = Lists.newLinkedList();
    /**
     * Dictionary for decoding compressed tuples after the header; each new dictionary message
     * replaces it rather than adding to it.
     */
    private Map<Integer, String> mDict = Maps.newHashMap();

    public StreamingBindingSetIteration(final MessageStream theStream) {
        super(theStream);
    }

    @Override
    protected BindingSet computeNext() throws QueryEvaluationException {
        try {
            if (mBindings == null) {
                setBindingsFromStream();
            }
            if (!mCachedBindings.isEmpty()) {
                return mCachedBindings.remove();
            }

            MessageLite aMsg = mStream.take();

            if (aMsg == null) {
                return endOfData();
            }

            queueBindingSets(aMsg);

            // A message that yields no binding sets makes this recurse to read the next one;
            // mBindings is already set, so the header is not read again.
            return mCachedBindings.isEmpty() ? computeNext() : mCachedBindings.remove();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);
            throw new QueryEvaluationException(e);
        }
    }

    @Override
    public void close() throws QueryEvaluationException {
        super.close();
        mDict.clear();
        mCachedBindings.clear();
    }

    public List<String> getBindingNames() {
        if (mBindings == null) {

            try {
                setBindingsFromStream();
            }
            catch (Exception e) {
                // Any failure while reading the header leaves an empty name list, and because
                // mBindings is then non-null, later calls do not retry the read.
                mBindings = Collections.emptyList();
            }
        }

        return mBindings;
    }

    private void setBindingsFromStream() throws Exception {
        List<BARC.LiteBindingSet> aLocalBindings = null;
        List<BARC.CompressedBindingSet> aLocalCompressedBindings = null;

        // Starts from the current dictionary's entries and merges every dictionary seen before the
        // header into this local map, which decodes only the compressed tuples buffered here.
        Map<Integer, String> aDict = Maps.newHashMap(mDict);

        // read until the variable names arrive, buffering any tuples and dictionaries seen before them
        while (mBindings == null) {
            // Messages of any other type that arrive before the header are read and dropped.
            MessageLite aObj = mStream.take();
            if (aObj == null) {
                // The stream ended before any header, so the result has no variable names; tuples
                // already buffered are still queued with the empty list.
                mBindings = Collections.emptyList();
                break;
            }
            if (aObj instanceof BARC.SelectResult) {
                mBindings = ImmutableList.copyOf(((BARC.SelectResult) aObj).getVariablesList());
                continue;
            }
            else if (aObj instanceof BARC.Tuples) {
                List<BARC.LiteBindingSet> aList = ((BARC.Tuples) aObj).getBindingSetsList();
                if (aLocalBindings == null) {
                    aLocalBindings = Lists.newArrayListWithExpectedSize(aList.size());
                }
                aLocalBindings.addAll(aList);
                continue;
            }
            else if (aObj instanceof BARC.Dictionary) {
                aDict.putAll(Cores.toIntStringMap(((BARC.Dictionary) aObj).getMappingsList()));
                continue;
            }
            else if (aObj instanceof BARC.CompressedTuples) {
                List<BARC.CompressedBindingSet> aList = ((BARC.CompressedTuples) aObj).getBindingSetsList();
                if (aLocalCompressedBindings == null) {
                    aLocalCompressedBindings = Lists.newArrayListWithExpectedSize(aList.size());
                }
                aLocalCompressedBindings.addAll(aList);
            }
        }

        if (mBindings == null) {
            throw new QueryEvaluationException("Could not get bindings");
        }

        // Buffered plain tuples are queued before buffered compressed ones, whatever order they
        // arrived in.
        if (aLocalBindings != null) {
            Iterables.addAll(mCachedBindings, Iterables.transform(aLocalBindings, Converters.ToSesame.toBindingSetFunction(mBindings)));
        }
        if (aLocalCompressedBindings != null) {
            Iterables.addAll(mCachedBindings, Iterables.transform(aLocalCompressedBindings, Converters.ToSesame.toBindingSetFunction(mBindings, aDict)));
        }

    }

    private void queueBindingSets(MessageLite theMsg) throws QueryEvaluationException {
        if (theMsg instanceof BARC.Tuples) {
            Iterables.addAll(mCachedBindings, Iterables.transform(((BARC.Tuples) theMsg).getBindingSetsList(), Converters.ToSesame.toBindingSetFunction(mBindings)));
        }
        else if (theMsg instanceof BARC.Dictionary) {
            // The dictionary applies to the message that follows it, so that message is read and
            // queued straight away.
            mDict = Cores.toIntStringMap(((BARC.Dictionary) theMsg).getMappingsList());

            try {
                // A null from take here matches no branch and ends in the unsupported-type
                // exception.
                queueBindingSets(mStream.take());
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, QueryEvaluationException.class);

                throw new QueryEvaluationException(e);
            }
        }
        else if (theMsg instanceof BARC.CompressedTuples) {
            Iterables.addAll(mCachedBindings, Iterables.transform(((BARC.CompressedTuples) theMsg).getBindingSetsList(), Converters.ToSesame.toBindingSetFunction(mBindings, mDict)));
        }
        else {
            // Any other message type after the header, including a second select result, is
            // rejected.
            throw new QueryEvaluationException("Unknown or unsupported message type");
        }
    }
}

/*
 * Turns a message stream into SPARQL binding sets. The first call to computeNext or
 * getBindingNames reads messages until a SelectResult supplies the variable names. Tuples,
 * compressed tuples and dictionaries that arrive before that header are buffered and converted
 * once the names are known. After the header, each message is converted as it is taken: plain
 * tuples directly, and compressed tuples through the most recent dictionary. Results wait in a
 * FIFO queue and are returned one per call, with failures surfaced as QueryEvaluationException.
 */
package com.selrobex.barc.rdf.query;

import com.selrobex.barc.Converters;
import com.selrobex.barc.message.AbstractStreamIterator;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.rdf.query.BindingSetIterator;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.MessageLite;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;

/**
 * Turn a {@link MessageStream} into a stream of SPARQL {@link BindingSet}s.
 * </p>
 *
 *
 */
public final class StreamingBindingSetIterator extends AbstractStreamIterator<BindingSet> implements BindingSetIterator {

	/**
	 * Variable names from the SelectResult header. The field is null until the header is read, and
	 * becomes an empty list if the stream ends, or getBindingNames fails, before a header arrives.
	 */
	private List<String> mBindings = null;

	private final Queue<BindingSet> mCachedBindings = Lists.newLinkedList();

	/**
	 * Dictionary used for compressed tuples after the header. Each Dictionary message replaces it
	 * wholesale rather than merging into it.
	 */
	private Map<Integer, String> mDict = Maps.newHashMap();

    /**
     * Create an iterator over the specified {@code theStream}.
     *
     * @param theStream the stream to iterate over
     */
	public StreamingBindingSetIterator(MessageStream theStream) {
		super(theStream);
	}

	@Override
	protected BindingSet computeNext() throws QueryEvaluationException {
		try {
			// The header must be read before any tuple conversion, because every converter needs
			// mBindings.
			if (mBindings == null) {
				setBindingsFromStream();
			}

			// if we still have bindings in our queue, pop one of those off
			if (!mCachedBindings.isEmpty()) {
				return mCachedBindings.remove();
			}

			// otherwise see if the internal stream has more messages
			final MessageLite aMsg = mStream.take();

			if (aMsg == null) {
				return endOfData();
			}

			queueBindingSets(aMsg);

			// When a message produced no binding sets, for example an empty Tuples message, the
			// next message is taken recursively.
			return mCachedBindings.isEmpty() ? computeNext() : mCachedBindings.remove();
		}
		catch (Exception ex) {
			// Rethrows a QueryEvaluationException unchanged and wraps anything else, so callers
			// see one exception type.
			Throwables.propagateIfInstanceOf(ex, QueryEvaluationException.class);
			throw new QueryEvaluationException(ex);
		}
	}

	@Override
	public void close() throws QueryEvaluationException {
		super.close();
		mDict.clear();
		mCachedBindings.clear();
	}

	@Override
	public List<String> getBindingNames() {
		if (mBindings == null) {
			try {
				setBindingsFromStream();
			}
			catch (Exception e) {
				// A failure while reading the header leaves the names empty instead of throwing.
				// Later computeNext calls then skip the header read.
				mBindings = Collections.emptyList();
			}
		}

		return mBindings;
	}

	private void setBindingsFromStream() throws Exception {
        // Tuples seen before the header are only collected here; they can be converted only after
        // the loop, once the variable names exist.
        List<BARC.LiteBindingSet> aLocalBindings = null;
		List<BARC.CompressedBindingSet> aLocalCompressedBindings = null;

		// Dictionaries seen before the header accumulate in this local copy. The copy is used only
		// for the buffered compressed tuples; mDict is not updated.
		Map<Integer, String> aDict = Maps.newHashMap(mDict);

		while (mBindings == null) {
			MessageLite aObj = mStream.take();

			// If the stream ends before a header arrives, the names become an empty list and the
			// loop stops.
			if (aObj == null) {
				mBindings = Collections.emptyList();
				break;
			}

			if (aObj instanceof BARC.SelectResult) {
				// Setting mBindings ends the loop. Messages after the header are left in the
				// stream for computeNext.
				mBindings = ImmutableList.copyOf(((BARC.SelectResult) aObj).getVariablesList());
			}
			else if (aObj instanceof BARC.Tuples) {
				List<BARC.LiteBindingSet> aList = ((BARC.Tuples) aObj).getBindingSetsList();

				if (aLocalBindings == null) {
					aLocalBindings = Lists.newArrayListWithExpectedSize(aList.size());
				}

				aLocalBindings.addAll(aList);
			}
            else if (aObj instanceof BARC.Dictionary) {
                aDict.putAll(Cores.toIntStringMap(((BARC.Dictionary) aObj).getMappingsList()));
            }
			else if (aObj instanceof BARC.CompressedTuples) {
				List<BARC.CompressedBindingSet> aList = ((BARC.CompressedTuples)aObj).getBindingSetsList();

				if (aLocalCompressedBindings == null) {
					aLocalCompressedBindings = Lists.newArrayListWithExpectedSize(aList.size());
				}

				aLocalCompressedBindings.addAll(aList);
			}
		}

		if (mBindings == null) {
			throw new QueryEvaluationException("Could not get bindings");
		}

		if (aLocalBindings != null) {
			// All buffered plain tuples are queued before all buffered compressed tuples, whatever
			// order they arrived in.
			aLocalBindings.stream().map(Converters.ToSesame.toBindingSetFunction(mBindings)).forEach(mCachedBindings::add);
		}

		if (aLocalCompressedBindings != null) {
			aLocalCompressedBindings.stream().map(Converters.ToSesame.toBindingSetFunction(mBindings, aDict)).forEach(mCachedBindings::add);
		}
	}

	/**
	 * Converts one post-header message. A null message adds nothing, and any unrecognised type
	 * raises an error.
	 */
	private void queueBindingSets(MessageLite theMsg) throws QueryEvaluationException {
		if (theMsg instanceof BARC.Tuples) {
			((BARC.Tuples) theMsg).getBindingSetsList()
				           .stream()
				           .map(Converters.ToSesame.toBindingSetFunction(mBindings))
				           .forEach(mCachedBindings::add);
		}
        else if (theMsg instanceof BARC.Dictionary) {
            // Replaces the whole dictionary, so ids from earlier dictionaries no longer resolve.
            mDict = Cores.toIntStringMap(((BARC.Dictionary) theMsg).getMappingsList());

			try {
				// Handles the following message at once. In a run of dictionaries, each one
				// replaces the previous, and only the last applies to the next compressed tuples.
				queueBindingSets(mStream.take());
			}
            catch (Exception ex) {
                Throwables.propagateIfInstanceOf(ex, QueryEvaluationException.class);
				throw new QueryEvaluationException(ex);
            }
        }
        else if (theMsg instanceof BARC.CompressedTuples) {
            ((BARC.CompressedTuples)theMsg).getBindingSetsList()
                                           .stream()
                                           .map(Converters.ToSesame.toBindingSetFunction(mBindings, mDict))
                                           .forEach(mCachedBindings::add);
        }
        else if (theMsg != null) {
			throw new QueryEvaluationException("Unknown or unsupported message type");
		}
	}
}

/*
 * Base for iterations that pull messages from a shared MessageStream; it reports no namespaces,
 * and closing it also closes the stream.
 */
package com.selrobex.barc.message;

import com.selrobex.common.iterations.AbstractIteration;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;

public abstract class StreamIteration<T, E extends Exception> extends AbstractIteration<T, E> {
    protected final MessageStream mStream;

    protected StreamIteration(final MessageStream theStream) {
        mStream = theStream;
    }

    public Iterable<Namespace> namespaces() {
        return ImmutableList.of();
    }

    @Override
    public void close() throws E {
        try {
            super.close();
        } finally {
            // Runs in finally so the stream is closed even when the parent close throws.
            mStream.close();
        }
    }
}

package com.selrobex.barc.message;

import com.selrobex.barc.Protocol;
import com.google.common.annotations.Beta;
import com.google.protobuf.MessageLite;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * <p>Provides an abstraction over provided streams.  These operations are intended to be used in a single-writer, single-reader manner and are not guaranteed to work correctly if multiple readers attempt to read concurrently from the stream.</p>
 */
public interface MessageStream extends AutoCloseable {

    /**
     * The shared default packet is the end-of-stream marker, compared by identity; a packet built
     * separately with default values does not count as EOS.
     */
    public static final Protocol.BigPacket EOS = Protocol.BigPacket.getDefaultInstance();

    public MessageLite take() throws Exception;

    public boolean isFinished();

    public void offer(Protocol.BigPacket theBigPacket);

    /**
     * Records the failure only; it is thrown when the reader next takes, so callers usually also
     * offer EOS.
     */
    public void offerException(Throwable theThrowable);

    @Override
    public void close();

    /**
     * Number of queued items, which may include the EOS marker.
     */
    public int size();

    public int remainingCapacity();

    /**
     * <p>Adds a listener predicate.  When the stream changes this predicate will be evaluated.  If the predicate returns true the function is invoked.</p>
     *
     * <p>
     * Note: Implementations are not allowed to evaluate the predicate or call the function on the thread that invokes this method.  They must trigger evaluation and invocation of the predicate to occur asynchronously.
     * </p>
     */
    @Beta
    public void invokeWhen(Consumer<MessageStream> theFunction, Predicate<MessageStream> thePredicate);
}

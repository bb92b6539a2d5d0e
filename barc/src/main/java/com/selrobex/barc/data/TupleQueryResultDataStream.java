/*
 * Streams an openrdf TupleQueryResult as BigPacket values. The first packet is a SelectResult
 * listing the binding names, followed by packets of LiteBindingSet messages, one per result row,
 * packed by AbstractDataStream under tag 1 with the BARC.Tuples default instance as prototype.
 * close closes the underlying result.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.query.TupleQueryResultIterator;
import com.google.protobuf.MessageLite;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;

public final class TupleQueryResultDataStream extends AbstractDataStream {

    private final TupleQueryResult mResult;

    /**
     * Binding names in the order each row's bindings are written; also sent in the header packet.
     */
    private final List<String> mVars;

    public TupleQueryResultDataStream(TupleQueryResult theResult, List<String> theBindingNames, DefaultBigPacketFactory theFactory) {
        super(toIter(theResult, theBindingNames), BARC.Tuples.getDefaultInstance(), 1, theFactory);

        mResult = theResult;
        mVars = theBindingNames;
    }

    private static Iterator<MessageLite> toIter(final TupleQueryResult theResult, final List<String> theBindingNames) {
        return Iterators2.transform(new TupleQueryResultIterator(theResult), new Function<BindingSet, MessageLite>() {
            // One builder serves all rows; clearBindings resets it and build returns a separate
            // message, so earlier rows stay unchanged.
            private final BARC.LiteBindingSet.Builder mBuilder = BARC.LiteBindingSet.newBuilder();

            @Override
            public MessageLite apply(BindingSet theBindingSet) {
                mBuilder.clearBindings();

                for (String aVar : theBindingNames) {
                    Value aValue = theBindingSet.getValue(aVar);
                    // Positional encoding: for variables [x, y] and a row binding only y, bindings
                    // become [VALUE_NULL, value of y], so each row has one entry per variable.
                    mBuilder.addBindings(aValue != null ? Converters.ToSNARL.toValue(aValue) : Converters.ToSNARL.VALUE_NULL);
                }

                return mBuilder.build();
            }
        });
    }

    public static TupleQueryResultDataStream create(TupleQueryResult theResult, DefaultBigPacketFactory theFactory) throws QueryEvaluationException {
        return new TupleQueryResultDataStream(theResult, theResult.getBindingNames(), theFactory);
    }

    @Override
    public void close() {
        AdunaIterations.closeQuietly(mResult);
    }

    @Override
    protected void writeHeader() {
        // Sent with end-of-sequence false and queued through writeImmediately ahead of any row
        // packet, since computeNext calls writeHeader before pulling rows.
        Protocol.BigPacket aStartResponse = PacketUtils.streamPacket(mPacketFactory.getId(), mPacketFactory.getType(), RDFTypes.SelectResult.value(), mPacketFactory.getContext(),
                                                            BARC.SelectResult.newBuilder().addAllVariables(mVars).build());
        try {
            writeImmediately(aStartResponse);
        } catch (Exception e) {
            throw new TupleQueryResultHandlerException(e);
        }
    }
}

/*
 * Streams RDF statements as BigPacket values by converting each statement with
 * Converters.ToSNARL.toStatement and letting AbstractDataStream pack them under field tag 1 with
 * the BARC.Graph default instance as prototype. Input is either a StatementSource or a
 * GraphQueryResult; close releases the converted iterator together with the source.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Converters;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.base.AutoCloseables;
import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.util.Iterator;

import org.openrdf.query.GraphQueryResult;

public final class RDFDataStream extends AbstractDataStream {
    /**
     * Kept here as well because the base class's iterator is private and close needs it.
     */
    private final Iterator<MessageLite> mIter;
    private final Closeable mSource;

    private RDFDataStream(StatementSource theSource, Iterator<MessageLite> theIter, DefaultBigPacketFactory theFactory) {

        super(theIter, BARC.Graph.getDefaultInstance(), 1, theFactory);

        mSource = theSource;
        mIter = theIter;
    }

    public static RDFDataStream create(StatementSource theSource, DefaultBigPacketFactory theDefaultBigPacketFactory) {
        Iterator<MessageLite> aIter = Iterators2.transform(theSource.statements(), Converters.ToSNARL::toStatement);
        return new RDFDataStream(theSource, aIter, theDefaultBigPacketFactory);
    }

    public static RDFDataStream create(final GraphQueryResult theQueryResult, DefaultBigPacketFactory theFactory) throws Exception {
        Iterator<MessageLite> aIter = Iterators2.transform(new GraphQueryResultIterator(theQueryResult), Converters.ToSNARL::toStatement);
        // No StatementSource exists for a query result, so mSource is null for streams built this
        // way.
        return new RDFDataStream(null, aIter, theFactory);
    }

    @Override
    protected void writeHeader() {
        // Adds nothing to the base behaviour, so no header packet precedes the statements.
        super.writeHeader();
    }

    @Override
    public void close() {
        AutoCloseables.close(mIter, mSource);
    }
}

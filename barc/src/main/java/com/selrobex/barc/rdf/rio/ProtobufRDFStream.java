/*
 * Exposes an already prepared StatementIterator as an RDFStream, replaying its statements into a
 * handler and reporting progress. A CountingInputStream supplies the bytes consumed so far, and
 * the length given at construction supplies the total size and a rough statement count.
 */
package com.selrobex.barc.rdf.rio;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.io.CountingInputStream;

import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

class ProtobufRDFStream implements RDFStream {

    /**
     * Total byte length supplied by the caller; it is used for length and estimatedCount, not
     * checked against the input.
     */
    private final long mLength;

    private CountingInputStream mInputStream;

    private StatementIterator mStatements;

    ProtobufRDFStream(CountingInputStream theInputStream, StatementIterator theStatements, long theLength) {
        mInputStream = theInputStream;
        mStatements = theStatements;
        mLength = theLength;
    }

    @Override
    public void close() throws IOException {
        // Closing the iterator also closes the input stream it reads.
        mStatements.close();
    }

    @Override
    public void parse(RDFHandler theHandler) throws IOException, RDFParseException, RDFHandlerException {
        // parse takes statements from the iterator in order, between startRDF and endRDF.
        theHandler.startRDF();

        while (mStatements.hasNext()) {
            theHandler.handleStatement(mStatements.next());
        }

        theHandler.endRDF();
    }

    @Override
    public boolean hasContext() {
        // Reports context support while getContext gives no stream-wide context.
        return true;
    }

    @Override
    public Resource getContext() {
        return null;
    }

    @Override
    public String getName() {
        // toString is not overridden, so the name is Object's default: the class name and an
        // identity hash.
        return toString();
    }

    @Override
    public long bytesRead() {
        // Bytes read so far from the counting stream; together with length this gives progress.
        return mInputStream.getCount();
    }

    @Override
    public long length() {
        return mLength;
    }

    @Override
    public long estimatedCount() {
        // Integer division that truncates. For example, with a divisor of 100, a 1050-byte stream
        // gives an estimate of 10.
        return mLength / RDFStreams.BYTE_PER_STATEMENT;
    }
}

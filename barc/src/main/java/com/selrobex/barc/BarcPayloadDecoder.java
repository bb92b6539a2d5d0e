/*
 * Parses a BigPacket's payload into the protobuf message for its type number without building any
 * RDF objects. canDecode and decode accept the same thirteen types. Types 50, 51, 52, 53, 59, 60
 * and 64 are read length-delimited and the rest as a plain message, and I/O failures become
 * DecodingException.
 */
package com.selrobex.barc;

import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protocols.DecodingException;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.MessageLite;

import java.io.IOException;

/**
 * <p>Implementation of a {@link PayloadDecoder} which will decode the popular BARC
 * data types.</p>
 *
 */
public final class BarcPayloadDecoder implements PayloadDecoder {

    /**
     * This set must stay in step with the switch in decode, because a type listed here with no
     * case there would pass canDecode and then fail.
     */
    private ImmutableSet<Integer> VALUE_RANGE = ImmutableSet.of(
        54,
        50,
        51,
        55,
        58,
        59,
        53,
        52,
        60,
        64,
        65,
        66,
        67);

    @Override
    public boolean canDecode(final Protocol.BigPacket theBigPacket) {
        return VALUE_RANGE.contains(theBigPacket.getType());
    }

    @Override
    public MessageLite decode(final Protocol.BigPacket thePacket) throws DecodingException {
        try {
            switch (thePacket.getType()) {
                case 51:
                case 50:
                case 64:
                    // Graph-bearing types are framed length-delimited, so the parser reads the
                    // size prefix before the message.
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.Graph.PARSER );
                case 52:
                case 60:
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.CompressedGraph.PARSER );
                case 59:
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.CompressedTuples.PARSER );
                case 54:
                    // Single-message payloads are parsed whole, with no length prefix.
                    return PacketUtils.decode(thePacket, BARC.AskResult.PARSER );
                case 65:
                    return PacketUtils.decode(thePacket, BARC.Resource.PARSER );
                case 55:
                    return PacketUtils.decode(thePacket, BARC.SelectResult.PARSER );
                case 58:
                    return PacketUtils.decode(thePacket, BARC.Dictionary.PARSER );
                case 53:
                    return PacketUtils.parseDelimitedFrom(thePacket, BARC.Tuples.PARSER );
                case 66:
                    return PacketUtils.decode(thePacket, BARC.RDFFileReference.PARSER );
                case 67:
                    return PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER);
                default:
                    // Unreachable for the types in VALUE_RANGE, since each of them has a case
                    // above.
                    throw new DecodingException("Unknown or unsupported packet type: " + thePacket.getType());
            }
        }
        catch (IOException e) {
            // I/O failures while parsing are rethrown as DecodingException with the original
            // cause.
            throw new DecodingException(e);
        }
    }
}

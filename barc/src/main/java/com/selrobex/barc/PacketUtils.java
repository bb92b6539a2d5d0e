/*
 * Static helpers that build and read Protocol.BigPacket values. The public packet and streamPacket
 * methods funnel through the private packetBuilder overloads, which turn a protobuf message into
 * bytes, bytes into a ByteString, and then set id, message type, datatype, payload and optional
 * context; error builds its packet directly. The overloads differ mainly in whether the
 * end-of-sequence flag is set to true, set to false, taken from the caller, or left unset. The
 * read side exposes the payload as a stream or parses it with a supplied protobuf Parser, either
 * as a whole message or as a varint-length-prefixed one.
 */
package com.selrobex.barc;

import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

public final class PacketUtils {

    /**
     * 2^24 = 16,777,216 bytes, since the frame size field is 3 bytes; AbstractDataStream and
     * BinaryDataStream subtract 1024 from it for their packet limits.
     */
    public static final int MAX_PACKET_SIZE = ProtocolConstants.MAX_FRAME_SIZE_IN_BYTES;

    /**
     * Return true if this {@link Protocol.BigPacket} is complete, ie it is the last message in the stream.
     * @param theBigPacket The packet to check.
     * @return If this is the end of the stream.
     */
    public static boolean isStreamComplete(Protocol.BigPacket theBigPacket) {
        // Both checks are needed: a packet whose end-of-sequence flag was never set counts as not
        // complete whatever the field's default, so packets from the overloads that leave the flag
        // unset read as mid-stream.
        return theBigPacket.hasEndOfSequence() && theBigPacket.getEndOfSequence();
    }

    /**
     * Wraps the error code and text in an ErrorMessage and delegates to the overload below.
     */
    public static Protocol.BigPacket error(Core.UID theId, int theError, String theMessage) {
        return error(theId, Protocol.ErrorMessage.newBuilder()
                                         .setError(theError).setMessage(theMessage).build());
    }

    /**
     * Error packets carry the ErrorType value in both messageType and type, always mark end of
     * sequence and carry no context; the payload is the serialized ErrorMessage, or zero bytes if
     * it is null.
     */
    public static Protocol.BigPacket error(Core.UID theId, Protocol.ErrorMessage theMessage) {
        return Protocol.BigPacket.newBuilder()
                        .setId(theId)
                        .setMessageType(PrimitiveTypes.ErrorType.value())
                        .setType(PrimitiveTypes.ErrorType.value())
                        .setEndOfSequence(true)
                        .setPayload(ByteString.copyFrom(encode(theMessage)))
                        .build();
    }

    /**
     * Serializes the message, with null giving zero bytes, and passes the bytes down the chain.
     */
    private static <T extends MessageLite> Protocol.BigPacket.Builder packetBuilder(Core.UID theId,
                                                                           Protocol.ConnectionContext theContext,
                                                                           int theMessageType,
                                                                           int theType,
                                                                           T theCommand) {
        return packetBuilder(theId, theContext, theMessageType, theType, encode(theCommand));
    }

    /**
     * Null and zero-length arrays both become ByteString.EMPTY, so no copy is made for them; other
     * arrays are copied into a new ByteString.
     */
    private static Protocol.BigPacket.Builder packetBuilder(Core.UID theId,
                                                   Protocol.ConnectionContext theContext,
                                                   int theMessageType,
                                                   int theType,
                                                   byte[] theBytes) {
        return packetBuilder(theId, theContext, theMessageType, theType,
                             theBytes == null || theBytes.length == 0 ? ByteString.EMPTY : ByteString.copyFrom(theBytes));
    }

    /**
     * Last step of the chain: a null id throws NullPointerException, a null payload still becomes
     * ByteString.EMPTY because callers may pass a ByteString directly, and a null context leaves
     * that field unset. The builder is returned so callers can set the end-of-sequence flag before
     * build.
     */
    private static Protocol.BigPacket.Builder packetBuilder(Core.UID theId,
                                                   Protocol.ConnectionContext theContext,
                                                   int theMessageType,
                                                   int theType,
                                                   ByteString theBytes) {
        Preconditions.checkNotNull(theId);

        Protocol.BigPacket.Builder aBuilder = Protocol.BigPacket.newBuilder()
                                                       .setId(theId)
                                                       .setMessageType(theMessageType)
                                                       .setType(theType);

        if (theBytes == null) {
            aBuilder.setPayload(ByteString.EMPTY);
        }
        else {
            aBuilder.setPayload(theBytes);
        }

        if (theContext != null) {
            aBuilder.setContext(theContext);
        }

        return aBuilder;
    }

    public static Protocol.BigPacket packet(Core.UID theId,
                                   int theMessageType,
                                   int theDatatype,
                                   Protocol.ConnectionContext theContext) {
        // The cast selects the byte[] overload; the packet has an empty payload and its
        // end-of-sequence flag is left unset.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, (byte[])null).build();
    }

    public static <T extends MessageLite> Protocol.BigPacket packet(Core.UID theId,
                                                                                         int theMessageType,
                                                                                         int theDatatype,
                                                                                         Protocol.ConnectionContext theContext,
                                                                                         T theCommand) {
        // End-of-sequence is left unset here, so isStreamComplete reports false for this packet.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).build();
    }

    public static <T extends MessageLite> Protocol.BigPacket packet(Core.UID theId,
                                                                                         int theMessageType,
                                                                                         int theDatatype,
                                                                                         Protocol.ConnectionContext theContext,
                                                                                         boolean theEndOfStream,
                                                                                         T theCommand) {
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(theEndOfStream).build();
    }

    public static Protocol.BigPacket packet(Core.UID theId,
                                                         int theMessageType,
                                                         int theDatatype,
                                                         Protocol.ConnectionContext theContext,
                                                         byte[] theCommand) {
        // Always marks end of sequence, unlike the MessageLite overload without a flag.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(true).build();
    }

    public static <T extends MessageLite> Protocol.BigPacket streamPacket(Core.UID theId, int theMessageType, int theDatatype,
                                                                                               Protocol.ConnectionContext theContext, T theCommand) {
        // Marks a non-final packet of a stream, as TupleQueryResultDataStream uses for its header
        // packet.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(false).build();
    }

    public static Protocol.BigPacket streamPacket(Core.UID theId, int theMessageType, int theDatatype,
                                                               Protocol.ConnectionContext theContext, byte[] theCommand) {
        return packetBuilder(theId, theContext, theMessageType, theDatatype, theCommand).setEndOfSequence(false).build();
    }

    /**
     * Routes by theEndOfStream: true goes through the byte[] packet overload, which sets end of
     * sequence, and false through streamPacket, which clears it.
     */
    public static Protocol.BigPacket packet(Core.UID theId,
                                   int theMessageType,
                                   int theDatatype,
                                   Protocol.ConnectionContext theContext,
                                   byte[] thePayload,
                                   boolean theEndOfStream) throws IOException {
        if (theEndOfStream) {
            return packet(theId, theMessageType, theDatatype, theContext, thePayload);
        }

        return streamPacket(theId, theMessageType, theDatatype, theContext, thePayload);
    }

    public static Protocol.BigPacket packet(Core.UID theId,
                                   int theMessageType,
                                   int theDatatype,
                                   Protocol.ConnectionContext theContext,
                                   ByteString thePayload,
                                   boolean theEndOfStream) throws IOException {
        // Passes the ByteString through unchanged, without the copy the byte[] overloads make.
        return packetBuilder(theId, theContext, theMessageType, theDatatype, thePayload).setEndOfSequence(theEndOfStream).build();
    }

    private static byte[] encode(MessageLite theMessage) {
        // A null message, such as ProtocolConstants.NO_DATA, serializes to zero bytes rather than
        // failing.
        if (theMessage == null) {
            return new byte[0];
        }

        return theMessage.toByteArray();
    }

    /**
     * Create an input stream from the {@link Protocol.BigPacket}'s payload.
     */
    public static InputStream createInputStream(Protocol.BigPacket thePacket) throws IOException {
        // Each call opens a new stream positioned at the first byte of the same payload.
        return thePacket.getPayload().newInput();
    }

    public static <T extends MessageLite> T decode(Protocol.BigPacket thePacket, Parser<T> theParser) throws IOException {
        return decode(thePacket.getPayload(), theParser);
    }

    public static <T extends MessageLite> T decode(ByteString thePayload, Parser<T> theParser) throws IOException {
        // Parses the whole payload as one message; malformed bytes surface as protobuf's
        // InvalidProtocolBufferException, an IOException.
        return theParser.parseFrom(thePayload);
    }

    public static <T extends MessageLite> T parseDelimitedFrom(Protocol.BigPacket thePacket, Parser<T> theParser) throws IOException {
        // Reads a varint length and then that many bytes, the layout AbstractDataStream writes; an
        // empty payload yields null, since protobuf's parseDelimitedFrom returns null at end of
        // stream.
        return theParser.parseDelimitedFrom(createInputStream(thePacket));
    }

    public static <T extends MessageLite> T parseDelimitedFrom(Protocol.BigPacket thePacket, Parser<T> theParser,
                                                               ExtensionRegistry theRegistry) throws IOException {
        // Same as the overload above, resolving extensions through the given registry.
        return theParser.parseDelimitedFrom(createInputStream(thePacket), theRegistry);
    }
}

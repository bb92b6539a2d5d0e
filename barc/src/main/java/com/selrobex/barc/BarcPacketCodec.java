/*
 * Converts RPC messages with RDF payloads to and from BigPacket streams. encode picks a DataStream
 * by the message datatype. Small values become one packet, while query results, statement sources
 * and binary sources are streamed through a DefaultBigPacketFactory keyed by the message id.
 * decode dispatches on the packet type. For most multi-packet types the first packet opens a
 * stream in the MessageStreamGroupHandler and returns a message whose payload reads from that
 * stream, while later packets with the same id are forwarded into it and answered with
 * RPCConsts.DATA_STREAMED. Dictionary packets can arrive before their compressed graph and are
 * parked in the handler until it comes.
 */
package com.selrobex.barc;

import com.selrobex.barc.data.BinaryDataStream;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.RDFDataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.data.TupleQueryResultDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageInputStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.StreamStatementIterator;
import com.selrobex.barc.rdf.query.StreamingBindingSetIterator;
import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.barc.rdf.rio.ProtobufStatementSource;
import com.selrobex.common.base.Option;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.query.BooleanQueryResultImpl;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.IteratorAsGraphQueryResult;
import com.selrobex.common.rdf.query.IteratorAsTupleQueryResult;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Implementation of an encoder/decoder for {@link com.selrobex.common.protocols.rpc.Message}s which
 * will use {@link DataStream}s to back the encoded form of the message.</p>
 *
 */
public final class BarcPacketCodec implements PacketDatatypeCodec, RDFTypes.Consts {

    /**
     * <p>Override the RDF format used for the backing {@link com.selrobex.common.rdf.StatementSource}
     * anonymous parameter.</p>
     */
    public static final Option<RDFFormat> FORMAT = Option.create("FORMAT");

    /**
     * <p>Override the {@link com.selrobex.common.rdf.rio.RDFCompressedFormat.Compression} used for the backing {@link com.selrobex.common.rdf.StatementSource}
     * anonymous parameter.</p>
     */
    public static final Option<RDFCompressedFormat.Compression> COMPRESSION = Option.create("COMPRESSION", RDFCompressedFormat.NO_COMPRESSION);

    /**
     * <p>Override the context used for the backing {@link com.selrobex.common.rdf.StatementSource} anonymous parameter.</p>
     */
    public static final Option<Resource> CONTEXT = Option.create("CONTEXT");

    /**
     * <p>Only used in server mode when creating a reusable {@link com.selrobex.common.rdf.StatementSource}</p>
     */
    private final ExecutorService mExecutorService;

    /**
     * On decode this turns each packet's ConnectionContext into a MessageContext, and every branch
     * of decode attaches that context to its Message.
     */
    private final BarcContextDecoder<MessageContext> mContextDecoder;
    /**
     * On encode this produces the ConnectionContext that is stamped into every packet built for
     * the message.
     */
    private final BarcContextEncoder<MessageContext> mContextEncoder;

    /**
     * Maps each packet's integer message type back to a MessageType for every Message that decode
     * returns.
     */
    private final MessageTypeDecoder mMessageTypeDecoder;

    /**
     * <p>Whether or not we're running as a client or server node.  Used when handling anonymous {@link com.selrobex.common.rdf.StatementSource}s</p>
     */
    private final boolean mIsClient;

    /**
     * The raw-typed codec parameters are assigned to generically typed fields as unchecked
     * conversions, and theIsClient is unboxed into a boolean, so a null binding throws
     * NullPointerException here.
     */
    @Inject
    public BarcPacketCodec(final ExecutorService theExecutorService,
                           final BarcContextDecoder theContextDecoder,
                           final BarcContextEncoder theContextEncoder,
                           final CompositeMessageTypeDecoder theMessageTypeDecoder,
                           @Named("is.client")
                           final Boolean theIsClient) {

        mExecutorService = theExecutorService;
        mContextEncoder = theContextEncoder;
        mContextDecoder = theContextDecoder;
        mMessageTypeDecoder = theMessageTypeDecoder;
        mIsClient = theIsClient;
    }

    /**
     * A packet is claimed by its type number alone, and a type in the range with no case in decode
     * ends in the default branch's DecodingException.
     */
    @Override
    public boolean canDecode(final Protocol.BigPacket thePacket) {
        return RDFTypes.VALUE_RANGE.contains(thePacket.getType());
    }

    /**
     * The encoding is selected by the message's datatype, never by its message type.
     */
    @Override
    public boolean canEncode(final Message theMessage) {
        return RDFTypes.contains(theMessage.getDatatype());
    }

    @Override
    public DataStream encode(final Message theMessage) throws EncodingException {
        DataStream aDS;

        try {
            /* the raw underlying context, used by DataStreams */
            final Protocol.ConnectionContext aContext = mContextEncoder.encode(theMessage.getContext());

            // Cases are the datatype's numeric value, and each branch converts the message UUID to
            // a UID for the packet id, so decode can regroup packets by that id.
            switch (theMessage.getDatatype().value()) {
                // The whole Model is converted to one SNARL graph and sent as a single packet,
                // however large it is.
                case 50: {
                    aDS = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
                            theMessage.getMessageType().value(),
                            theMessage.getDatatype().value(),
                            aContext,
                            Converters.ToSNARL.toGraph((Model) theMessage.getObject())));
                    break;
                }
                case 51: {
                    final GraphQueryResult aResult = (GraphQueryResult) theMessage.getObject();
                    try {
                        // The graph result is streamed across packets stamped with
                        // RDFTypes.GraphResult.
                        aDS = RDFDataStream.create(aResult, new DefaultBigPacketFactory(Cores.uid(theMessage.getId()),
                                theMessage.getMessageType().value(),
                                RDFTypes.GraphResult.value(),
                                aContext));
                    }
                    catch (Exception e) {
                        // The result is closed before rethrowing, so its iteration is released
                        // when no DataStream was created.
                        AdunaIterations.closeQuietly(aResult);

                        throw new EncodingException(e.getMessage(), e);
                    }
                    break;
                }
                case 66: {
                    // Only the reference is sent, not the file contents. decode rebuilds it from
                    // the name, format, compression and context, and opens the named file locally.
                    aDS = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
                            theMessage.getMessageType().value(),
                            theMessage.getDatatype().value(),
                            aContext,
                            Converters.ToSNARL.toFileReference((RDFFileReference) theMessage.getObject())));
                    break;
                }
                case 65: {
                    // A single resource fits in one packet.
                    aDS = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
                            theMessage.getMessageType().value(),
                            theMessage.getDatatype().value(),
                            aContext,
                            Converters.ToSNARL.toResource((Resource) theMessage.getObject())));
                    break;
                }
                // Both datatypes go through the same tuple encoder, and the packet factory is
                // given type 53 for either one.
                case 53:
                case 55: {
                    final TupleQueryResult aResult = (TupleQueryResult) theMessage.getObject();
                    try {
                        aDS = TupleQueryResultDataStream.create(aResult, new DefaultBigPacketFactory(Cores.uid(theMessage.getId()),
                                theMessage.getMessageType().value(),
                                53,
                                aContext));
                    }
                    catch (QueryEvaluationException e) {
                        AdunaIterations.closeQuietly(aResult);
                        // Rethrown unchanged, and the outer catch wraps it in an
                        // EncodingException.
                        throw e;
                    }
                    break;
                }
                case 54: {
                    // An ask result carries one boolean, so only next() is read. The finally block
                    // closes the result whether or not packet building throws.
                    final BooleanQueryResult aResult = (BooleanQueryResult) theMessage.getObject();
                    try {
                        aDS = SingletonDataStream.of(PacketUtils.packet(Cores.uid(theMessage.getId()),
                                theMessage.getMessageType().value(),
                                theMessage.getDatatype().value(),
                                aContext,
                                BARC.AskResult.newBuilder().setResult(aResult.next()).build()));
                    }
                    finally {
                        AdunaIterations.closeQuietly(aResult);
                    }
                    break;
                }
                case 64: {
                    final StatementSource aSource = (StatementSource) theMessage.getObject();
                    try {
                        // The statement source is streamed across packets typed
                        // RDFTypes.GraphStream.
                        aDS = RDFDataStream.create(aSource, new DefaultBigPacketFactory(Cores.uid(theMessage.getId()),
                                theMessage.getMessageType().value(),
                                RDFTypes.GraphStream.value(),
                                aContext));
                    }
                    catch (Exception e) {
                        // Closed here because no DataStream exists to take the source over when
                        // creation fails.
                        StatementSources.closeQuietly(aSource);

                        throw new EncodingException(e);
                    }

                    break;
                }
                case 67: {
                    final StatementSource aSrc = (StatementSource) theMessage.getObject();

                    // The source must also be a ByteSource, otherwise the cast throws
                    // ClassCastException. Its raw bytes are sent unparsed, and the wrapper closes
                    // the source when BinaryDataStream closes the stream it reads.
                    aDS = BinaryDataStream.of(new StatementSourceClosingInputStream(((ByteSource) aSrc).openStream(), aSrc),
                            new DefaultBigPacketFactory(Cores.uid(theMessage.getId()),
                                    theMessage.getMessageType().value(), theMessage.getDatatype().value(),
                                    aContext));
                    break;
                }
                default: {
                    // Any datatype value without a case above fails here.
                    throw new EncodingException("Unsupported type: " + theMessage.getDatatype());
                }
            }

            return aDS;
        }
        catch (QueryEvaluationException | IOException e) {
            // Checked failures from query iteration or from opening the binary stream all surface
            // as EncodingException.
            throw new EncodingException(e);
        }
    }

    /**
     * Client nodes use StreamStatementSources.oneTime, and server nodes use reusable with the
     * executor and ProtobufRDFFormat.QNP. Both take parser settings from the message context's
     * options.
     */
    private StreamStatementSources.StatementSourceCreator getCreator(final MessageContext theContext) {
        return mIsClient
                ? StreamStatementSources.oneTime(ParserConfigs.create(theContext.getOptions()))
                : StreamStatementSources.reusable(mExecutorService, ProtobufRDFFormat.QNP, ParserConfigs.create(theContext.getOptions()));
    }

    @Override
    public Message decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
        try {
            // The context is decoded for every packet, even one that is only forwarded to a stream
            // and answered with DATA_STREAMED.
            final MessageContext aContext = mContextDecoder.decode(thePacket.getContext());

            switch (thePacket.getType()) {
                case 51:
                case 60: {

                    final UUID aId = Cores.uuid(thePacket.getId());

                    // A known id marks a continuation packet, which joins the open stream, and the
                    // caller gets DATA_STREAMED instead of a new message.
                    if (theGroup.containsStream(aId)) {
                        theGroup.sendToStream(aId, thePacket);
                    }
                    else {
                        // The order matters here: open the stream, deliver this first packet, then
                        // wrap the stream. The returned GraphQueryResult reads statements from the
                        // stream as later packets are forwarded into it.
                        final MessageStream aStream = theGroup.openStream(aId);

                        theGroup.sendToStream(aId, thePacket);

                        final IteratorAsGraphQueryResult aResult = new IteratorAsGraphQueryResult(new StreamStatementIterator(aStream), Namespaces.DEFAULT);

                        // Type 51 and type 60 both yield a message tagged RDFTypes.GraphResult.
                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.GraphResult, aContext, aResult);
                    }

                    return RPCConsts.DATA_STREAMED;
                }
                case 65: {
                    return Message.create(Cores.uuid(thePacket.getId()),
                            mMessageTypeDecoder.decode(thePacket.getMessageType()),
                            RDFTypes.Resource, aContext,
                            Converters.ToSesame.toResource(PacketUtils.decode(thePacket, BARC.Resource.PARSER )));
                }

                case 50: {
                    return Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.Graph, aContext, Converters.ToSesame.toGraph(PacketUtils.decode(thePacket, BARC.Graph.PARSER )));
                }

                case 66: {
                    final BARC.RDFFileReference aRef = PacketUtils.decode(thePacket, BARC.RDFFileReference.PARSER);
                    // The format comes from the reference's format field. When compression is
                    // present, it is replaced by the compressed variant of that format.
                    RDFFormat aFormat = RDFFormats.of(aRef.getFormat());

                    if (aRef.hasCompression()) {
                        aFormat = RDFCompressedFormat.valueOf(aFormat, aRef.getCompression());
                    }

                    // The path is the reference name taken as a local File, and getCreator decides
                    // the client or server behaviour of the resulting source.
                    return Message.create(Cores.uuid(thePacket.getId()),
                            mMessageTypeDecoder.decode(thePacket.getMessageType()),
                            RDFTypes.FileReference, aContext, getCreator(aContext).createRef(aFormat, new File(aRef.getName()), Converters.ToSesame.toResource(aRef.getContext())));
                }

                case 67: {
                    final UUID aId = Cores.uuid(thePacket.getId());

                    if (theGroup.containsStream(aId)) {
                        theGroup.sendToStream(aId, thePacket);
                    }
                    else {
                        // Format, named graph and compression are read from the message context
                        // options that the sender set, not from the packet payload.
                        RDFFormat aFormat = aContext.get(FORMAT);
                        final Resource aNamedGraph = aContext.get(CONTEXT);
                        final RDFCompressedFormat.Compression aCompression = aContext.get(COMPRESSION);

                        if (aCompression != null) {
                            aFormat = RDFCompressedFormat.valueOf(aFormat, aCompression);
                        }
                        // A packet that completes the stream by itself is decoded in memory from
                        // its BinaryMessage bytes, and no stream is opened. Otherwise the first
                        // packet opens a stream, and the source reads bytes through a
                        // MessageInputStream as later packets arrive.
                        if (PacketUtils.isStreamComplete(thePacket)) {
                            return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                    RDFTypes.Binary, aContext,
                                    getCreator(aContext).create(aFormat, ByteSource.wrap(PacketUtils.decode(thePacket, Protocol.BinaryMessage.PARSER).getBytes().toByteArray()), aNamedGraph));
                        }
                        else {
                            final MessageStream aStream = theGroup.openStream(aId);
                            theGroup.sendToStream(aId, thePacket);

                            return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                    RDFTypes.Binary, aContext,
                                    getCreator(aContext).create(aFormat, new MessageInputStream(aStream), aNamedGraph));
                        }
                    }

                    // Reached only by continuation packets, which were forwarded above.
                    return RPCConsts.DATA_STREAMED;
                }
                case 64: {
                    final UUID aId = Cores.uuid(thePacket.getId());

                    // A continuation packet for an open stream is forwarded and produces no
                    // message.
                    if (theGroup.containsStream(aId)) {
                        theGroup.sendToStream(aId, thePacket);

                        return RPCConsts.DATA_STREAMED;
                    }

                    // For a single packet the payload is parsed directly by
                    // ProtobufStatementSource, bypassing getCreator, so client or server mode has
                    // no effect here.
                    if (PacketUtils.isStreamComplete(thePacket)) {
                        return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()),
                                RDFTypes.GraphStream, aContext, new ProtobufStatementSource(thePacket.getPayload()));
                    }

                    // For several packets the statement source iterates the stream as packets
                    // arrive, and null is passed as the context argument.
                    final MessageStream aStream = theGroup.openStream(aId);
                    theGroup.sendToStream(aId, thePacket);

                    return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()),
                            RDFTypes.GraphStream, aContext,
                            getCreator(aContext).create(new StreamStatementIterator(aStream), null));
                }
                case 52:
                case 58: {
                    final UUID aId = Cores.uuid(thePacket.getId());

                    // Dictionary packets share this case with compressed graphs, and they are
                    // parked or forwarded without ever producing a message themselves.
                    if (thePacket.getType() == RDFTypes.Dictionary.value()) {
                        handleDictionary(thePacket, theGroup);

                        return RPCConsts.DATA_STREAMED;
                    }

                    // Takes the dictionaries that handleDictionary parked under this id, so only
                    // dictionaries that arrived before this graph packet are used.
                    final Collection<Protocol.BigPacket> aDictionaryRequests = theGroup.removeDictionaries(aId);
                    // Because putAll is used, a key present in two dictionaries keeps the value
                    // from whichever is merged later.
                    final Map<Integer, String> aDict = Maps.newHashMap();

                    for (final Protocol.BigPacket aDictReq : aDictionaryRequests) {
                        /* merge every dictionary received ahead of the compressed graph */
                        aDict.putAll(Cores.toIntStringMap(PacketUtils.decode(aDictReq, Core.IntStringMap.PARSER)));
                    }

                    // the writer frames the graph length-delimited; an empty graph ends with an empty payload
                    final BARC.CompressedGraph aGraph = PacketUtils.parseDelimitedFrom(thePacket, BARC.CompressedGraph.PARSER);

                    // A null parse falls back to the default CompressedGraph instance, and the
                    // merged dictionary is passed with it for decompression.
                    return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.CompressedGraph, aContext, Converters.ToSesame.toGraph(aGraph == null ? BARC.CompressedGraph.getDefaultInstance() : aGraph, aDict));
                }

                case 54:
                    // An ask result fits in one packet and carries a single boolean.
                    return Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.AskResult, aContext, new BooleanQueryResultImpl((PacketUtils.decode(thePacket, BARC.AskResult.PARSER)).getResult()));
                case 55: {
                    final UUID aId = Cores.uuid(thePacket.getId());
                    // Every type-55 packet opens a stream for its id without checking for an
                    // existing one. Tuple packets that follow under types 53 and 59 are fed into
                    // it.
                    final MessageStream aStream = theGroup.openStream(aId);

                    theGroup.sendToStream(aId, thePacket);

                    final IteratorAsTupleQueryResult aResult = new IteratorAsTupleQueryResult(new StreamingBindingSetIterator(aStream));

                    return Message.create(aId, mMessageTypeDecoder.decode(thePacket.getMessageType()), RDFTypes.SelectResult, aContext, aResult);
                }
                case 59:
                case 53: {
                    // These packets are only forwarded, so a stream for the same id must already
                    // be open, for example one opened by a type-55 packet.
                    theGroup.sendToStream(Cores.uuid(thePacket.getId()), thePacket);

                    return RPCConsts.DATA_STREAMED;
                }
                default: {
                    // Any packet type without a case above is rejected here.
                    throw new DecodingException(String.format("%s is not a recognized or supported type for BARC", thePacket.getType()));
                }
            }
        } catch (IOException | QueryEvaluationException e) {
            // I/O and query failures during decoding surface as DecodingException.
            throw new DecodingException(e);
        }
    }

    /**
     * Handle an injected dictionary packet: passed on to an open stream, otherwise kept until its graph arrives.
     *
     * @param theCmd the dictionary packet
     * @param theHandler the stream group handler
     */
    private void handleDictionary(final Protocol.BigPacket theCmd, final MessageStreamGroupHandler theHandler) throws DecodingException {
        final UUID aId = Cores.uuid(theCmd.getId());

        if (theHandler.containsStream(aId)) {
            theHandler.sendToStream(aId, theCmd);
        }
        else {
            // The packet stays parked until decode handles the graph packet with the same id and
            // drains it through removeDictionaries.
            theHandler.putDictionary(aId, theCmd);
        }
    }

    /**
     * <p>An InputStream which closes the {@link StatementSource} it was opened from when it is closed.</p>
     */
    private final class StatementSourceClosingInputStream extends InputStream {

        private final InputStream mStream;
        private final StatementSource mSource;

        public StatementSourceClosingInputStream(InputStream theStream, StatementSource theSource) {
            mStream = theStream;
            mSource = theSource;
        }

        @Override
        public int available() throws IOException {
            return mStream.available();
        }

        @Override
        public void close() throws IOException {
            // The source is closed in the finally block, so it is released even when closing the
            // underlying stream throws.
            try {
                mStream.close();
            }
            finally {
                mSource.close();
            }
        }

        @Override
        public void mark(int readlimit) {
            mStream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return mStream.markSupported();
        }

        @Override
        public int read() throws IOException {
            // Every read, skip, mark and reset call delegates directly to the wrapped stream, and
            // only close adds behaviour.
            return mStream.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return mStream.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return mStream.read(b, off, len);
        }

        @Override
        public void reset() throws IOException {
            mStream.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return mStream.skip(n);
        }
    }
}

/*
 * Wires the BARC components into Guice. During configuration it registers the protobuf RDF formats
 * and binds the context codec interfaces. It adds packet codecs, message-type decoders and payload
 * decoders to set bindings, and installs an assisted-inject factory for message streams. Each
 * Multibinder set collects its contributions, so other modules can add codecs alongside the ones
 * listed here.
 */
package com.selrobex.barc;

import com.selrobex.barc.message.BlockingDequeMessageStream;
import com.selrobex.barc.message.MessageStream;
import com.selrobex.barc.message.MessageStreamFactory;
import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.protobuf.ExtensionRegistry;

/**
 * <p>Configuration module for installing all of the BARC components used for transmuting RDF messages over BARC-based protocols.</p>
 *
 */
public final class BarcModule extends AbstractModule {

    @Override
    protected void configure() {
        // Runs during configuration, so the protobuf RDF formats exist before any component
        // created by this injector uses them.
        ProtobufRDFFormat.registerFormats();

        // The provider is unscoped, so each injection point gets a fresh, empty ExtensionRegistry
        // rather than a shared one.
        bind(ExtensionRegistry.class).toProvider(new Provider<ExtensionRegistry>() {
            @Override
            public ExtensionRegistry get() {
                return ExtensionRegistry.newInstance();
            }
        });

        // Both interfaces resolve to the same implementation class, so one class handles context
        // encoding and decoding.
        bind(BarcContextDecoder.class).to(DefaultBarcContextCodec.class);
        bind(BarcContextEncoder.class).to(DefaultBarcContextCodec.class);

        // Repeated newSetBinder calls on the same key add to one shared set, so these two lines
        // yield a set holding both codecs.
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(BarcPacketCodec.class);
        Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(BigPacketCodec.class);

        Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(RDFTypesMessageTypeDecoder.class);
        Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(PrimitiveTypeDecoder.class);

        Multibinder.newSetBinder(binder(), PayloadDecoder.class).addBinding().to(BarcPayloadDecoder.class);
        Multibinder.newSetBinder(binder(), PayloadDecoder.class).addBinding().to(BigPacketPayloadDecoder.class);

        install(new FactoryModuleBuilder().implement(MessageStream.class, BlockingDequeMessageStream.class).build(MessageStreamFactory.class));
    }

    /**
    * <p>{@link MessageTypeDecoder} for the values of {@link PrimitiveTypes}.</p>
    */
    private static final class PrimitiveTypeDecoder implements MessageTypeDecoder {
        /**
         * Accepts only integers inside PrimitiveTypes.VALUE_RANGE, and decode repeats this check
         * before it looks up the value.
         */
        @Override
        public boolean canDecode(final int theMessageType) {
            return PrimitiveTypes.VALUE_RANGE.contains(theMessageType);
        }

        @Override
        public MessageType decode(final int theValue) throws DecodingException {
            if (canDecode(theValue)) {
                return PrimitiveTypes.valueOf(theValue);
            }

            // An out-of-range value fails with a checked DecodingException instead of returning
            // null.
            throw new DecodingException("Unsupported datatype: " + theValue);
        }
    }
}

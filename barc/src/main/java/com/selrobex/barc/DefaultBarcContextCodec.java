package com.selrobex.barc;

import com.selrobex.common.base.Option;
import com.selrobex.common.protocols.rpc.MessageContext;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.RDFFormats;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openrdf.model.BNode;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Encodes the options of a {@link MessageContext} into a {@link Protocol.ConnectionContext}, each by its name with its
 * value as a string, and decodes them back. The values of {@link BarcPacketCodec#FORMAT}, {@link BarcPacketCodec#COMPRESSION}
 * and {@link BarcPacketCodec#CONTEXT} are decoded into their types, any other value stays a string.</p>
 */
public final class DefaultBarcContextCodec implements BarcContextEncoder<MessageContext>, BarcContextDecoder<MessageContext> {

	/**
	 * The prefix of a blank node written as a string.
	 */
	private static final String BNODE_PREFIX = "_:";

	private final ValueFactory mValueFactory = SimpleValueFactory.getInstance();

	/**
	 * A null context encodes to null; an option without a value is left out.
	 */
	@Override
	public Protocol.ConnectionContext encode(final MessageContext theContext) {
		if (theContext == null) {
			return null;
		}

		final Protocol.ConnectionContext.Builder aBuilder = Protocol.ConnectionContext.newBuilder();

		for (Map.Entry<Option<?>, Object> aEntry : theContext.getOptions().entrySet()) {
			if (aEntry.getValue() != null) {
				aBuilder.addOptionsBuilder()
				        .setName(aEntry.getKey().name())
				        .setValue(toString(aEntry.getValue()));
			}
		}

		return aBuilder.build();
	}

	@Override
	public MessageContext decode(final Protocol.ConnectionContext theContext) {
		// Unlike encode, a null context is not accepted here. The LinkedHashMap keeps the options
		// in the order they were sent.
		final Map<Option<?>, Object> aOptions = new LinkedHashMap<>();

		for (Protocol.ConnectionContext.Option aOption : theContext.getOptionsList()) {
			aOptions.put(Option.create(aOption.getName()), toValue(aOption.getName(), aOption.getValue()));
		}

		return new MessageContext(aOptions);
	}

	private String toString(final Object theValue) {
		// BNode is tested before Resource because a blank node is also a Resource. The "_:" prefix
		// is what lets toValue tell a blank node from an IRI.
		if (theValue instanceof RDFFormat) {
			return ((RDFFormat) theValue).getDefaultMIMEType();
		}
		else if (theValue instanceof BNode) {
			return BNODE_PREFIX + ((BNode) theValue).getID();
		}
		else if (theValue instanceof Resource) {
			return ((Resource) theValue).stringValue();
		}
		else if (theValue instanceof Enum) {
			return ((Enum<?>) theValue).name();
		}
		else {
			return String.valueOf(theValue);
		}
	}

	private Object toValue(final String theName, final String theValue) {
		if (BarcPacketCodec.FORMAT.name().equals(theName)) {
			// The format travels as its default MIME type, and RDFFormats.of maps it back.
			return RDFFormats.of(theValue);
		}
		else if (BarcPacketCodec.COMPRESSION.name().equals(theName)) {
			// The compression travels as its enum name, so a name that is not a constant makes
			// valueOf throw IllegalArgumentException.
			return RDFCompressedFormat.Compression.valueOf(theValue);
		}
		else if (BarcPacketCodec.CONTEXT.name().equals(theName)) {
			// Any context string without the "_:" prefix is read as an IRI.
			return theValue.startsWith(BNODE_PREFIX)
			       ? mValueFactory.createBNode(theValue.substring(BNODE_PREFIX.length()))
			       : mValueFactory.createIRI(theValue);
		}
		else {
			return theValue;
		}
	}
}

/*
 * Joins an injected set of message type decoders into one. canDecode asks whether any member can
 * handle a datatype number, and decode hands the number to a member that can or throws a
 * DecodingException when none can.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Set;

public final class CompositeMessageTypeDecoder implements MessageTypeDecoder{

	private final ImmutableSet<MessageTypeDecoder> mDecoders;

	@Inject
	public CompositeMessageTypeDecoder(final Set<MessageTypeDecoder> theDecoders) {
		mDecoders = ImmutableSet.copyOf(theDecoders);
	}

	@Override
	public boolean canDecode(final int theDatatype) {
		return mDecoders.stream()
		                .anyMatch(decoder -> decoder.canDecode(theDatatype));
	}

	@Override
	public MessageType decode(final int theDatatype) throws DecodingException {
		// Iteration follows the set's order, so when several members accept a number the first one
		// met wins.
		for (MessageTypeDecoder decoder : mDecoders) {
			if (decoder.canDecode(theDatatype)) {
				return decoder.decode(theDatatype);
			}
		}

		throw new DecodingException("Cannot decode " + theDatatype);
	}
}

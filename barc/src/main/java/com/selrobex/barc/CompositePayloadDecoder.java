package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.MessageLite;

import java.util.Set;

/**
 * <p>Decoder for payloads by checking with a number of downstream decoders</p>
 *
 */
public final class CompositePayloadDecoder implements PayloadDecoder {
	private final ImmutableSet<PayloadDecoder> mDecoders;

	/**
	 * Construct a new decoder from a set of downstream decoders
	 * @param thePayloadDecoders the decoders
	 */
	public CompositePayloadDecoder(final Set<PayloadDecoder> thePayloadDecoders) {
		// The copy keeps the given set's order and is unaffected by later changes to that set.
		// When several decoders accept a packet, the earliest one wins.
		mDecoders = ImmutableSet.copyOf(thePayloadDecoders);
	}

	@Override
	public boolean canDecode(final Protocol.BigPacket theBigPacket) {
		return mDecoders.stream()
		                .anyMatch(thePayloadDecoder -> thePayloadDecoder.canDecode(theBigPacket));
	}

	/**
	 * Decode the packet by first finding a decoder which can decode it, and using that
	 * @param thePacket the packet to decode
	 * @return the value of the packet
	 * @throws DecodingException thrown if no decoder could decode the packet
	 */
	@Override
	public MessageLite decode(final Protocol.BigPacket thePacket) throws DecodingException {
		// Only the first decoder that accepts the packet is tried. If it throws, the others are
		// not consulted.
		for (PayloadDecoder aDecoder : mDecoders) {
			if (aDecoder.canDecode(thePacket)) {
				return aDecoder.decode(thePacket);
			}
		}

		// An empty decoder set always ends here.
		throw new DecodingException(String.format("Unsupported packet type '%s' for decoders", thePacket.getType()));
	}
}

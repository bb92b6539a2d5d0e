/*
 * Maps between throwables and error messages by asking a set of codecs in turn, with a built-in
 * default codec as the fallback. The canTransform checks ask the default first and then the set.
 * Decode and encode try each codec in the set and use the default only when none accepts the error
 * code or throwable.
 */
package com.selrobex.barc;

import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;

import java.util.Set;

/**
 * <p>The bunch of throwable codecs</p>
 *
 */
final class CompositeThrowableCodec implements ThrowableCodec {
	private final Set<ThrowableCodec> mThrowableCodecs;
	private final DefaultThrowableCodec mDefaultThrowableCodec = new DefaultThrowableCodec();

	/**
	 * @param theThrowableCodecs the set of codecs
	 */
	CompositeThrowableCodec(final Set<ThrowableCodec> theThrowableCodecs) {
		// The set is stored as given rather than copied, so later changes the caller makes to it
		// show up here.
		mThrowableCodecs = theThrowableCodecs;
	}

	@Override
	public boolean canTransform(final int theErrorCode) {
		return mDefaultThrowableCodec.canTransform(theErrorCode) ||
			   mThrowableCodecs.stream()
			                   .anyMatch(theThrowableCodec -> theThrowableCodec.canTransform(theErrorCode));
	}

	@Override
	public boolean canTransform(final Throwable theThrowable) {
		return mDefaultThrowableCodec.canTransform(theThrowable) ||
			   mThrowableCodecs.stream()
			                   .anyMatch(theThrowableCodec -> theThrowableCodec.canTransform(theThrowable));
	}

	@Override
	public <T extends Throwable> T decode(final Protocol.ErrorMessage theMessage) throws DecodingException {
		// Selection is by the message's error code, and the first accepting codec in the set's
		// iteration order wins when several overlap.
		for (ThrowableCodec aThrowableCodec : mThrowableCodecs) {
			if (aThrowableCodec.canTransform(theMessage.getError())) {
				return aThrowableCodec.decode(theMessage);
			}
		}

		// Reached when no codec in the set claims the error code, so any failure here comes from
		// the default codec.
		return mDefaultThrowableCodec.decode(theMessage);
	}

	@Override
	public Protocol.ErrorMessage encode(final Throwable theException) throws EncodingException {
		for (ThrowableCodec aThrowableCodec : mThrowableCodecs) {
			if (aThrowableCodec.canTransform(theException)) {
				return aThrowableCodec.encode(theException);
			}
		}

		return mDefaultThrowableCodec.encode(theException);
	}

}

package com.selrobex.common.protocols;

/**
 * <p>Turns an object of one type into another, its encoded form.</p>
 *
 * @param <I> the type encoded
 * @param <O> the encoded form
 */
public interface Encoder<I, O> {

	/**
	 * Encode the object.
	 *
	 * @param theObject the object to encode
	 * @return its encoded form
	 * @throws EncodingException if it cannot be encoded
	 */
	O encode(I theObject) throws EncodingException;
}

package com.selrobex.common.protocols;

/**
 * <p>Turns an encoded object back into the object it stands for.</p>
 *
 * @param <I> the encoded form
 * @param <O> the type decoded
 */
public interface Decoder<I, O> {

	/**
	 * Decode the object.
	 *
	 * @param theObject the object to decode
	 * @return the decoded object
	 * @throws DecodingException if it cannot be decoded
	 */
	O decode(I theObject) throws DecodingException;
}

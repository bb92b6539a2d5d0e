package com.selrobex.common.primitives;

/**
 * <p>Utilities for arrays of primitives.</p>
 */
public final class ArrayUtil {

	/**
	 * An array of no bytes.
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * The class cannot be instantiated: the constructor throws even when reached by reflection.
	 */
	private ArrayUtil() {
		throw new AssertionError();
	}
}

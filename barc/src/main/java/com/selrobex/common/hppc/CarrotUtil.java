package com.selrobex.common.hppc;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;

/**
 * <p>Factories for the primitive collections of hppc.</p>
 */
public final class CarrotUtil {

	private CarrotUtil() {
		throw new AssertionError();
	}

	/**
	 * @return a new empty map from ints to objects
	 */
	public static <T> IntObjectMap<T> newIntObjectMap() {
		// The value type is inferred at the call site; keys are primitive ints and are not boxed.
		return new IntObjectHashMap<>();
	}

	/**
	 * @return a new empty map from longs to objects
	 */
	public static <T> LongObjectMap<T> newLongObjectMap() {
		return new LongObjectHashMap<>();
	}
}

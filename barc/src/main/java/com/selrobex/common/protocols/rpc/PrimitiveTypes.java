package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

/**
 * <p>The {@link MessageType}s of plain values, numbered as the packet types which carry them.</p>
 */
public enum PrimitiveTypes implements MessageType {
	/**
	 * The numbers run 0 to 13 without gaps to match VALUE_RANGE; they are sent on the wire, so
	 * changing one changes what peers read.
	 */
	Long(0),
	Integer(1),
	String(2),
	Boolean(3),
	Float(4),
	Double(5),
	Short(6),
	Byte(7),
	UUID(8),
	ErrorType(9),
	ListStrings(10),
	File(11),
	None(12),
	Binary(13);

	/**
	 * The numbers of all the primitive types.
	 */
	public static final Range<java.lang.Integer> VALUE_RANGE = Range.closed(0, 13);

	private final int mValue;

	PrimitiveTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Return the primitive type with the given number.
	 *
	 * @param theValue the number
	 * @return the type
	 * @throws IllegalArgumentException if no primitive type has that number
	 */
	public static PrimitiveTypes valueOf(final int theValue) {
		// Scans the constants by wire number, unlike the built-in valueOf(String), which matches
		// names.
		for (PrimitiveTypes aType : values()) {
			if (aType.mValue == theValue) {
				return aType;
			}
		}

		throw new IllegalArgumentException("Unknown primitive type: " + theValue);
	}

	/**
	 * @param theType the type to check
	 * @return whether the type is one of the primitive types
	 */
	public static boolean contains(final MessageType theType) {
		return theType instanceof PrimitiveTypes;
	}

	/**
	 * <p>Marker for classes which work with the primitive types.</p>
	 */
	public interface Consts {
	}
}

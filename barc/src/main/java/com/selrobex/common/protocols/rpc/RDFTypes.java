package com.selrobex.common.protocols.rpc;

import com.google.common.collect.Range;

/**
 * <p>The {@link MessageType}s of RDF data, numbered as the packet types which carry them.</p>
 */
public enum RDFTypes implements MessageType {
	/**
	 * The numbers have gaps (53, 56, 57 and 60 to 63), so a number inside VALUE_RANGE need not
	 * name a type and valueOf then throws.
	 */
	Graph(50),
	GraphResult(51),
	CompressedGraph(52),
	AskResult(54),
	SelectResult(55),
	Dictionary(58),
	CompressedTuples(59),
	GraphStream(64),
	Resource(65),
	FileReference(66),
	Binary(67);

	/**
	 * The numbers of the RDF packet types.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(50, 67);

	private final int mValue;

	RDFTypes(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Return the RDF type with the given number.
	 *
	 * @param theValue the number
	 * @return the type
	 * @throws IllegalArgumentException if no RDF type has that number
	 */
	public static RDFTypes valueOf(final int theValue) {
		// Scans the constants by wire number, unlike the built-in valueOf(String), which matches
		// names.
		for (RDFTypes aType : values()) {
			if (aType.mValue == theValue) {
				return aType;
			}
		}

		throw new IllegalArgumentException("Unknown RDF type: " + theValue);
	}

	/**
	 * @param theType the type to check
	 * @return whether the type is one of the RDF types
	 */
	public static boolean contains(final MessageType theType) {
		return theType instanceof RDFTypes;
	}

	/**
	 * <p>Marker for classes which work with the RDF types.</p>
	 */
	public interface Consts {
	}
}

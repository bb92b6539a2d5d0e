package com.selrobex.common.protobuf.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Conversions between the messages of {@link Core} and Java objects.</p>
 */
public final class Cores {

	private Cores() {
		throw new AssertionError();
	}

	/**
	 * @return a new random id
	 */
	public static Core.UID uid() {
		// UUID.randomUUID gives a random (version 4) UUID.
		return uid(UUID.randomUUID());
	}

	/**
	 * @param theId the id
	 * @return the id as a message
	 */
	public static Core.UID uid(final UUID theId) {
		// The UUID is split into its two 64-bit halves, and uuid() joins them again, so
		// uuid(uid(x)) equals x.
		return Core.UID.newBuilder()
		               .setMostSignificantBits(theId.getMostSignificantBits())
		               .setLeastSignificantBits(theId.getLeastSignificantBits())
		               .build();
	}

	/**
	 * @param theId the id as a message
	 * @return the id
	 */
	public static UUID uuid(final Core.UID theId) {
		return new UUID(theId.getMostSignificantBits(), theId.getLeastSignificantBits());
	}

	/**
	 * @param theStrings the strings
	 * @return the strings as a message, in their order
	 */
	public static Core.ListOfStrings toStringList(final Collection<String> theStrings) {
		return Core.ListOfStrings.newBuilder().addAllStrings(theStrings).build();
	}

	/**
	 * @param theMap the map as a message
	 * @return its entries as a map
	 */
	public static Map<Integer, String> toIntStringMap(final Core.IntStringMap theMap) {
		return toIntStringMap(theMap.getMappingsList());
	}

	/**
	 * @param theEntries the entries of a map
	 * @return the entries as a map; a later entry for a key replaces an earlier one
	 */
	public static Map<Integer, String> toIntStringMap(final List<Core.IntStringMapEntry> theEntries) {
		// Entry order is not kept. For example, entries (1, "a") then (1, "b") give {1="b"}.
		final Map<Integer, String> aMap = new HashMap<>();

		for (Core.IntStringMapEntry aEntry : theEntries) {
			aMap.put(aEntry.getKey(), aEntry.getValue());
		}

		return aMap;
	}
}

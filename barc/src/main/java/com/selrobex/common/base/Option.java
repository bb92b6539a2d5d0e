package com.selrobex.common.base;

/**
 * <p>A named option, with the value it takes when none is given. Two options are equal when their names are.</p>
 *
 * @param <T> the type of its value
 */
public final class Option<T> {

	/**
	 * Must not be null: equals and hashCode call it directly.
	 */
	private final String mName;
	private final T mDefaultValue;

	private Option(final String theName, final T theDefaultValue) {
		mName = theName;
		mDefaultValue = theDefaultValue;
	}

	/**
	 * Create an option without a default value.
	 */
	public static <T> Option<T> create(final String theName) {
		return new Option<>(theName, null);
	}

	/**
	 * Create an option with a default value.
	 */
	public static <T> Option<T> create(final String theName, final T theDefaultValue) {
		return new Option<>(theName, theDefaultValue);
	}

	/**
	 * @return the name of the option
	 */
	public String name() {
		return mName;
	}

	/**
	 * @return the value of the option when none is given, may be null
	 */
	public T defaultValue() {
		return mDefaultValue;
	}

	@Override
	public boolean equals(final Object theObject) {
		// Only the name is compared, so options of the same name with different defaults or value
		// types are equal.
		return theObject instanceof Option && mName.equals(((Option<?>) theObject).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}
}

package com.selrobex.common.protocols.rpc;

import com.selrobex.common.base.Option;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The options which go with one message.</p>
 */
public class MessageContext {

	private final Map<Option<?>, Object> mOptions;

	public MessageContext(final Map<Option<?>, Object> theOptions) {
		// Copied, so later changes to the caller's map do not show here, and wrapped so getOptions
		// cannot change it; the LinkedHashMap keeps the given order.
		mOptions = Collections.unmodifiableMap(new LinkedHashMap<>(theOptions));
	}

	/**
	 * @return the options and their values
	 */
	public Map<Option<?>, Object> getOptions() {
		return mOptions;
	}

	/**
	 * Return the value of an option.
	 *
	 * @param theOption the option
	 * @param <T> the type of its value
	 * @return its value, or the option's default when it has none here
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(final Option<T> theOption) {
		final Object aValue = mOptions.get(theOption);

		// A value mapped to null and a missing option both yield the option's default.
		return aValue != null ? (T) aValue : theOption.defaultValue();
	}
}

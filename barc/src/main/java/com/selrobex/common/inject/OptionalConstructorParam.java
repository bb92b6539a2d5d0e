package com.selrobex.common.inject;

import com.google.inject.Inject;

/**
 * <p>A constructor parameter which the injector fills when it has a binding for {@code T}, and leaves empty otherwise.</p>
 *
 * @param <T> the type of the value
 */
public final class OptionalConstructorParam<T> {

	/**
	 * Guice fills this field after the constructor runs, and leaves it null without a binding.
	 */
	@Inject(optional = true)
	private T mValue;

	@Inject
	public OptionalConstructorParam() {
	}

	/**
	 * @param theDefault the value to use when none was injected
	 * @return the injected value, else the default
	 */
	public T or(final T theDefault) {
		// The default is returned whenever the field is null, including before injection has
		// happened.
		return mValue != null ? mValue : theDefault;
	}
}

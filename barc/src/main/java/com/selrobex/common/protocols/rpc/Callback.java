package com.selrobex.common.protocols.rpc;

/**
 * <p>Receives the results of a call, or the error which ended it.</p>
 *
 * @param <T> the type of the results
 * @param <ID> the type of the id of the call
 */
public interface Callback<T, ID> {

	/**
	 * @param theResult a result of the call
	 */
	void handleResult(T theResult);

	/**
	 * @param theId the id of the call
	 * @param theThrowable the error which ended it
	 */
	void handleThrowable(ID theId, Throwable theThrowable);
}

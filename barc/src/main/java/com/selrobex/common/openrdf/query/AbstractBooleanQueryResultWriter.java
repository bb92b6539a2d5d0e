package com.selrobex.common.openrdf.query;

import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.AbstractQueryResultWriter;
import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultWriter;
import org.openrdf.query.resultio.QueryResultFormat;

/**
 * Base class for a {@link BooleanQueryResultWriter}: subclasses write the value; documents, headers and namespaces
 * are not written, and tuple results are not supported.
 */
public abstract class AbstractBooleanQueryResultWriter extends AbstractQueryResultWriter implements BooleanQueryResultWriter {

	private final BooleanQueryResultFormat mFormat;

	/**
	 * Creates a writer of the format.
	 *
	 * @param theFormat the format written
	 */
	protected AbstractBooleanQueryResultWriter(final BooleanQueryResultFormat theFormat) {
		mFormat = theFormat;
	}

	/**
	 * Writes the value.
	 *
	 * @param theValue the value
	 */
	public abstract void writeBooleanValue(boolean theValue) throws QueryResultHandlerException;

	@Override
	public void write(final boolean theValue) {
		// Both entry points go to writeBooleanValue, so a subclass writes the value in one place.
		writeBooleanValue(theValue);
	}

	@Override
	public void handleBoolean(final boolean theValue) throws QueryResultHandlerException {
		writeBooleanValue(theValue);
	}

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return mFormat;
	}

	@Override
	public QueryResultFormat getQueryResultFormat() {
		// The boolean format also serves as the general query result format, so both getters
		// return the same object.
		return mFormat;
	}

	@Override
	public void startDocument() {
		// nothing precedes the value
	}

	@Override
	public void startHeader() {
		// a boolean result has no header
	}

	@Override
	public void endHeader() {
		// a boolean result has no header
	}

	@Override
	public void handleNamespace(final String thePrefix, final String theURI) {
		// a boolean result has no namespaces
	}

	@Override
	public void handleStylesheet(final String theURL) {
		// a boolean result has no stylesheet
	}

	@Override
	public void handleLinks(final List<String> theLinks) {
		// a boolean result has no links
	}

	@Override
	public void startQueryResult(final List<String> theBindingNames) {
		// Tuple results are not supported: this and the two methods below throw, so the writer
		// cannot be given a tuple result.
		throw new UnsupportedOperationException();
	}

	@Override
	public void endQueryResult() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleSolution(final BindingSet theBindingSet) {
		throw new UnsupportedOperationException();
	}
}
